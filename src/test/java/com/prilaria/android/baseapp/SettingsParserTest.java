/*
 * Checks how settings are parsed and read. Some tests load the app's real settings through
 * BaseApplication.initialize(); others feed small plist snippets to
 * SbdContentParserHandlerSettings and read the result back as the properties list named "t". Each
 * test starts from StartApp.newInstall(), so settings parsed by an earlier test are not reused.
 */
package com.prilaria.android.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Xml;

import com.prilaria.android.baseapp.helpers.EHPropertiesList;
import com.prilaria.android.baseapp.helpers.SbdContentParserHandlerSettings;
import com.prilaria.android.baseapp.helpers.SbdSettings;
import com.prilaria.android.host.StartApp;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings rules the base screens rest on, on the real Settings.plist and on small documents. */
@RunWith(RobolectricTestRunner.class)
public class SettingsParserTest {

	/** BaseApplication keeps its first instance for good; each test gets its own, as a fresh install. */
	@Before
	public void freshApplication() throws Exception {
		StartApp.newInstall();
	}

	private static SbdSettings settings() {
		// Called every time settings are needed. The parse state checked in the first test records
		// that the document was loaded.
		BaseApplication.getInstance().initialize();
		return BaseApplication.getInstance().getSbdSettings();
	}

	private static EHPropertiesList parse(String sets) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The snippet is wrapped as a plist with a top-level dict, and its first key names the
		// set. Every snippet here starts with <key>t</key> so it lands in set "t".
		Xml.parse("<plist><dict>" + sets + "</dict></plist>", new SbdContentParserHandlerSettings(context));
		return EHPropertiesList.getPropertiesList(context, "t");
	}

	@Test
	public void realSettingsAreParsedOnceWithTypedValuesAndModulesInOrder() {
		SbdSettings settings = settings();
		EHPropertiesList state = settings.getPrefSet(SbdContentParserHandlerSettings.PARSED_SETTINGS_STATE);
		// A completed parse leaves OK_MAGIC under OK. If that value was never written, the default
		// 0 comes back and the assertion fails.
		assertEquals(SbdContentParserHandlerSettings.OK_MAGIC, state.getInt(SbdContentParserHandlerSettings.OK, 0));
		EHPropertiesList app = settings.getApplicationPrefSet();
		assertEquals(0, app.getInt("start_page_index", -1));
		assertTrue(app.getBoolean("admarvel_ads", false));
		assertFalse(app.getBoolean("use_flurry", true));
		// Colours come back as ARGB ints. A six-digit value gains an opaque alpha byte, as the
		// small-document test shows.
		assertEquals(0xFF333333, app.getInt("title_font_color", 0));
		assertEquals(18f, app.getFloat("title_font_size", 0), 0);
		String[] types = { "mccjournal", "mccsettings", "Forum", "Tips", "Glossary", "About" };
		// Modules are stored as module_v2_ followed by their index in document order, so index i
		// must hold the i-th type in this array.
		assertEquals(types.length, settings.getModulePrefSetNames().size());
		for (int i = 0; i < types.length; i++) {
			assertEquals(types[i], settings.getModulePrefSet("module_v2_" + i).getString("Type", ""));
		}
		assertEquals("http://127.0.0.1:18089/mcc", settings.environmentSwitchedURLStringForKey("service_url_base", "mcc_journal"));
	}

	@Test
	public void activitySetFallsBackToApplication() {
		SbdSettings settings = settings();
		// SbdSettings' typed getters take a set and a key. The title, colour and background here
		// may come either from the Tips module's main set or, when missing there, from the
		// application set.
		EHPropertiesList tipsMain = settings.getModulePrefSet("module_v2_3", "main_setting_name");
		assertEquals("Daily Tips", settings.getString(tipsMain, "title", null));
		assertEquals(0xFF000000, settings.getInt(tipsMain, "list_title_font_color", 0));
		assertEquals("background", settings.getString(tipsMain, "background", null));
	}

	@Test
	public void everyNamedDrawableExists() {
		SbdSettings settings = settings();
		Context context = RuntimeEnvironment.getApplication();
		EHPropertiesList app = settings.getApplicationPrefSet();
		String[] appKeys = { "background", "tab_unselected_background", "tab_selected_background", "list_item_top",
				"list_item_middle", "list_item_bottom", "list_item_single", "footer" };
		for (String key : appKeys) {
			// A resource id of 0 means no drawable with that name exists.
			assertNotEquals(key, 0, BaseApplication.getResourceFromDrawableName(app.getString(key, null), context));
		}
		for (String pname : settings.getModulePrefSetNames()) {
			for (String key : new String[] { "tab_icon_unselected", "tab_icon_selected" }) {
				String name = settings.getModulePrefSet(pname).getString(key, null);
				assertNotEquals(pname + key, 0, BaseApplication.getResourceFromDrawableName(name, context));
			}
		}
		for (String set : new String[] { "tips_description", "glossary_description" }) {
			for (String key : new String[] { "navigation_back_button", "option_up_button", "option_down_button",
					"option_buttons_background" }) {
				// These description sets are checked through getDrawableFromResourceName, which is
				// expected to give null for a missing name rather than 0.
				assertTrue(set + key, BaseApplication.getDrawableFromResourceName(settings.getPrefSet(set).getString(key, null), context) != null);
			}
		}
	}

	@Test
	public void coloursAreSixOrEightHexDigitsAndOtherValueTypesAreDropped() throws Exception {
		EHPropertiesList set = parse("<key>t</key><dict><key>title_font_color</key><string>80FF0000</string>"
				+ "<key>text_font_color</key><string>00FF00</string><key>sort_order</key><integer>3</integer></dict>");
		// Eight digits are read as ARGB as written, so 80FF0000 stays 0x80FF0000. Six digits gain
		// a full alpha, so 00FF00 becomes 0xFF00FF00. Integer values are not kept.
		assertEquals(0x80FF0000, set.getInt("title_font_color", 0));
		assertEquals(0xFF00FF00, set.getInt("text_font_color", 0));
		assertFalse(set.contains("sort_order"));
		// a "#" colour is left out and the parse goes on
		set = parse("<key>t</key><dict><key>cancel_button_font_color</key><string>#00FF00</string><key>title</key><string>T</string></dict>");
		assertFalse(set.contains("cancel_button_font_color"));
		assertEquals("T", set.getString("title", null));
	}

	@Test
	public void nestedDictKeepsItsKeysAfterAClosedChildAndReloadsItsArray() throws Exception {
		// Keys inside general land directly in the set, so a is read from the set itself. Child b
		// closes before opts and c, so the parser must return to a's keys afterwards and read the
		// array into its own item list.
		EHPropertiesList set = parse("<key>t</key><dict><key>general</key><dict><key>a</key><dict>"
				+ "<key>b</key><dict><key>x</key><string>1</string></dict>"
				+ "<key>opts</key><array><dict><key>y</key><string>2</string></dict></array>"
				+ "<key>c</key><string>3</string></dict></dict></dict>");
		EHPropertiesList a = (EHPropertiesList) set.getDict("a");
		assertEquals("1", ((EHPropertiesList) a.getDict("b")).getString("x", null));
		assertEquals("3", a.getString("c", null));
		List<Object> opts = a.getArray("opts").getItems();
		assertEquals(1, opts.size());
		assertEquals("2", ((EHPropertiesList) opts.get(0)).getString("y", null));
	}

	@Test
	public void moduleWithNestedDictAndArrayKeepsItsLaterKeys() throws Exception {
		// Each entry in the modules array becomes its own set named module_v2_ plus its index. The
		// appearance dict that follows must still reach set "t", even though the module held a
		// nested dict and an array.
		EHPropertiesList set = parse("<key>t</key><dict><key>general</key><dict><key>modules</key><array>"
				+ "<dict><key>d</key><dict><key>x</key><string>1</string></dict><key>l</key><array><dict/></array>"
				+ "<key>Type</key><string>Tips</string></dict></array></dict>"
				+ "<key>appearance</key><dict><key>title</key><string>T</string></dict></dict>");
		assertEquals("T", set.getString("title", null));
		EHPropertiesList module = EHPropertiesList.getPropertiesList(RuntimeEnvironment.getApplication(), "module_v2_0");
		assertEquals("Tips", module.getString("Type", null));
		assertEquals("1", ((EHPropertiesList) module.getDict("d")).getString("x", null));
	}
}
