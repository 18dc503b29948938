package com.prilaria.android.mcc.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.prilaria.android.baseapp.BaseApplication;
import com.prilaria.android.baseapp.helpers.EHPropertiesList;
import com.prilaria.android.baseapp.registration.User;
import com.prilaria.android.baseapp.templates.ActivityModuleHost;
import com.prilaria.android.baseapp.templates.ApplicationControlCenter;
import com.prilaria.android.mcc.database.MCCDBUserRequest;
import com.prilaria.android.mcc.database.dbAdapter;
import com.prilaria.android.mcc.sync.MCCDBUserSyncWrapper;
import com.prilaria.android.mcc.ui.MCCLoginActivity;
import com.prilaria.android.mcc.ui.MCCWizardWelcomeActivity;

/**
 * The MCC specialization of the application control center: it holds the current MCC user and
 * sends login and registration to MCC screens.
 */
public class MCCApplicationControlCenter extends ApplicationControlCenter {

	private static final String LOGTAG = "EDH::BaseApplication::MCC::ApplicationControlCenter";
	private static final String PREFERENCES = "MCCPreferences";
	private static final String PRIVATE_KEY = "YOUR_PRIVATE_KEY";
	
	private MCCUser mUser = null;
	private Context mContext = null;
	
	@Override
	public void initialize(Context context) {
		super.initialize(context);
		mContext = context;
	}
	/*
	 * Call any 'init' method for modules that are needed in a Background service
	 * i.e. Sync etc
	 */
	@Override
	public void initializeBackgroundTasks(Context context){
		Log.d(LOGTAG, "::initializeBackgroundTasks(START)");
		// Opening the adapter here only warms the database; the result is logged and nothing else
		// is kept.
		dbAdapter myDB = dbAdapter.getDBAdapter(context);
		Log.d(LOGTAG, "::initializeBackgroundTasks() -- Database is "+((null == myDB) ? "NOT " : "")+"open");

		Log.d(LOGTAG, "::initializeBackgroundTasks(DONE)");
	}

	@Override
	public boolean isUserEnabled() {
		//Override the super method, there is always a user for MCC
		return true;
	}


	@Override
	public User getUser() {
		//We override the base call so we will make sure the user is MCC user
		if (mUser == null) {
			// The user is loaded lazily from the stored email the first time it is asked for. A
			// failed lookup is logged, and null is returned until a later call succeeds.
			String emailAddress = getEmailAddress();
			if ((emailAddress != null) && (emailAddress.length() > 0)) {
				try {
					dbAdapter myDBAdapter = dbAdapter.getDBAdapter(mContext);
					setUser(MCCDBUserRequest.getUserByEmail(myDBAdapter, emailAddress));
				} catch (Exception ex) {
					Log.e(LOGTAG, "Failed to get current user", ex);
				}
			}
		}
		return mUser;
	}

	@Override
	public void setUser(User user) {
		//We override the base call so we will make sure the user is MCC user
		mUser = (MCCUser)user;
		// The stored email follows the current user, so a null user clears it.
		setEmailAddress((mUser != null) ? mUser.getEmail() : null);
		EHPropertiesList applicationPrefSet = this.getSettings().getApplicationPrefSet();
		
		// Logged-in state and the forum id are set only for a registered MCC user. In every other
		// case, including null, they are reset: an empty id in the preferences and "0" in the
		// shared settings.
		if (user != null && user instanceof MCCUser && BaseApplication.getInstance().isUserRegistered()) {
			MCCUser mccUser  = (MCCUser)user; 
			BaseApplication.getInstance().getSbdSettings().setUserLoggedIn();
			BaseApplication.getInstance().getSbdSettings().setForumUserLoginId(Integer.toString(mccUser.getsUserId()));
			applicationPrefSet.putBoolean("isUserLogedIn", true);
			applicationPrefSet.putString("forumLoginId", Integer.toString(mccUser.getsUserId()));
		}
		else
		{
			applicationPrefSet.putBoolean("isUserLogedIn", false);
			applicationPrefSet.putString("forumLoginId", "");
			BaseApplication.getInstance().getSbdSettings().setUserNotLoggedIn();
			BaseApplication.getInstance().getSbdSettings().setForumUserLoginId("0");
		}	
			
	}	
	@Override
	public User getNewUser(String emailAddress) {
		MCCUser user = new MCCUser(emailAddress);
		// A new user becomes the current user at once, which also updates the logged-in flags.
		setUser(user);
		return user;
	}
	
	@Override
	public boolean isRegistrationEnabled() {
		//Override the super method, we always want to register
		return true;
	}

	@Override
	public Class<?> getRegistrationActivityClass() {
		//Override the super method, register with MCCWizardWelcomeActivity
		return MCCWizardWelcomeActivity.class;
	}
	
	@Override
	public Class<?> getLoginActivityClass() {
		//Override the super method, login with MCCLoginActivity
		return MCCLoginActivity.class;
	}
	
	@Override
	public void launchLogin(Activity activity, ActivityModuleHost moduleHost, String loginMessage, int requestCode, int subModuleIndex) {
		//Override the super method, for MCC we always want to go to MCCLoginActivity
		Intent loginIntent = new Intent(activity, MCCLoginActivity.class);
		// A request code of -1 means no result is wanted. The extra tells the login screen which
		// way it was started.
		if (requestCode != -1) {
			loginIntent.putExtra("ActivityForResult", true);
			activity.startActivityForResult(loginIntent, requestCode);
		} else {
			loginIntent.putExtra("ActivityForResult", false);
			activity.startActivity(loginIntent);
		}
	}
	
	@Override
	public String getPrivateKey() {
		return PRIVATE_KEY;
	}

	@Override
	public boolean isTitleBelowHeaderEnabled() {
		//MCC Base Activity does not display a title below the header
		return false;
	}

	private SharedPreferences getSharedPreferences()
	{	
		return BaseApplication.getInstance().getBaseContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		
	}	
	
	public static MCCUser getMCCUser() {
		return (MCCUser) BaseApplication.getInstance().getCurrentUser();
	}
	public boolean getUserSyncStatus(MCCUser mccUser)
	{
		boolean userSyncStatus = false;
		
		if (mccUser == null)
		{
			Log.d(LOGTAG, "getUserSyncStatus() -- ASSERT! No user specified");
		}
		else
		{
			SharedPreferences sharedPreferences = getSharedPreferences();
			// The key is "USER" followed by the local user id, for example "USER12". An unknown
			// user reads false.
			String userKey = "USER" + Integer.toString(mccUser.getmUserId());
			userSyncStatus = sharedPreferences.getBoolean(userKey, false);
		}
		
		return userSyncStatus;
	}
	
	public void setUserSyncStatus(MCCUser mccUser, boolean userSyncStatus)
	{
		if (mccUser == null)
		{
			Log.d(LOGTAG, "setUserSyncStatus() -- ASSERT! No user specified");
		}
		else
		{
			String userKey = "USER" + Integer.toString(mccUser.getmUserId());
			SharedPreferences.Editor prefEditor = getSharedPreferences().edit();
			prefEditor.putBoolean(userKey, userSyncStatus);
			// commit() writes synchronously, so the flag is stored before this returns.
			prefEditor.commit();
		}
	}
	
    @Override
    public void applicationReturnedFromBackground() {
    	if (BaseApplication.getInstance().isUserRegistered()) {
    		MCCUser mccUser = (MCCUser)BaseApplication.getInstance().getCurrentUser(); 
    		// Only registered users are synced; the cast assumes the current user is an MCCUser.
    		MCCDBUserSyncWrapper.sendUserSync(mccUser);		// Send a sync of user weights when returning to foreground.
    	}
    }
    
}
