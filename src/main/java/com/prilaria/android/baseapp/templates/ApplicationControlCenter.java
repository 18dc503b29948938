package com.prilaria.android.baseapp.templates;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.prilaria.android.baseapp.BaseApplication;
import com.prilaria.android.baseapp.ForumLoginActivity;
import com.prilaria.android.baseapp.helpers.EHPropertiesList;
import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.baseapp.helpers.SbdSettings;
import com.prilaria.android.baseapp.login.LoginActivity;
import com.prilaria.android.baseapp.registration.RegistrationActivity;
import com.prilaria.android.baseapp.registration.User;

/**
 * Base for the application's control center: subclasses supply the user, the private key and the
 * enabled check, while this class keeps the registered email address in private shared
 * preferences.
 */
public abstract class ApplicationControlCenter
{

    private static final String PREFERENCES_KEY = "ApplicationControlCenter";

    private static final String KEY_EMAIL_ADDRESS = "EmailAddress";

    private Context mContext = null; // Application context

    private String mEmailAddress = null; // Email used when this data has been cached

    private boolean mRegistrationEnabled = false;

    public ApplicationControlCenter()
    {
    }

    /**
     * The one-time init method. Save the application context
     * here.
     * @param context
     */
    public void initialize(Context context)
    {
        // initialize must run before setEmailAddress, which reads preferences through this
        // context.
        mContext = context;

        SharedPreferences sharedPreferences = mContext.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        // A null result means no email has been saved yet, so getEmailAddress returns null until
        // one is set.
        mEmailAddress = sharedPreferences.getString(KEY_EMAIL_ADDRESS, null);
    }

    /**
     * Sets up any recurring background tasks.
     * Does nothing by default.
     */
    public void initializeBackgroundTasks(Context aContext)
    {
        // Nothing to do
    }

    /**
     * Subclasses must override this to indicate if the user is enabled;
     * use {@link #setEmailAddress(String)} to save the email address
     * of the registered user.  Return false if the user is either
     * not registered, or not confirmed, or unregistered 
     * @return
     */
    public abstract boolean isUserEnabled();

    /**
     * 
     * indicates if the title is shown below the header.
     * @return
     */
    public boolean isTitleBelowHeaderEnabled()
    {
        return true;
    }

    /**
     * Subclasses must override this to handle the case
     * where the application has been returned from a 
     * background state
     */
    public abstract void applicationReturnedFromBackground();

    /**
     * @return the user
     */
    public abstract User getUser();

    /**
     * @param user the user to set
     */
    public abstract void setUser(User user);

    /**
     * Callback method that app users 
     * can provide in order to return a {@link User} object
     * for authentication.
     * @return
     */
    public abstract User getNewUser(String emailAddress);

    /**
     * Returns the application settings, running the application's initialize once if they are not
     * loaded yet, so callers get the value found after that retry.
     */
    public SbdSettings getSettings()
    {
        SbdSettings sbdSettings = BaseApplication.getInstance().getSbdSettings();
        if (sbdSettings == null)
        {
            BaseApplication.getInstance().initialize();
            sbdSettings = BaseApplication.getInstance().getSbdSettings();
        }
        return sbdSettings;
    }

    /**
     * Subclass should override this to supply the private key
     * @return
     */
    public abstract String getPrivateKey();

    /**
     * Clears the login flag and forum login id in the application preference set, marks the
     * settings as logged out, and drops the user; the saved email address is kept.
     */
    public void logoutUser()
    {
        EHPropertiesList applicationPrefSet = getSettings().getApplicationPrefSet();
        // The two puts are only written when commitEditing runs, so both change together.
        applicationPrefSet.beginEditing();
        applicationPrefSet.putBoolean(SbdSettings.FORUM_LOGGED_IN, false);
        applicationPrefSet.putString(SbdSettings.FORUM_LOGIN_ID, "");
        applicationPrefSet.commitEditing();
        BaseApplication.getInstance().getSbdSettings().setUserNotLoggedIn();

        setUser(null);
    }

    public String getEmailAddress()
    {
        return mEmailAddress;
    }

    /**
     * Stores the address in memory and in shared preferences; commit writes synchronously, and
     * passing null removes the saved key.
     */
    public void setEmailAddress(String emailAddress)
    {
        mEmailAddress = emailAddress;

        SharedPreferences sharedPreferences = mContext.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(KEY_EMAIL_ADDRESS, mEmailAddress).commit();
    }

    /**
     * Override this with your determination of whether registration is available or simply not needed
     * @return
     */
    public boolean isRegistrationEnabled()
    {
        return mRegistrationEnabled;
    }

    /**
     * Override this if registration is enabled and you have a different registration activity
     * @return
     */
    public Class<?> getRegistrationActivityClass()
    {
        return RegistrationActivity.class;
    }

    /**
     * Override this if registration is enabled and you have a different login activity
     * @return
     */
    public Class<?> getLoginActivityClass()
    {
        return LoginActivity.class;
    }

    /**
     * Unlike logoutUser, this clears the saved email address and leaves the login flags in the
     * preference set unchanged.
     */
    public void signoutUser()
    {
        // null out the email address
        setEmailAddress(null);

        setUser(null);
    }

    public void launchLogin(Activity initiatingActivity, ActivityModuleHost activityModuleHost)
    {
        launchLogin(initiatingActivity, activityModuleHost, null);
    }

    /**
     * A null or empty message adds no LoginMessage extra, and -1 as the request id starts login
     * without expecting a result.
     */
    public void launchLogin(Activity initiatingActivity, ActivityModuleHost activityModuleHost, String loginMessage)
    {
        launchLogin(initiatingActivity, activityModuleHost, loginMessage, -1);
    }

    public void launchLogin(Activity initiatingActivity, ActivityModuleHost activityModuleHost, String loginMessage,
            int requestId)
    {
        launchLogin(initiatingActivity, activityModuleHost, loginMessage, requestId, -1);
    }

    /**
     * -1 is the "not given" value for both requestId and itemIndex; any other value is
     * passed on, so 0 is a real request id and a real index.
     */
    public void launchLogin(Activity initiatingActivity, ActivityModuleHost activityModuleHost, String loginMessage,
            int requestId, int itemIndex)
    {
        Intent intent = new Intent(initiatingActivity, ForumLoginActivity.class);
        intent.putExtra(SbdActivityHelper.INTENT_EXTRA_MODULE_PREF_SET_NAME, activityModuleHost.getModulePrefSetName());
        if (loginMessage != null && loginMessage.length() > 0)
        {
            intent.putExtra("LoginMessage", loginMessage);
        }
        if (itemIndex != -1)
        {
            intent.putExtra(SbdActivityHelper.INTENT_EXTRA_ITEM_INDEX, itemIndex);
        }

        if (requestId != -1)
        {
            // Only with a request id will the caller's onActivityResult receive the login result.
            initiatingActivity.startActivityForResult(intent, requestId);
        }
        else
        {
            initiatingActivity.startActivity(intent);
        }
    }

}
