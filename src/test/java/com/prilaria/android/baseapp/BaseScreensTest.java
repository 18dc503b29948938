/*
 * Drives the base screens under Robolectric from a fresh install with the real settings content.
 * It covers the first launch through signup to the journal, tab bar navigation, and the tips,
 * glossary and about contents. It also covers the error screen for an unknown module type, the ad
 * box and interstitial counter, and an ad adapter's interstitial after a garbage collection. The
 * helpers share one pattern: an action starts an activity, next idles the main looper and takes
 * the started intent, and StartApp.follow or open turns that intent into the next screen. Tests
 * that edit settings call initialize first and make the edit before any screen reads it.
 */
package com.prilaria.android.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.admarvel.android.admarvelmedialetsadapter.AdMarvelMedialetsAdapter;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAdapterListener;
import com.prilaria.android.baseapp.helpers.ActivityTrackerHelper;
import com.prilaria.android.baseapp.helpers.EHPropertiesList;
import com.prilaria.android.baseapp.helpers.SbdContentParserHandlerTipsGlossary.ListItem;
import com.prilaria.android.baseapp.widgets.AndroidBaseappTabBar;
import com.prilaria.android.mcc.R;
import com.prilaria.android.mcc.ui.MCCJournalActivity;
import com.prilaria.android.mcc.ui.MCCKeyDates;
import com.prilaria.android.mcc.ui.MCCSettingsActivity;
import com.prilaria.android.host.ShadowXml;
import com.prilaria.android.host.StartApp;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/** The jobs of the base screens, each from a fresh install with the real Settings.plist. */
@RunWith(RobolectricTestRunner.class)
public class BaseScreensTest {
	/**
	 * Tab labels in tab bar order; a tab's index is also its module number in "module_v2_" +
	 * index.
	 */
	private static final String[] TABS = { "Journal", "Settings", "Groups", "Tips", "Glossary", "About" };

	/** BaseApplication keeps its first instance for good; each test gets its own, as a fresh install. */
	@Before
	public void freshApplication() throws Exception {
		StartApp.newInstall();
	}

	/** The intent the activity has started. */
	private static Intent next(Activity activity) {
		// Idles first, so a startActivity posted to the main looper has run before the intent is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		// Each call takes the intent off the activity's queue, so a second call sees the next one.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertNotNull(next);
		return next;
	}

	private static Activity module(Class<? extends Activity> type, int index) throws Exception {
		// Names the module's settings set and passes its index as startModule.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
				.putExtra("module_pname", "module_v2_" + index).putExtra("startModule", index);
		return StartApp.follow(intent, 0);
	}

	/** Opens the activity of an intent without following on (what it starts is dropped). */
	private static Activity open(Intent intent) throws Exception {
		// The activity class comes from the intent's component name; setup runs the usual create,
		// start and resume steps.
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
		// Drains every intent the screen started while opening, so later calls to next see only
		// what the test itself triggers.
		while (shadowOf(activity).getNextStartedActivity() != null) {
		}
		return activity;
	}

	private static Activity tap(ListActivity activity, int position) throws Exception {
		ListView list = activity.getListView();
		// The row view comes from the adapter with no recycled view, and the position doubles as
		// the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return StartApp.follow(next(activity), 0);
	}

	/** Declines the newsletter on the first-run signup screen, which then opens the start module. */
	private static Intent declineNewsletter(Activity signup) throws Exception {
		assertEquals(SignupActivity.class, signup.getClass());
		((CheckBox) signup.findViewById(R.id.signup_free_southdiet)).setChecked(false);
		signup.findViewById(R.id.signup_button).performClick();
		return next(signup);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The tab shown selected (its selected background visible), checking that there is one. */
	private static int selectedTab(Activity activity) {
		// The bar's first child is the row of tabs; in each tab, child 0 is the clickable area,
		// child 1 the selected background, and child 2 a group whose child 2 is the label.
		TableRow row = (TableRow) ((AndroidBaseappTabBar) activity.findViewById(R.id.tab_bar)).getChildAt(0);
		assertEquals(TABS.length, row.getChildCount());
		int selected = -1;
		for (int i = 0; i < row.getChildCount(); i++) {
			ViewGroup tab = (ViewGroup) row.getChildAt(i);
			assertEquals(TABS[i], ((TextView) ((ViewGroup) tab.getChildAt(2)).getChildAt(2)).getText().toString());
			if (tab.getChildAt(1).getVisibility() == View.VISIBLE) {
				// At most one tab may show as selected; the result stays -1 if none does.
				assertEquals(-1, selected);
				selected = i;
			}
		}
		return selected;
	}

	@Test
	public void startOpensJournalWithTitleAndTabBar() throws Exception {
		// A first launch shows the signup screen, and declining leads to module 0, the journal.
		Intent start = declineNewsletter(StartApp.launch());
		assertEquals(MCCJournalActivity.class.getName(), start.getComponent().getClassName());
		assertEquals("module_v2_0", start.getStringExtra("module_pname"));
		Activity journal = open(start);
		assertEquals(View.VISIBLE, journal.findViewById(R.id.window_title).getVisibility());
		assertEquals("Journal", text(journal, R.id.window_title_text));
		assertEquals(0, selectedTab(journal));
		// each screen's page reaches analytics under its name and channel
		assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("Omniture page log for page=Journal and channel=Journal")));
	}

	@Test
	public void eachTabOpensItsModuleSelected() throws Exception {
		Class<?>[] screens = { MCCJournalActivity.class, MCCSettingsActivity.class, ForumsActivity.class,
				TipsActivity.class, GlossaryActivity.class, AboutActivity.class };
		Activity tips = module(TipsActivity.class, 3);
		assertEquals(3, selectedTab(tips));
		for (int i = 0; i < screens.length; i++) {
			// Tab 3 is the tips screen the test starts from, so it is skipped.
			if (i == 3) {
				continue;
			}
			TableRow row = (TableRow) ((AndroidBaseappTabBar) tips.findViewById(R.id.tab_bar)).getChildAt(0);
			((ViewGroup) row.getChildAt(i)).getChildAt(0).performClick();
			Intent intent = next(tips);
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			assertEquals("module_v2_" + i, intent.getStringExtra("module_pname"));
			assertEquals(i, selectedTab(open(intent)));
			// Each tab is tried from a newly opened tips screen.
			tips = module(TipsActivity.class, 3);
		}
	}

	@Test
	public void tabOfAModuleTypeTheTabBarDoesNotListOpensItsScreen() throws Exception {
		Activity tips = module(TipsActivity.class, 3);
		// The type changes after the tab bar was built, so the click on tab 5 shows that the type
		// is read at click time.
		BaseApplication.getInstance().getSbdSettings().getModulePrefSet("module_v2_5").putString("Type", "keydates");
		TableRow row = (TableRow) ((AndroidBaseappTabBar) tips.findViewById(R.id.tab_bar)).getChildAt(0);
		((ViewGroup) row.getChildAt(5)).getChildAt(0).performClick();
		assertEquals(MCCKeyDates.class.getName(), next(tips).getComponent().getClassName());
	}

	/** Tips content of 61 tips (fewer than the days of the year) in place of the asset's three. */
	@Implements(Xml.class)
	public static class SixtyOneTips extends ShadowXml {
		@Implementation
		protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler) throws IOException, SAXException {
			// The whole stream is read into text. Only the tips content, recognised by its January
			// 1 entry, is replaced, by 61 entries that have titles only. Any other file passes on
			// unchanged to the String overload of Xml.parse.
			String xml = new String(in.readAllBytes(), "UTF-8");
			if (xml.contains("<key>date</key><string>January 1</string>")) {
				StringBuilder tips = new StringBuilder("<plist><array>");
				for (int i = 1; i <= 61; i++) {
					tips.append("<dict><key>title</key><string>Tip ").append(i).append("</string></dict>");
				}
				xml = tips.append("</array></plist>").toString();
			}
			Xml.parse(xml, handler);
		}
	}

	@Test
	@Config(shadows = SixtyOneTips.class)
	public void tipsShorterThanTheYearShowAWindowOfSixty() throws Exception {
		TipsActivity tips = (TipsActivity) module(TipsActivity.class, 3);
		assertEquals(61, tips.getListView().getAdapter().getCount()); // 60 tips and the spacer
	}

	@Test
	public void tipsNewestFirstDescriptionAndUpDownStopAtEnds() throws Exception {
		TipsActivity tips = (TipsActivity) module(TipsActivity.class, 3);
		assertEquals("Daily Tips", text(tips, R.id.window_title_text));
		ListView list = tips.getListView();
		// The asset's three tips plus the spacer row; items come newest first, so January 3 is
		// item 0 and January 1 is item 2.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("January 3", ((ListItem) list.getAdapter().getItem(0)).date);
		assertEquals("January 1", ((ListItem) list.getAdapter().getItem(2)).date);
		// the trailing spacer row is hidden, so it can't be tapped
		assertEquals(View.INVISIBLE, list.getAdapter().getView(3, null, list).getVisibility());

		Activity tip = tap(tips, 0);
		assertEquals(ItemDescriptionActivity.class, tip.getClass());
		assertEquals("Take a walk", text(tip, R.id.item_title));
		// Up is off on the first tip and down is off on the last; each arrow press starts a new
		// description screen, which has to be followed.
		assertFalse(tip.findViewById(R.id.option_up_button).isEnabled());
		for (String title : new String[] { "Log as you go", "Drink water first" }) {
			tip.findViewById(R.id.option_down_button).performClick();
			tip = StartApp.follow(next(tip), 0);
			assertEquals(title, text(tip, R.id.item_title));
		}
		assertFalse(tip.findViewById(R.id.option_down_button).isEnabled());
		tip.findViewById(R.id.option_up_button).performClick();
		assertEquals("Log as you go", text(StartApp.follow(next(tip), 0), R.id.item_title));
	}

	@Test
	public void tipsWithNoItemsShowOnlyTheHiddenSpacer() throws Exception {
		// Initialized first so the content file name changes in the loaded settings; list items
		// are then reloaded from the file that has no tips.
		BaseApplication.getInstance().initialize();
		BaseApplication.getInstance().getSbdSettings().getPrefSet("tips_main").putString("content_file_name", "NoTips.plist");
		BaseApplication.getInstance().getSbdSettings().initializeListItems();
		ListView list = ((TipsActivity) module(TipsActivity.class, 3)).getListView();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).getVisibility());
	}

	@Test
	public void glossaryCategoriesSubcategoriesDescription() throws Exception {
		GlossaryActivity glossary = (GlossaryActivity) module(GlossaryActivity.class, 4);
		ListView list = glossary.getListView();
		assertEquals("Nutrients", ((ListItem) list.getAdapter().getItem(0)).title);
		assertEquals("Measures", ((ListItem) list.getAdapter().getItem(1)).title);

		Activity category = tap(glossary, 0);
		assertEquals(GlossarySubcategoryActivity.class, category.getClass());
		assertEquals("Nutrients", text(category, R.id.window_title_text));
		// The Nutrients category has three rows; row 1 opens Fat, and the entry keeps the category
		// as its window title.
		assertEquals(3, ((ListActivity) category).getListView().getAdapter().getCount());

		Activity entry = tap((ListActivity) category, 1);
		assertEquals("Fat", text(entry, R.id.item_title));
		assertTrue(text(entry, R.id.item_copy).startsWith("Fat stores energy"));
		assertEquals("Nutrients", text(entry, R.id.window_title_text));
	}

	@Test
	public void aboutShowsCopyAndImage() throws Exception {
		Activity about = module(AboutActivity.class, 5);
		assertEquals("About", text(about, R.id.window_title_text));
		// The about copy reaches the WebView as data with a base URL, so the last such load holds
		// the HTML, including the image asset path.
		String html = shadowOf((WebView) about.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("src=\"file:///android_asset/Data/images/about_content_image.png\""));
		assertTrue(html.contains("keeps a journal of the food you eat"));
	}

	@Test
	public void unknownTypeOpensErrorScreen() throws Exception {
		// Initialized so the start module's settings exist and can be edited before the launch
		// reads them.
		BaseApplication.getInstance().initialize();
		EHPropertiesList start = BaseApplication.getInstance().getSbdSettings().getModulePrefSet("module_v2_0");
		start.putString("Type", "Bogus");
		// The launch still passes through signup before the unknown type sends it to the message
		// screen.
		Activity reached = StartApp.follow(declineNewsletter(StartApp.launch()), 0);
		assertEquals(MessageActivity.class, reached.getClass());
		assertEquals("An error has occured launching this app.", text(reached, R.id.message_text));
	}

	@Test
	public void adBoxShowsBannerInPlaceOfFooterAndInterstitialCountRuns() throws Exception {
		Activity tips = module(TipsActivity.class, 3);
		shadowOf(Looper.getMainLooper()).idle(); // the banner arrives after the request
		assertEquals(View.VISIBLE, tips.findViewById(R.id.ad_box).getVisibility());
		assertEquals(View.VISIBLE, tips.findViewById(R.id.ad).getVisibility());
		assertEquals(View.GONE, tips.findViewById(R.id.ad_image).getVisibility());
		// Each module screen opened adds one to the interstitial activity count.
		assertEquals(1, ActivityTrackerHelper.getActivityCount());
		module(GlossaryActivity.class, 4);
		assertEquals(2, ActivityTrackerHelper.getActivityCount());
	}

	@Test
	public void interstitialCountStartsAgainOnceItReachesTheLimit() throws Exception {
		BaseApplication.getInstance().initialize();
		ActivityTrackerHelper.setResetOnActivityCount(3);
		// With a reset limit of 3 and a stored count already at 3, one increment starts the count
		// again at 1 instead of reaching 4.
		BaseApplication.getInstance().getSbdSettings().getApplicationPrefSet().putInt("activity_count", 3);
		ActivityTrackerHelper.incrementCount();
		assertEquals(1, ActivityTrackerHelper.getActivityCount());
	}

	@Test
	public void adIsRequestedWithoutAdVariables() throws Exception {
		BaseApplication.getInstance().initialize();
		// The ad variables string is empty; the request still goes out and the image footer stays
		// hidden.
		BaseApplication.getInstance().getSbdSettings().getApplicationPrefSet().putString("admarvel_vars", "");
		Activity tips = module(TipsActivity.class, 3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, tips.findViewById(R.id.ad_image).getVisibility());
	}

	@Test
	public void medialetsInterstitialReportedReceivedIsDisplayedAfterACollection() throws Exception {
		// A plain activity hosts the adapter, whose request and display methods are reached by
		// reflection with a null listener and empty parameters.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdMarvelMedialetsAdapter adapter = new AdMarvelMedialetsAdapter();
		AdMarvelAd ad = new AdMarvelAd();
		ad.setAppId("mcc");
		ad.setSlotName("full");
		Method request = AdMarvelMedialetsAdapter.class.getDeclaredMethod("requestIntersitialNewAd",
				AdMarvelInterstitialAdapterListener.class, Activity.class, AdMarvelAd.class, Map.class, int.class, int.class);
		request.setAccessible(true);
		request.invoke(adapter, null, activity, ad, new HashMap<String, String>(), 0, 0);
		// Allocates a weakly held object and collects until it is cleared, which proves at least
		// one collection ran between request and display.
		for (WeakReference<Object> canary = new WeakReference<Object>(new Object()); canary.get() != null;) {
			System.gc();
		}
		Method display = AdMarvelMedialetsAdapter.class.getDeclaredMethod("displayInterstitial", Activity.class, String.class);
		display.setAccessible(true);
		display.invoke(adapter, activity, null);
		// The log line shows the interstitial was prepared for the slot named on the ad.
		assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("prepare slot=full")));
	}
}
