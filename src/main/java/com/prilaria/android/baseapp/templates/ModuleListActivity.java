/*
 * Sets up a list-screen activity for a module and keeps its settings for later lookups. The custom
 * onCreate loads app settings if they are missing, resolves the module and activity preference
 * sets, builds the content view, background and tab bar, and only then configures the window
 * title. Title, title button, right-hand view and background gradient are all built by static
 * methods of ModuleActivity, which cast back to this class to call getWindowTitleText and
 * getHelper. Resume and pause are reported to BaseApplication, and back-key presses go through
 * handleBackButton first.
 */
package com.prilaria.android.baseapp.templates;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.prilaria.android.baseapp.BaseApplication;
import com.prilaria.android.baseapp.helpers.EHPropertiesList;
import com.prilaria.android.baseapp.helpers.MultiversionAndroid;
import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.baseapp.helpers.SbdSettings;
import com.prilaria.android.baseapp.widgets.AndroidBaseappTabBar;
import com.prilaria.android.mcc.R;

public abstract class ModuleListActivity extends L4AdListActivity implements ActivityModuleHost {

    private EHPropertiesList activityPrefSet;
    private String activityPrefSetName; // convenience
    private EHPropertiesList modulePrefSet;
    private String modulePrefSetName;
    private SbdActivityHelper helper;

    private boolean mHasTitleBar = false;

    /**
     * Reads the module name and the startModule extra from the intent it is given, not from
     * getIntent().
     */
    protected void onCreate(Bundle savedInstanceState, Intent intent, int contentViewLayoutId,
            String activitySettingNameKey) {
        // The helper is assigned before super.onCreate runs, so any code reached from that call
        // already sees a non-null helper.
        helper = new SbdActivityHelper(this);
        super.onCreate(savedInstanceState);
        MultiversionAndroid.getInstance().activityOverridePendingTransition(this, 0, 0);

        // Initialize the app if the settings have not been loaded yet
        if (getSbdSettings() == null) {
            BaseApplication.getInstance().initialize();
        }

        // When the module is disabled, modulePrefSetName is never read from the intent and stays
        // null unless setModulePrefSetName was called.
        if (this.isModuleEnabled()) {
            modulePrefSetName = intent.getStringExtra(SbdActivityHelper.INTENT_EXTRA_MODULE_PREF_SET_NAME);
            modulePrefSet = getSbdSettings().getModulePrefSet(modulePrefSetName);
            activityPrefSet = getSbdSettings().getModulePrefSet(modulePrefSetName, activitySettingNameKey);
        } else {
            activityPrefSet = getSbdSettings().getPrefSetForNonModule(activitySettingNameKey);
        }
        // Either branch must yield a non-null set, because getName here and later
        // getWindowTitleText and getAdVariables all dereference activityPrefSet.
        activityPrefSetName = activityPrefSet.getName();

        int orientation = getResources().getConfiguration().orientation;
        helper.setupContentViewAndWindow(contentViewLayoutId, orientation);

        helper.setViewBackground(R.id.content);

        // A value of -1 means no start module: an extra of 2 selects tab 2 before setupTabBar
        // builds the bar, and a missing extra leaves the selection unchanged.
        int startModule = intent.getIntExtra("startModule", -1);

        if (startModule != -1) {
            helper.setSelectedTab(startModule);
        }

        helper.setupTabBar();
        
        // Runs last because the title lookup needs the content view's window_title view and calls
        // getWindowTitleText, which reads activityPrefSet.
        configureWindowTitle();
    }

    @Override
    public void onResume() {
        super.onResume();
        BaseApplication.getInstance().activityResumed();
    }

    @Override
    public void onPause() {
        super.onPause();
        BaseApplication.getInstance().activityPaused();
    }

    @Override
    public void setContentView(int resId) {
        super.setContentView(resId);
        // Hide the title row if we need to (this code is duplicated over in the ModuleActivity)
        if (!BaseApplication.getInstance().getApplicationControlCenter().isTitleBelowHeaderEnabled()) {
            View v = findViewById(R.id.old_title_row);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
    }

    public abstract boolean handleBackButton();

    @Override
    public void onBackPressed() {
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
            tabBar.bringToFront();
        }
        return tabBar;
    }

    public SbdActivityHelper getHelper() {
        return helper;
    }

    /**
     * The back key is always reported as handled; if the subclass does not handle it, the activity
     * finishes with no animation, and any other key goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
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
        // The transition is overridden after finish so that finishing runs with no animation,
        // since both resource ids are 0.
        finish();
        MultiversionAndroid.getInstance().activityOverridePendingTransition(this, 0, 0);
    }

    /**
     * ModuleActivity.configureWindowTitle sets this to true once the title text is non-empty and
     * the window_title view exists; configureWindowTitleRightView checks it, so a right view must
     * be added after the title has been configured.
     */
    @Override
    public void setHasTitleBar(boolean hasTitleBar) {
        this.mHasTitleBar = hasTitleBar;
    }

    @Override
    public boolean hasTitleBar() {
        return mHasTitleBar;
    }

    public void configureWindowTitle() {
        ModuleActivity.configureWindowTitle(this);
    }

    public void configureWindowTitleButton(String text, View.OnClickListener onClickListener) {
        ModuleActivity.configureWindowTitleButton(this, text, onClickListener);
    }

    public void configureWindowTitleRightView(View view) {
        ModuleActivity.configureWindowTitleRightView(this, view);
    }
    
    /**
     * Gets the title text the same way as the {@link ModuleActivity} method of the same name:
     * the "title" setting, falling back to the "channel" setting.
     * 
     * @return the String that should be displayed as the title of the activity.
     */
    public String getWindowTitleText() {
        // Falls back from title to channel to empty: with no title and a channel of "News" it
        // returns "News", and an empty result makes configureWindowTitle hide the title view.
        EHPropertiesList propertiesList = getActivityPrefSet();
        return propertiesList.getString("title", propertiesList.getString("channel", ""));
    }
    
    /**
     * Returns a bottom-to-top gradient of the three header colors, or null while the helper is
     * still unset.
     */
    public Drawable getWindowTitleBackgroundDrawable() {
        return ModuleActivity.getWindowTitleBackgroundDrawable(this);
    }
    
    public String getActivityPrefSetName() {
        return this.activityPrefSetName;
    }
    
    /**
     * Returns an empty string when the activity settings have no value for this key.
     */
    @Override
    public String getAdVariables() {
        return this.activityPrefSet.getString(SbdSettings.ADMARVEL_VARS, "");
    }
}
