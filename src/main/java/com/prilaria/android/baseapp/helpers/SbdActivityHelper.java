/*
 * Gathers shared activity plumbing: reading values from the current activity's preference set,
 * picking an activity class for a module type, building and switching tabs, and styling text,
 * buttons and backgrounds. An instance wraps one Activity that must also be its
 * ActivityModuleHost, and the instance getters read through that host's pref set via the
 * application's SbdSettings. setupTabBar adds one tab per module pref set name and registers this
 * helper as the bar's delegate, so switchToTab later receives an index into that same name list
 * and launches the matching activity. The selected tab index and the three date formats are static
 * and shared by every instance.
 */
package com.prilaria.android.baseapp.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LinearGradient;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prilaria.android.baseapp.AboutActivity;
import com.prilaria.android.baseapp.BaseApplication;
import com.prilaria.android.baseapp.ForumsActivity;
import com.prilaria.android.baseapp.GlossaryActivity;
import com.prilaria.android.baseapp.MessageActivity;
import com.prilaria.android.baseapp.TipsActivity;
import com.prilaria.android.baseapp.templates.ActivityModuleHost;
import com.prilaria.android.baseapp.templates.ModuleActivity;
import com.prilaria.android.baseapp.widgets.AndroidBaseappTabBar;
import com.prilaria.android.mcc.R;
import com.prilaria.android.mcc.ui.MCCJournalActivity;
import com.prilaria.android.mcc.ui.MCCKeyDates;
import com.prilaria.android.mcc.ui.MCCSettingsActivity;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * SbdActivityHelper provides:
 * 
 * 1) Convenience methods for obtaining property values from the module's property lists
 * 2) Export methods for sharing across different activities.
 *
 */
public class SbdActivityHelper implements AndroidBaseappTabBar.AndroidBaseappTabBarDelegate {
    /**
     * Tag for the debug log written by switchToTab.
     */
    private static final String LOGTAG = "EDH::BaseApplication::ActivityHelper";
    
	public static final int DEFAULT_ITEM_INDEX = 0;
	public static final String DEFAULT_TITLE = "South Beach Diet";
	/**
	 * Intent extra keys used to pass state between activities; switchToTab fills
	 * INTENT_EXTRA_MODULE_PREF_SET_NAME with the pref set name of the chosen tab.
	 */
	public static final String INTENT_EXTRA_ITEM_INDEX = "item_index";
	public static final String INTENT_EXTRA_MODULE_PREF_SET_NAME = "module_pname";
	public static final String INTENT_EXTRA_LIST_ITEM_COUNT = "list_item_count";

	// Message Activity Intent Extras
	public static final String INTENT_EXTRA_POST_AUTHOR = "post_author";
	public static final String INTENT_EXTRA_POST_CREATOR = "post_creator";
	public static final String INTENT_EXTRA_POST_LINK = "post_link";
	public static final String INTENT_EXTRA_POST_MESSAGE_ID = "post_message_id";
	public static final String INTENT_EXTRA_POST_REPLY_TO = "reply_to";
	public static final String INTENT_EXTRA_POST_DRAFT_TOPIC_NAME = "post_draft_topic_name";
	public static final String INTENT_EXTRA_POST_DRAFT_TEXT = "post_draft_text";
	public static final String INTENT_EXTRA_POST_DRAFT_FOLDER = "post_draft_folder";

	// Glossary Activity Intent Extras
	public static final String INTENT_EXTRA_GLOSSARY_LIST_ITEM_TITLE = "glossary_list_item_title";
	public static final String INTENT_EXTRA_GLOSSARY_LIST_ITEM_INDEX = "glossary_list_item_index";

	/**
	 * Keys looked up in the current activity's pref set by getButtonBgDrawable; each has a
	 * hard-coded fallback there when the key is absent.
	 */
	public static final String PREF_BUTTON_GRADIENT_START = "button_gradient_start";
	public static final String PREF_BUTTON_GRADIENT_END = "button_gradient_end";
    public static final String PREF_BUTTON_BORDER_COLOR_PRESSED= "button_border_color_pressed";
    public static final String PREF_BUTTON_BORDER_WIDTH_PRESSED = "button_border_width_pressed";
    public static final String PREF_BUTTON_BORDER_COLOR = "button_border_color";
    public static final String PREF_BUTTON_BORDER_WIDTH = "button_border_width";
    public static final String PREF_BUTTON_COLOR_PRESSED = "button_color_pressed";
    public static final String PREF_BUTTON_CORNER_RADIUS = "button_corner_radius";

    /**
     * Keys read by styleButton; padding values are in density-independent units and are scaled by
     * the screen density before use.
     */
    public static final String PREF_BUTTON_TEXT_COLOR = "button_text_color";
    public static final String PREF_BUTTON_TEXT_SHADOW_COLOR = "button_text_shadow_color";
    public static final String PREF_BUTTON_PADDING_LEFT = "button_padding_left";
    public static final String PREF_BUTTON_PADDING_TOP = "button_padding_top";
    public static final String PREF_BUTTON_PADDING_RIGHT = "button_padding_right";
    public static final String PREF_BUTTON_PADDING_BOTTOM = "button_padding_bottom";
    
    
    /**
     * Set once in the constructor from the wrapped activity; used to resolve drawable names to
     * resource ids and to open assets.
     */
    private final Context applicationContext;
    
    /**
     * Static, so the last tab chosen by any helper carries over to the next activity's setupTabBar
     * call for the life of the process.
     */
    private static int currentSelectedTabNumber = 0;
    
	public static BaseApplication getSbdApp() {
		return BaseApplication.getInstance();
	}

	public static SbdSettings getSbdSettings() {
		return getSbdApp().getSbdSettings();
	}

	private Context getApplicationContext() {
		return applicationContext;
	}

	/**
	 * Each typed getter reads the key from the wrapped activity's own pref set, returning
	 * defaultValue when SbdSettings does not supply one.
	 */
	public boolean getBoolean(String suffix, boolean defaultValue) {
		return getSbdSettings().getBoolean(this.activityModuleHost.getActivityPrefSet(), suffix, defaultValue);
	}

	public float getFloat(String suffix, float defaultValue) {
		return getSbdSettings().getFloat(this.activityModuleHost.getActivityPrefSet(), suffix, defaultValue);
	}
	public int getInt(String suffix, int defaultValue) {
		return getSbdSettings().getInt(this.activityModuleHost.getActivityPrefSet(), suffix, defaultValue);
	}
	
	public int getIntFromColorString(String suffix, int defaultValue) {
		return getSbdSettings().getIntFromColorString(this.activityModuleHost.getActivityPrefSet(), suffix, defaultValue);
	}

	public String getString(String suffix, String defaultValue) {
		return getSbdSettings().getString(this.activityModuleHost.getActivityPrefSet(), suffix, defaultValue);
	}

	/**
	 * Matches the type without regard to case; any unlisted type, including an empty string,
	 * yields MessageActivity, while a null type throws NullPointerException on the first
	 * comparison.
	 */
	public static Class<?> getActivityClassForType(String type) {
		return type.equalsIgnoreCase("tips") ? TipsActivity.class : 
			   type.equalsIgnoreCase("glossary") ? GlossaryActivity.class :
			   type.equalsIgnoreCase("forum") ? ForumsActivity.class :
			   type.equalsIgnoreCase("about") ? AboutActivity.class :
			   type.equalsIgnoreCase("mccjournal") ? MCCJournalActivity.class :
			   type.equalsIgnoreCase("keydates") ? MCCKeyDates.class :
			   MessageActivity.class;
	}
	/**
	 * A module pref set with no "Type" entry reads as "" and so maps to MessageActivity.
	 */
	public static Class<?> getActivityClassForModule(String modulePrefSetName) {
		return getActivityClassForType( getSbdSettings().getModulePrefSet(modulePrefSetName).getString("Type", ""));
	}

	/** The activity this is helping for */
	final private Activity activity;
	
	/** The activity's module host interface */
	final private ActivityModuleHost activityModuleHost;
	
	/**
	 * The cast throws ClassCastException when the activity does not implement ActivityModuleHost,
	 * so every helper is bound to a host.
	 */
	public SbdActivityHelper(Activity activity) {
		assert( activity instanceof ActivityModuleHost );
		this.activity = activity;
		this.activityModuleHost = (ActivityModuleHost) activity;
		this.applicationContext = activity.getApplicationContext();

		// Resets the time zones of the static formats on every construction: feed dates are read
		// as GMT and shown in the device's default zone.
		feedDateFormat.setTimeZone( TimeZone.getTimeZone("GMT") );
		displayDateFormat.setTimeZone( TimeZone.getDefault() );
		draftsDateFormat.setTimeZone( TimeZone.getDefault() );
	}
	
	/**
	 * Android requires requestWindowFeature before setContentView; reversing the two calls raises
	 * a runtime exception.
	 */
	public void setupContentViewAndWindow(int resId, int screenOrientation) {
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
       	activity.setContentView(resId);
	}
	
	/**
	 * The pref value is a drawable name that is turned into a resource id before being applied.
	 */
	public void setViewBackground(int viewId) {
		String filename = getString(SbdSettings.BACKGROUND_KEY, null);
		int bgResId = BaseApplication.getResourceFromDrawableName( filename, applicationContext );
		setViewBackground(viewId, bgResId);
	}
	/**
	 * A view id not present in the layout is silently skipped by this and the drawable overload.
	 */
	public void setViewBackground(int viewId, int bgResId) {
		View v = activity.findViewById(viewId);
		if ( v != null )
			v.setBackgroundResource(bgResId);
	}
	public void setViewBackground(int viewId, Drawable drawable) {
		View v = activity.findViewById(viewId);
		if ( v != null )
			v.setBackgroundDrawable(drawable);
	}
    private String mAboutModulePname = null;

	public ActivityModuleHost getActivityModuleHost() {
		return this.activityModuleHost;
	}
    public String getAboutModulePname() {
    	return mAboutModulePname;
    }

    /**
     * Returns null when the asset cannot be opened or BitmapFactory cannot decode it; the stream
     * is closed in every case and close errors are ignored.
     */
    private static Bitmap getBitmapFromPath(Context context, String assetPathname) {
    	Bitmap bm = null;
		AssetManager assets = context.getAssets();
		InputStream is = null;
		try {
			is = assets.open(assetPathname);
			bm = BitmapFactory.decodeStream(is);
		} catch (IOException e) {
		}
		finally { 
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {}
		}
        return bm;
    }

    /** Get a bitmap from a file in the assets directory under Data/content/images, falling back to Data/images. */
    public static Bitmap getAssetContentBitmap(Context context, String contentAssetFilename) {
    	// For example "logo.png" is tried as Data/content/images/logo.png and then as
    	// Data/images/logo.png; null means neither path gave a bitmap.
    	Bitmap bm = null;
    	String assetPathname = "Data/content/images/" + contentAssetFilename;
    	bm = getBitmapFromPath(context, assetPathname);
    	if (bm == null) {
        	assetPathname = "Data/images/" + contentAssetFilename;
           	bm = getBitmapFromPath(context, assetPathname);
    	}
        	
        return bm;
    }
    /** Get a bitmap from a file in the assets directory under Data/content/images, falling back to Data/images. */
    public Bitmap getAssetContentBitmap(String contentAssetFilename) {
    	return getAssetContentBitmap( this.getApplicationContext(), contentAssetFilename);
    }

    /**
     * Precondition: the view must exist and be a TextColorTextView, since the cast and the static
     * styling call use it without a null check. Because the argument's static type is
     * TextColorTextView, Java resolves the call to the TextColorTextView overload.
     */
    public void setTextViewStyledText(int resid, CharSequence text, String prefKeyTypeFace, String prefKeyTextColor, String prefKeyTextSize) {
    	TextColorTextView tv = (TextColorTextView) this.activity.findViewById(resid);
    	setTextViewStyledText( activityModuleHost, tv, text, prefKeyTypeFace, prefKeyTextColor, prefKeyTextSize );
    	// hide the title after we set the style text
    	if (!BaseApplication.getInstance().getApplicationControlCenter().isTitleBelowHeaderEnabled()) {
    		if (resid ==  R.id.title) {
    			tv.setVisibility(View.INVISIBLE);
    		}
    	}
    	
    }

    /**
     * Unlike the instance method, a missing view only logs a warning, and the TextView overload is
     * used because the found view is typed as TextView.
     */
    public static void setTextViewStyledText(ActivityModuleHost activityModuleHost, Activity activity, int textResId, CharSequence text, String prefKeyTypeFace, String prefKeyTextColor, String prefKeyTextSize) {
    	TextView tv = (TextView) activity.findViewById(textResId);
    	if (tv != null)
    		setTextViewStyledText( activityModuleHost, tv, text, prefKeyTypeFace, prefKeyTextColor, prefKeyTextSize );
    	else
    		Log.w("EDH::BaseApplication", String.format("TextView not found to style. fontPrefsKey: %s", prefKeyTypeFace));
    }

    /**
     * Reads font, color and size from the host's pref set, defaulting to "sans", color 0 and size
     * 14.
     */
    public static void setTextViewStyledText(ActivityModuleHost activityModuleHost, TextColorTextView tv, CharSequence text, String prefKeyTypeFace, String prefKeyTextColor, String prefKeyTextSize) {
    	final EHPropertiesList activityPrefSet = activityModuleHost.getActivityPrefSet();
		String typeface = getSbdSettings().getString(activityPrefSet, prefKeyTypeFace, "sans");
		int color = getSbdSettings().getInt(activityPrefSet, prefKeyTextColor, 0);
		float textSize = getSbdSettings().getFloat(activityPrefSet, prefKeyTextSize, 14);
		
		int style = 0;
		// The "Bold" check is case sensitive but the suffix check is not: "serif-bold" and
		// "Serif-BOLD" become "Serif"/"serif" with BOLD style, while "ArialBold" keeps its name
		// and only gains BOLD.
		if (typeface.contains("Bold") || 
				typeface.toLowerCase().endsWith( "-bold" ) ) {
			if ( typeface.toLowerCase().endsWith( "-bold" ) )
				typeface = typeface.substring(0, typeface.length() - "-bold".length() );
			style = Typeface.BOLD;
		}
		Typeface tf = Typeface.create(typeface, style);
		tv.setTypeface(tf);
		// Color goes through setTextColorForDrawing rather than setTextColor, unlike the TextView
		// overload.
		tv.setTextColorForDrawing( color);
		tv.setTextSize(textSize);
		tv.setText(text);
    }

    /**
     * Same pref lookups as the overload above but defaults the font to "Arial", and only a
     * case-sensitive "Bold" in the name sets bold; no suffix is stripped.
     */
    public static void setTextViewStyledText(ActivityModuleHost activityModuleHost, TextView tv, CharSequence text, String prefKeyTypeFace, String prefKeyTextColor, String prefKeyTextSize) {
    	final EHPropertiesList activityPrefSet = activityModuleHost.getActivityPrefSet();
		String typeface = getSbdSettings().getString(activityPrefSet, prefKeyTypeFace, "Arial");
		int color = getSbdSettings().getInt(activityPrefSet, prefKeyTextColor, 0);
		float textSize = getSbdSettings().getFloat(activityPrefSet, prefKeyTextSize, 14);
		
		int style = 0;
		if (typeface.contains("Bold"))
			style = Typeface.BOLD;
		Typeface tf = Typeface.create(typeface, style);
		tv.setTypeface(tf);
		tv.setTextColor( color);
		tv.setTextSize(textSize);
		
		tv.setText(text);
    }
    
    /**
     * Resolves in three steps: the pref value under assetName is a drawable name, that name
     * becomes a resource id, and SbdSettings maps the id back to a file path under the Android
     * asset URL prefix.
     */
    public String getFileUrlForAsset( String assetName ) {
    	String filename = getString(assetName, null);
    	int resId = BaseApplication.getResourceFromDrawableName( filename, applicationContext);
    	filename = getSbdSettings().getAssetFilepathForResourceId(resId);
    	return "file:///android_asset/" + filename;
    }

    
    /** Format of date strings from the feed */
    private final static SimpleDateFormat feedDateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss 'UTC'");
    
    /** Format to use for displaying dates */
    private final static SimpleDateFormat displayDateFormat = new SimpleDateFormat("MMM-dd h:mm a");
    
	/**
	 * Returns an empty string when the feed text does not match the feed format, so callers never
	 * receive null.
	 */
	public static String feedToDisplayDate(String dateFieldUTC) {
		String displayDate = "";
		try {
			Date date = feedDateFormat.parse(dateFieldUTC);
			displayDate = displayDateFormat.format( date );
		} catch (ParseException e) {
		}
		return displayDate;
	}

	/**
	 * Returns the shared static instance itself, so any change a caller makes to it affects every
	 * later use.
	 */
	public static SimpleDateFormat getDisplayDateFormat() {
		return displayDateFormat;
	}

    
	public static SimpleDateFormat getDraftsDateFormat() {
		return draftsDateFormat;
	}

	private final static SimpleDateFormat draftsDateFormat = new SimpleDateFormat("M/dd/yy");

	/**
	 * The index must lie within getModulePrefSetNames, the same list setupTabBar used to add tabs;
	 * otherwise List.get throws IndexOutOfBoundsException.
	 */
	@Override
	public void switchToTab(int index) {
		currentSelectedTabNumber = index;
		List<String> names = getSbdSettings().getModulePrefSetNames();
		final String pname = names.get(index);
		final EHPropertiesList tabPList = EHPropertiesList.getPropertiesList( this.activity, pname );
		final String type = tabPList.getString("Type", "");
		Log.d(LOGTAG, "::switchToTab() " + type );
		// Types are matched without regard to case. A type not listed here is looked up by
		// getActivityClassForType, which falls back to MessageActivity.
		Class classToManage = type.equalsIgnoreCase("About") ? AboutActivity.class : 
							  type.equalsIgnoreCase("Forum") ? ForumsActivity.class : 
							  type.equalsIgnoreCase("Glossary") ? GlossaryActivity.class : 
							  type.equalsIgnoreCase("Tips") ? TipsActivity.class :
							  type.equalsIgnoreCase("mccjournal") ? MCCJournalActivity.class :
							  type.equalsIgnoreCase("mccsettings") ? MCCSettingsActivity.class : 
							  getActivityClassForType(type);
		
		// The new activity learns which module it shows only from the pref set name extra.
		Intent intent = new Intent( this.activity, classToManage);
		intent.putExtra( INTENT_EXTRA_MODULE_PREF_SET_NAME, names.get(index) );
		this.activity.startActivity(intent);

		// The current activity is handed to ModuleActivity.delayedFinish after the new one is
		// started, and 0 and 0 are passed as the transition resources.
		ModuleActivity.delayedFinish( this.activity );
		MultiversionAndroid.getInstance().activityOverridePendingTransition(this.activity, 0, 0);
	}
	
	/**
	 * Does nothing when the host has no tab bar.
	 */
	public void setupTabBar() {
		AndroidBaseappTabBar tabBar = getActivityModuleHost().getTabBar();

		if (tabBar != null) {
			int unselectedTabBackground;
	    	String bgResName = getString("tab_unselected_background", null);
	    	unselectedTabBackground = BaseApplication.getResourceFromDrawableName( bgResName, applicationContext);
	    	
			int selectedTabBackground;
			bgResName = getString("tab_selected_background", null);
			selectedTabBackground = BaseApplication.getResourceFromDrawableName( bgResName, applicationContext);

			// Colors are stored as hex RGB; they are made fully opaque below
			int selectedTabIndicatorColor = Integer.parseInt( getString("tab_underline_color", "0"), 16);

			// configure registers this helper as the delegate, which is how tab taps reach
			// switchToTab. For example a stored "7F2A10" parses to 0x7F2A10 and the OR gives
			// 0xFF7F2A10; the default "0" gives opaque black. A value that is not hex throws
			// NumberFormatException.
			tabBar.configure( this, unselectedTabBackground, selectedTabBackground, 0xff000000 | selectedTabIndicatorColor);
	
			List<String> prefSetNames = getSbdSettings().getModulePrefSetNames();
			
			// Tabs are added in the order of the module pref set names, which keeps tab positions
			// equal to the indexes switchToTab looks up.
			for (String pname : prefSetNames) {
				EHPropertiesList plist = EHPropertiesList.getPropertiesList(this.activity, pname);
				int unselectedIcon;
				// Icon and title keys come from each module's own pref set and default to the pref
				// set name itself.
				bgResName = plist.getString("tab_icon_unselected", pname);
				unselectedIcon = BaseApplication.getResourceFromDrawableName(bgResName, applicationContext);
				
				int selectedIcon;
				bgResName = plist.getString("tab_icon_selected", pname);
				selectedIcon = BaseApplication.getResourceFromDrawableName(bgResName, applicationContext);

				String title = plist.getString("tab_title", pname);
				// Text colors come from the current activity's pref set, so every tab gets the
				// same pair.
				int unselectedTabTextColor = Integer.parseInt(getString("tab_unselected_text_color", "0"), 16);
				int selectedTabTextColor = Integer.parseInt(getString("tab_selected_text_color", "0"), 16);
				
				tabBar.addTab( unselectedIcon, selectedIcon, 0xff000000 | unselectedTabTextColor, 0xff000000 | selectedTabTextColor, title);
			}
			
			// Selected only after all tabs exist, using the static index left by the last
			// switchToTab or setSelectedTab.
			tabBar.setSelectedTab(currentSelectedTabNumber);
		}
	}
	
	/**
	 * Only records the index; it takes effect at the next setupTabBar call.
	 */
	public void setSelectedTab(int index) {
		currentSelectedTabNumber = index;
	}
    
    public static void configureHighlighButton(final View button) {
    	configureHighlighButton( button, 0xFF9CBF31 );
    }

    /**
     * For this to work, the {@code button} must have a non null and non StateListDrawable backgound.
     * 
     * Regular images are <b>not</b> handled by this method.
     */
    public static void configureHighlighButton(final View button, int highlightColor) {
    	// Does nothing for a null background or one that is already a StateListDrawable, so a
    	// second call on the same view leaves the first result in place.
    	Drawable backgroundDrawable = button.getBackground();
		if (backgroundDrawable != null && !(backgroundDrawable instanceof StateListDrawable)) {
			// Note: we should be OK reusing this 
			Drawable pressedDrawable = new ColorDrawable(highlightColor);
			
			// The highlight is shown for both the pressed and the selected state.
			StateListDrawable drawable = new StateListDrawable();
			drawable.addState(new int[] {android.R.attr.state_pressed}, pressedDrawable);
			drawable.addState(new int[] {android.R.attr.state_selected }, pressedDrawable);
			
			// when not pressed or selected, use the regular drawable.
			final Drawable standardDrawable = backgroundDrawable.mutate();
			standardDrawable.clearColorFilter();
			drawable.addState(new int[] { }, standardDrawable );
			
			button.setBackgroundDrawable( drawable );
		}
    }
    
    /**
     * Configure an ImageView with a highlight color.
     */
    public static void configureHighlighButton(final ImageView button, final int highlightColor) {
    	// Tints the image itself on touch instead of swapping backgrounds; images that are null or
    	// already StateListDrawables are left alone.
    	final Drawable drawable = button.getDrawable();
		if ( drawable != null && !(drawable instanceof StateListDrawable)) {
			
			View.OnTouchListener onTouchListener = new View.OnTouchListener() {
				// Whether the image is currently shown without the highlight
				private boolean mWasUp = true;
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if ( event.getAction() == MotionEvent.ACTION_UP) {	
						// mWasUp keeps a repeated DOWN from reapplying the filter and an UP
						// without a prior DOWN from doing work.
						if (!mWasUp) {
							drawable.clearColorFilter();
							button.setImageDrawable( drawable );
							mWasUp = true;
						}
					}
					else if ( event.getAction() == MotionEvent.ACTION_DOWN && mWasUp){
						// MULTIPLY darkens the image toward the highlight color rather than
						// replacing it.
						drawable.setColorFilter(highlightColor, PorterDuff.Mode.MULTIPLY);
						button.setImageDrawable( drawable );
						mWasUp = false;
					}
					// Returning false leaves the event unconsumed, so the view's own click
					// handling still runs.
					return false;
				}
				
			};
			
			button.setOnTouchListener( onTouchListener );
		}
    }

    
    public static void highlightButton(final View button) {
    	highlightButton( button, 0xFF9CBF31);
    }
    /**
     * Flashes the background: the multiply filter is applied now and cleared 500 ms later by a
     * posted runnable. Each call posts its own runnable, and a view without a background is
     * ignored.
     */
    public static void highlightButton(final View button, int highlightColor) {
    	final Drawable backgroundDrawable = button.getBackground();
		if (backgroundDrawable != null) {
			backgroundDrawable.setColorFilter(highlightColor, PorterDuff.Mode.MULTIPLY);
			button.setBackgroundDrawable( backgroundDrawable );
			
			button.postDelayed( new Runnable() {
				@Override
				public void run() {
					backgroundDrawable.clearColorFilter();
					button.setBackgroundDrawable( backgroundDrawable );
				}}, 500);
		}
    }
    
    /**
     * Sets a list selector that shows {@code highlightColor} for pressed items.
     */
    public static void configureListViewSelector(ListView listView, int highlightColor) {
    	// Only the pressed state has a drawable, so items show no selector when not pressed.
    	Drawable pressedDrawable = new ColorDrawable(highlightColor);

    	StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] {android.R.attr.state_pressed }, pressedDrawable);
		listView.setSelector(drawable);
    }
    
    /**
     * Padding prefs are scaled to pixels, e.g. 20 at density 1.5 gives 30 px; the (int) cast
     * truncates fractions.
     */
    public void styleButton(Button button) {
    	int textColor = this.getIntFromColorString(PREF_BUTTON_TEXT_COLOR, 0xFFFFFFFF);
    	int shadowColor = this.getIntFromColorString(PREF_BUTTON_TEXT_SHADOW_COLOR, 0xFF5A6939 );

    	int leftPadding = this.getInt(PREF_BUTTON_PADDING_LEFT, 20);
    	int topPadding = this.getInt(PREF_BUTTON_PADDING_TOP, 10);
    	int rightPadding = this.getInt(PREF_BUTTON_PADDING_RIGHT, 20);
    	int bottomPadding = this.getInt(PREF_BUTTON_PADDING_BOTTOM, 10);
    	
    	float density = BaseApplication.getDensity();
    	
		button.setBackgroundDrawable( getButtonBgDrawable() );
		// setTextAppearance applies the style's own text color, so setTextColor must come after it
		// for the pref color to win.
		button.setTextAppearance( button.getContext(), android.R.style.TextAppearance_Medium );
	    button.setPadding( (int) (leftPadding * density), (int) (topPadding * density), (int) (rightPadding * density), (int) (bottomPadding * density) );
		button.setShadowLayer(2 /* radius */, 1 /* x */, 1 /* y */, shadowColor);
		button.setTextColor(textColor);
    }
    /**
     * Builds a fresh drawable on each call: a gradient-filled rounded rectangle normally and a
     * solid-color one while pressed, each with its own border width and color.
     */
    public Drawable getButtonBgDrawable() {

        int buttonGradientStart	= this.getIntFromColorString(PREF_BUTTON_GRADIENT_START, 0xFFB0D248 );
        int buttonGradientEnd = this.getIntFromColorString(PREF_BUTTON_GRADIENT_END, 0xFF80990A );
        int buttonBorderColorPressed = this.getIntFromColorString(PREF_BUTTON_BORDER_COLOR_PRESSED, 0xFFB0D248 );
        int buttonBorderWidthPressed = this.getInt(PREF_BUTTON_BORDER_WIDTH_PRESSED, 1);
        int buttonBorderColor = this.getIntFromColorString(PREF_BUTTON_BORDER_COLOR, 0xFF80990A );
        int buttonBorderWidth = this.getInt(PREF_BUTTON_BORDER_WIDTH, 1);
        int buttonColorPressed = this.getIntFromColorString( PREF_BUTTON_COLOR_PRESSED, 0xFF80990A);
        int buttonCornerRadius = this.getInt( PREF_BUTTON_CORNER_RADIUS, 3);

    	ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {

			@Override
			public Shader resize(int width, int height) {
				// The gradient runs vertically from the top center to the bottom center, with the
				// start color at the top.
				return new LinearGradient(
						width/2.0f, 0, width/2.0f, height, 
						new int[] { buttonGradientStart, buttonGradientEnd }, 
						new float[] { 0, 1 }, Shader.TileMode.REPEAT);
			}};
		
		float density = BaseApplication.getDensity();
		// For example a radius pref of 3 at density 2 gives 6 px; the array holds an x and y
		// radius for each of the four corners, and the null inner arguments make the shape solid.
		float cornerRadius = density * buttonCornerRadius;
		RoundRectShape buttonShape = new RoundRectShape( new float[]{ cornerRadius, cornerRadius, cornerRadius, cornerRadius,
				cornerRadius, cornerRadius, cornerRadius, cornerRadius }, null, null); 

		BorderShapeDrawable pressedDrawable = new BorderShapeDrawable( buttonShape );
		// Border widths are scaled and truncated, so 1 at density 1.5 gives 1 px.
		pressedDrawable.setBorderWidthAndColor((int) (buttonBorderWidthPressed * density), buttonBorderColorPressed);
		pressedDrawable.getPaint().setColor(buttonColorPressed);
		
		BorderShapeDrawable standardDrawable = new BorderShapeDrawable( buttonShape );
		standardDrawable.setBorderWidthAndColor( (int) (buttonBorderWidth * density), buttonBorderColor);
		standardDrawable.setShaderFactory( shaderFactory );
		
		StateListDrawable button = new StateListDrawable();
		// The pressed state is added before the catch-all empty set because StateListDrawable uses
		// the first matching entry.
		button.addState( new int[] {android.R.attr.state_pressed }, pressedDrawable );
		button.addState( new int[] { }, standardDrawable );
		
		return button;
    }
	
}
