package com.prilaria.android.baseapp.templates;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilaria.android.baseapp.BaseApplication;
import com.prilaria.android.baseapp.helpers.EHPropertiesList;
import com.prilaria.android.baseapp.helpers.MultiversionAndroid;
import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.baseapp.helpers.SbdSettings;
import com.prilaria.android.baseapp.widgets.AndroidBaseappTabBar;
import com.prilaria.android.mcc.R;

/**
 * Base for module screens: loads the module and activity setting sets, sets up the window and tab
 * bar, and shares its title-bar logic with ModuleListActivity through static methods.
 */
public abstract class ModuleActivity extends L4AdActivity implements ActivityModuleHost {

    private static final String LOGTAG = "EDH::BaseApplication::ModuleActivity";

    private EHPropertiesList activityPrefSet;
    private String activityPrefSetName; // convenience
    private EHPropertiesList modulePrefSet;
    private String modulePrefSetName;
    private SbdActivityHelper helper;

    /** True once a window title bar has been set up at the top. */
    private boolean mHasTitleBar = false;
    
    
    /*
     * Reads the module preference set name from the intent, stores it, and then
     * continues with the regular onCreate setup.
     */
    protected void onCreate(Bundle savedInstanceState, Intent intent, int contentViewLayoutId,
            String activitySettingNameKey) {

        // The module set name must be stored before the three-argument onCreate runs, because that
        // overload reads it when the module is enabled.
        modulePrefSetName = getModulePrefSetName(intent);

        Log.v(LOGTAG, String.format("activity modulePrefSetName: %s", modulePrefSetName));
        
        onCreate(savedInstanceState, contentViewLayoutId, activitySettingNameKey);
    }

    /**
     * Returns null when the intent has no "module_pname" extra; the module lookup then receives
     * null.
     */
    public String getModulePrefSetName(Intent intent) {
        return intent.getStringExtra(SbdActivityHelper.INTENT_EXTRA_MODULE_PREF_SET_NAME);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with activityPaused in onPause so the application can track whether one of its
        // screens is in the foreground.
        BaseApplication.getInstance().activityResumed();
    }

    @Override
    public void onPause() {
        super.onPause();
        BaseApplication.getInstance().activityPaused();
    }

    /**
     * Steps run in a fixed order: settings first, then the setting sets, then the content view,
     * then the tab bar, then the title. The title reads activityPrefSet and views the layout has
     * created.
     */
    protected void onCreate(Bundle savedInstanceState, int contentViewLayoutId, String activitySettingNameKey) {
        // Created before super.onCreate, so anything reached during the superclass setup can
        // already call getHelper.
        helper = new SbdActivityHelper(this);
        super.onCreate(savedInstanceState);
        // Passing 0, 0 suppresses the enter animation for this screen.
        MultiversionAndroid.getInstance().activityOverridePendingTransition(this, 0, 0);

        // Initialize the app if the settings have not been loaded yet
        if (getSbdSettings() == null) {
            // Settings can be absent when the process starts on this screen rather than through
            // the normal launch path; initialize must fill them before the lookups below.
            BaseApplication.getInstance().initialize();
        }

        if (this.isModuleEnabled()) {
            modulePrefSet = getSbdSettings().getModulePrefSet(modulePrefSetName);
            activityPrefSet = getSbdSettings().getModulePrefSet(modulePrefSetName, activitySettingNameKey);
        } else {
            activityPrefSet = getSbdSettings().getPrefSetForNonModule(activitySettingNameKey);
        }
        // This line throws if the lookup returned null. Every later reader of activityPrefSet
        // relies on it being non-null from here on.
        activityPrefSetName = activityPrefSet.getName();

        int orientation = getResources().getConfiguration().orientation;
        helper.setupContentViewAndWindow(contentViewLayoutId, orientation);

        helper.setViewBackground(R.id.content);

        // -1 means no tab was requested, so the helper keeps its default selection.
        int startModule = getIntent().getIntExtra("startModule", -1);

        if (startModule != -1) {
            helper.setSelectedTab(startModule);
        }

        // Runs after setSelectedTab so the bar is built with the requested tab already chosen.
        helper.setupTabBar();
        
        // Must come last: it needs activityPrefSet for the text and the inflated window_title
        // views.
        configureWindowTitle();
    }

    @Override
    public void setContentView(int resId) {
        // Runs on every setContentView call, so the title row is hidden again after each new
        // layout is set.
        super.setContentView(resId);
        // Hide the title row if we need to (this code is duplicated over in the ModuleListActivity)
        if (!BaseApplication.getInstance().getApplicationControlCenter().isTitleBelowHeaderEnabled()) {
            View v = findViewById(R.id.old_title_row);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sub-classes should override this to determine what to do when the back button is pressed.
     * 
     * @return whether or not the back button press was "handled". If not handled, then the default
     *         handler will be called.
     */
    public abstract boolean handleBackButton();

    @Override
    public void onBackPressed() {
        // Returns to the default behaviour only when the subclass declines to handle the press.
        if (!handleBackButton()) {
            super.onBackPressed();
        }
    }

    public static BaseApplication getSbdApp() {
        return SbdActivityHelper.getSbdApp();
    }

    public static SbdSettings getSbdSettings() {
        return SbdActivityHelper.getSbdSettings();
    }

    @Override
    public String getModulePrefSetName() {
        return modulePrefSetName;
    }

    public void setModulePrefSetName(String modulePrefSetName) {
        this.modulePrefSetName = modulePrefSetName;
    }

    @Override
    public EHPropertiesList getModulePrefSet() {
        return modulePrefSet;
    }

    @Override
    public EHPropertiesList getActivityPrefSet() {
        return activityPrefSet;
    }

    /**
     * @return The tab bar at the bottom for moving to other modules
     */
    @Override
    public AndroidBaseappTabBar getTabBar() {
        AndroidBaseappTabBar tabBar = (AndroidBaseappTabBar) this.findViewById(R.id.tab_bar);
        if (tabBar != null) {
            // Raised above overlapping siblings so content drawn later does not cover the bar.
            tabBar.bringToFront();
        }
        return tabBar;
    }

    public SbdActivityHelper getHelper() {
        return helper;
    }

    /**
     * Finishes the activity after 500 ms on the current thread's looper, so the call must come
     * from a thread that has one, such as the UI thread. The activity is held until the delay
     * ends.
     */
    public static void delayedFinish(final Activity activity) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        }, 500);
    }

    public void setBackButton(int backgroundResource, View.OnClickListener listener) {
        ImageView v = (ImageView) findViewById(R.id.navigation_back_button);
        // Does nothing unless both the button view and a listener exist, so a null listener leaves
        // the button hidden.
        if (v != null && listener != null) {
            v.setVisibility(View.VISIBLE);
            v.setImageResource(backgroundResource);
            v.setOnClickListener(listener);

            // A StateListDrawable already supplies its own pressed look; other images get a
            // half-transparent white highlight (alpha 127 of 255).
            if (!(v.getDrawable() instanceof StateListDrawable)) {
                SbdActivityHelper.configureHighlighButton(v, Color.argb(127, 255, 255, 255));
            }
        }
    }

    public void setBackButton(Drawable backgroundDrawable, View.OnClickListener listener) {
        ImageView v = (ImageView) findViewById(R.id.navigation_back_button);
        if (v != null && listener != null) {
            v.setVisibility(View.VISIBLE);
            v.setImageDrawable(backgroundDrawable);
            v.setOnClickListener(listener);

            if (!(v.getDrawable() instanceof StateListDrawable)) {
                SbdActivityHelper.configureHighlighButton(v, Color.argb(127, 255, 255, 255));
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Consumes every back key press. When the subclass does not handle it, the screen closes
        // without an animation instead of with the default transition.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!handleBackButton()) {
                finishWithoutTransition();
            }
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * Calls finish, then removes the transition associated with it.
     */
    public void finishWithoutTransition() {
        finish();
        // Must follow finish so the zero animations replace the exit transition that finish
        // queued.
        MultiversionAndroid.getInstance().activityOverridePendingTransition(this, 0, 0);
    }

    /**
     * Counts a network that is still connecting as online. With no connectivity service or no
     * active network, this returns false.
     */
    public static boolean isOnline(Context context) {
        boolean online = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null) {
                online = ni.isConnectedOrConnecting();
            }
        }
        return online;
    }

    /**
     * @return True if there is a data connection that is online, false otherwise.
     */
    public boolean isOnline() {
        return isOnline(this);
    }

    public void configureWindowTitle() {
        configureWindowTitle(this);
    }

    @Override
    public void setHasTitleBar(boolean hasTitleBar) {
        this.mHasTitleBar = hasTitleBar;
    }

    @Override
    public boolean hasTitleBar() {
        return mHasTitleBar;
    }

    /**
     * This version of the method actually does all the work setting up the window title.
     * It is a static method, allowing the logic of this implementation to be shared with
     * ModuleListActivity.
     * 
     * @param activity
     */
    public static void configureWindowTitle(Activity activity) {
        // If activity is null, don't do anything
        if (activity != null) {
            String title = null;
            
            ActivityModuleHost activityModuleHost = null;
            if (activity instanceof ActivityModuleHost ) {
                activityModuleHost = (ActivityModuleHost) activity;
            }
            
            // Allow the implementing activity to override the title if they want to
            if (activity instanceof ModuleActivity) {
                title = ((ModuleActivity)activity).getWindowTitleText();
            } else if (activity instanceof ModuleListActivity) {
                title = ((ModuleListActivity)activity).getWindowTitleText();
            }
            
            // Both null and "" count as no title, which leads to hiding the bar.
            if (title != null && title.length() != 0) {               
                
                // The text is applied only for ActivityModuleHost activities, because only they
                // can record that a title bar exists.
                if (activityModuleHost != null) {
                    // Grab the view that contains the window_title
                    View v = activity.findViewById(R.id.window_title);
                    if (v != null) {
                        // Get the text view we're going to update
                        TextView titleText = (TextView) v.findViewById(R.id.window_title_text);
                        if (titleText != null) {
                            titleText.setText(title); 
                        }
                        
                        // At this point, the title will be displayed above.  Make sure we report that we have a title bar
                        activityModuleHost.setHasTitleBar(true);
                        
                        ImageView backgroundView = (ImageView) v.findViewById(R.id.window_title_bg_image);
                        if (backgroundView != null) {
                            Drawable backgroundDrawable = getWindowTitleBackgroundDrawable(activity);
                            if (backgroundDrawable != null) {
                                backgroundView.setBackgroundDrawable(backgroundDrawable);
                            }
                        }
                    }
                }
                
            } else {
                // No title text, so hide the window title.
                View v = activity.findViewById(R.id.window_title);
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }
        }
    }
    
    /**
     * Gets the {@link Drawable} that is used as the background of the window title.
     * 
     * @return the background drawable, or {@code null} if none could be built
     */
    public Drawable getWindowTitleBackgroundDrawable() {
        return getWindowTitleBackgroundDrawable(this);
    }
    
    /**
     * Builds the window title background as a gradient from the header color settings.
     * 
     * @param activity
     * @return the gradient, or {@code null} if the activity has no helper
     */
    public static Drawable getWindowTitleBackgroundDrawable(Activity activity) {
        
        GradientDrawable g = null;
        
        if (activity != null) {
            SbdActivityHelper helper = null;
            
            if (activity instanceof ModuleActivity) {
                helper = ((ModuleActivity)activity).getHelper();
            } else if (activity instanceof ModuleListActivity) {
                helper = ((ModuleListActivity)activity).getHelper();
            }
            
            if (helper != null) {
                
                int startColor = helper.getIntFromColorString("header_bg_start_color", -5189048);
                int middleColor = helper.getIntFromColorString("header_bg_middle_color", -7098308);
                int endColor = helper.getIntFromColorString("header_bg_end_color", -5649850);
                
                int[] colors = {startColor, middleColor, endColor};
                
                g = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
            }
        }

        return g;
    }
    
    /**
     * This method gets the text that should be displayed in the title of the activity.
     * 
     * By default this is the "title" setting, falling back to the "channel" setting. It can be
     * overridden to implement other behaviors on a case-by-case or class-by-class basis.
     * 
     * @return the String that should be displayed as the title of the activity.
     */
    public String getWindowTitleText() {
        EHPropertiesList propertiesList = getActivityPrefSet();
        // "title" wins when present; otherwise "channel" is used; otherwise "". Throws if no
        // activity set has been loaded yet.
        return propertiesList.getString("title", propertiesList.getString("channel", ""));
    }

    /**
     * Builds a button in the top right of the activity with the given text and onClickListener.
     * 
     * @param text
     * @param onClickListener
     */
    public void configureWindowTitleButton(String text, View.OnClickListener onClickListener) {
        configureWindowTitleButton(this, text, onClickListener);
    }
    
    /**
     * Builds a button in the top right of the activity with the given text and onClickListener.
     *  
     * @param activity
     * @param text
     * @param onClickListener
     */
    public static void configureWindowTitleButton(Activity activity, String text, View.OnClickListener onClickListener) {
        
        View v = activity.findViewById(R.id.window_title);
        if (v != null) {
            RelativeLayout buttonArea = (RelativeLayout) activity.findViewById(R.id.window_title_button_area);
            Button button = new Button(activity);
            button.setText(text);
            button.setOnClickListener(onClickListener);
            
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            button.setLayoutParams(params);
            buttonArea.addView(button);
        }
    }
    
    /**
     * Add a small custom view to the top right corner of the title bar.
     * 
     * @param view
     */
    public void configureWindowTitleRightView(View view) {
        configureWindowTitleRightView(this, view);
    }
    
    /**
     * Add a small custom view to the top right corner of the title bar.
     * 
     * @param activity
     * @param view
     */
    public static void configureWindowTitleRightView(Activity activity, View view) {
        // Only possible when the activity is an ActivityModuleHost that reports a title bar.
        ActivityModuleHost activityModuleHost = null;
        if (activity instanceof ActivityModuleHost) {
            activityModuleHost = ((ActivityModuleHost)activity);
        } 
        
        if (activityModuleHost != null && activityModuleHost.hasTitleBar()) {
            View titleView = activity.findViewById(R.id.window_title);
            if (titleView != null) {
                RelativeLayout buttonArea = (RelativeLayout) activity.findViewById(R.id.window_title_button_area);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                view.setLayoutParams(params);
                buttonArea.addView(view);
            }
        } else {
            Log.w(LOGTAG, "You must configure the title bar correctly to place a view in the top right");
        }
    }
    
    public String getActivityPrefSetName() {
        return this.activityPrefSetName;
    }
    
    @Override
    public String getAdVariables() {
        // An empty string means no extra ad variables. This assumes onCreate has already loaded
        // activityPrefSet.
        return this.activityPrefSet.getString(SbdSettings.ADMARVEL_VARS, "");
    }
}
