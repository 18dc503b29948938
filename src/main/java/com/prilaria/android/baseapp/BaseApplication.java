/*
 * Application singleton that owns the shared database, the settings, the analytics trackers and a
 * control center object built by reflection. onCreate runs first and stores the static instance.
 * initialize() must then be called before getSbdSettings(), because settings are only created
 * there; it also starts optional analytics, background tasks and any pending newsletter post.
 * Static fields track the current tab activity, so switching tabs finishes the previous one.
 * Activity pause and resume calls drive a delayed timer that detects when the app has stayed in
 * the background, and the control center is told when the app returns.
 */
package com.prilaria.android.baseapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;

import com.comscore.analytics.Census;
import com.prilaria.android.baseapp.helpers.ActivityTrackerHelper;
import com.prilaria.android.baseapp.helpers.AdMobAnalyticsTask;
import com.prilaria.android.baseapp.helpers.EHPropertiesList;
import com.prilaria.android.baseapp.helpers.NewsletterSignupTask;
import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.baseapp.helpers.SbdDatabase;
import com.prilaria.android.baseapp.helpers.SbdSettings;
import com.prilaria.android.baseapp.registration.User;
import com.prilaria.android.baseapp.templates.ActivityModuleHost;
import com.prilaria.android.baseapp.templates.ApplicationControlCenter;
import com.prilaria.android.mcc.R;
import com.flurry.android.FlurryAgent;
import com.omniture.AppMeasurement;

import java.util.List;

public class BaseApplication extends Application implements NewsletterSignupTask.Listener {
	public static final String LOGTAG = "EDH::BaseApplication";

	private static final boolean APPMEASUREMENT_LOGGING = false;
	/**
	 * Used by setCurrentActivity and setCurrentSubActivity to remember the open tab's pref set
	 * name and its activities.
	 */
	protected static String currentTabPname = null;
	protected static Activity currentTabActivity = null;
	protected static Activity currentTabSubActivity = null;

	public static final BaseApplicationEnvironment APPLICATION_ENVIRONMENT = BaseApplicationEnvironment.Release;

	private static BaseApplication instance = null;
	/**
	 * Stays null when no class name is configured or when reflection fails in onCreate.
	 */
	private ApplicationControlCenter mApplicationControlCenter = null;

	private SbdDatabase sbdDatabase;
	private SbdSettings sbdSettings;

	public static final String OMNITURE_SERVER = "tracking-server.example";

	private AppMeasurement appMeasInstance;
	
	private float mDensity = 1.0f;
	
	private int mListHighlightColor = Color.WHITE;

	public static boolean topicsSelected = true;

	private int horizontalScrollX;

	public static final String ADMOB_ANALYTICS_ID = "YOUR_ADMOB_ANALYTICS_ID";
	public static final String ADMOB_ANALYTICS_APP_LAUNCH = "applaunch";

	/**
	 * Pref set name of the module whose Type is About; it is found in initialize() or set
	 * directly.
	 */
	private String aboutModulePName;

	@Override
	public void onCreate() {
		super.onCreate();

		// We can only have one instance.
		if (instance == null) {
			instance = this;

			sbdDatabase = new SbdDatabase(this);

			DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
			mDensity = metrics.density;
			
			// report ad mob analytics data (app launch)
			AdMobAnalyticsTask analyticsTask;
			analyticsTask = new AdMobAnalyticsTask(null, this);
			analyticsTask.execute(ADMOB_ANALYTICS_APP_LAUNCH);
			
			// The named class must implement ApplicationControlCenter and have a public no-arg
			// constructor. Any exception, including one from a failing initialize(), is caught and
			// leaves the control center null.
			String appControlCenterClass = instance.getString(R.string.application_control_center_class);
			if (appControlCenterClass != null && appControlCenterClass.length() > 0) {
				try {
					mApplicationControlCenter = (ApplicationControlCenter) Class.forName(appControlCenterClass).newInstance();
					mApplicationControlCenter.initialize(instance);
				} catch (Exception e) {
					mApplicationControlCenter = null;
					Log.e(LOGTAG, "Failed to instantiate Application Control Center. Check the key \"application_control_center_class\" in res/values/strings", e);
				}
			} else {
				Log.w(LOGTAG, "No Application Control Center. Check the key \"application_control_center_class\" in res/values/strings");
			}
		}
	}

	public void initialize() {
		// Settings are built only once; later calls reuse them.
		if (sbdSettings == null) {
			initializeSettings();
		}

		horizontalScrollX = 0;

		// Modules are scanned in the order the settings return them, and the last one whose Type
		// is "About" (case-insensitive) wins. A missing Type reads as "" and never matches.
		for (String modulePname: getSbdSettings().getModulePrefSetNames()) {
			if (this.getSharedPreferences(modulePname, Context.MODE_PRIVATE).getString("Type", "").equalsIgnoreCase("About")) {
				aboutModulePName = modulePname;
			}
		}
		
		SharedPreferences appSettings = getSharedPreferences("Application", Context.MODE_PRIVATE);
		
		// Flurry and comScore start only when their flags in the "Application" preferences are
		// true.
		if (appSettings.getBoolean("use_flurry", false)) {
			FlurryAgent.setCaptureUncaughtExceptions(true);
			FlurryAgent.onStartSession(this, appSettings.getString("flurry_api_key", ""));
		}
		
		if (appSettings.getBoolean("use_comscore", false)) {
			Census.getInstance().notifyStart(this, appSettings.getString("comscore_id", ""), appSettings.getString("comscore_secret", ""));
		}

		// Check for newsletter issue
		checkNeedsNewsLetterPost();
		
		// Requires the control center created in onCreate to be present.
		getApplicationControlCenter().initializeBackgroundTasks(this);
		
		int resetActivityCount = 0;
		String resetActivityCountStr = getString(com.prilaria.android.mcc.R.string.admarvel_interstitial_on_activity_count);
		if (resetActivityCountStr != null) {
			// The resource text is parsed as a decimal int, so "3" gives 3; a non-numeric value
			// throws NumberFormatException.
			resetActivityCount = Integer.parseInt(resetActivityCountStr);
		}
		ActivityTrackerHelper.setResetOnActivityCount(resetActivityCount);
	}

	public User getCurrentUser() {
		return getApplicationControlCenter().getUser();
	}

	public void signoutCurrentUser() {
		getApplicationControlCenter().signoutUser();
	}

	private void initializeSettings() {
		assert sbdSettings == null;
		sbdSettings = new SbdSettings(this);
		sbdSettings.initialize();
	}

	public SbdDatabase getSbdDatabase() {
		return sbdDatabase;
	}

	public SbdSettings getSbdSettings() {
		assert sbdSettings != null;
		return sbdSettings;
	}

	/**
	 * If a tab activity is recorded and a different pname arrives, the old tab activity and its
	 * recorded sub-activity are finished before the new one is stored. The same pname only
	 * replaces the reference. For example, tab "A" followed by tab "B" finishes A's activity.
	 */
	public static void setCurrentActivity(Activity activity, String pname) {
		if (currentTabPname != null && currentTabActivity != null) {
			if (!(currentTabPname.compareTo(pname) == 0)) {
				currentTabActivity.finish();
				if (currentTabSubActivity != null) {
					currentTabSubActivity.finish();
				}
			}
		}

		currentTabPname = pname;
		currentTabActivity = activity;
	}

	public static void setCurrentSubActivity(Activity activity) {
		currentTabSubActivity = activity;
	}

	@Override
	public void onTerminate() {
		// Drops the settings, so a later initialize() would build them again.
		sbdSettings = null;
		super.onTerminate();
	}

	public static BaseApplication getInstance() {
		return instance;
	}

	public int getHorizontalScrollX() {
		return horizontalScrollX;
	}

	public void setHorizontalScrollX(int horizontalScrollX) {
		this.horizontalScrollX = horizontalScrollX;
	}

	/**
	 * Until this runs, logPage does nothing. The account comes from the application pref set key
	 * "omniture_account".
	 */
	public void initOmniture() {
		try {
			appMeasInstance = new AppMeasurement(this);
			appMeasInstance.account = getSbdSettings().getApplicationPrefSet().getString("omniture_account", "");
			Log.d(LOGTAG, appMeasInstance.account);
			appMeasInstance.debugTracking = APPMEASUREMENT_LOGGING;
			appMeasInstance.trackingServer = OMNITURE_SERVER;
		} catch (Exception e) {
			Log.e(LOGTAG, "ERROR: OMNITURE FAILED TO INITIALIZE");
		}
	}

	public void logPage(String pageName, String channel) {
		if (appMeasInstance != null) {
			// A null channel or page name leaves the previous value on the shared tracker. For
			// example, logPage("Home", null) after logPage("About", "Info") still reports channel
			// "Info".
			if (channel != null) {
				appMeasInstance.channel = channel;
			}

			if (pageName != null) {
				appMeasInstance.pageName = pageName;
			}

			// Log an event
			appMeasInstance.track();
			Log.d(LOGTAG, "Omniture page log for page=" + pageName + " and channel=" + channel);
		}
	}

	public void logPageForKeys(ActivityModuleHost host, String pageNameKey, String channelKey) {
		// Reads the page name and channel from the host's activity settings under the given keys,
		// defaulting to empty strings. If the host has no settings, nothing is logged.
		EHPropertiesList plist = host.getActivityPrefSet();
		if (plist != null) {
			String pageName = plist.getString(pageNameKey, "");
			String channel = plist.getString(channelKey, "");
			logPage(pageName, channel);
		} else {
			Log.w(LOGTAG, "No plist found to match activity for omniture logging.");
		}
	}

	public void setAboutModulePname(String pname) {
		aboutModulePName = pname;
	}

	public String getAboutModulePname() {
		return aboutModulePName;
	}

	public static Drawable getDrawableFromResourceName(String resourceName, Context context) {
		Drawable result = null;
		
		// Tries a bundled PNG asset first, adding ".png" when the name lacks it (checked
		// case-insensitively), so "icon" looks for "icon.png". If no bitmap is found, it falls
		// back to a drawable resource. A null name, or a resource id of 0, gives null.
		if (resourceName != null) {
			String assetResourceName = resourceName;
			boolean withExtension = true;
			if (!assetResourceName.toLowerCase().endsWith(".png")) {
				assetResourceName = String.format("%s.png", assetResourceName);
				withExtension = false;
			}
			Bitmap b = SbdActivityHelper.getAssetContentBitmap(context, assetResourceName);
			if (b != null) {
				result = new BitmapDrawable(BaseApplication.getInstance().getApplicationContext().getResources(), b);
			} else {
				if (withExtension) {
					// Cuts off the four-character extension so the resource lookup gets the bare
					// name.
					resourceName = resourceName.substring(0, resourceName.length() - 4);
				}
				int resId = getResourceFromDrawableName(resourceName, context);
				if (resId != 0) {
					result = context.getResources().getDrawable(resId);
				}
			}
		}
		
		return result;
	}

	public static boolean setButtonBackgroundDrawable(Context context, Button button, String resourceName, boolean resizeToDrawable) {
		boolean result = false;

		Drawable drawable = getDrawableFromResourceName(resourceName, context);

		if (drawable != null) {
			button.setBackgroundDrawable(drawable);
			
			// Sizes the button to the drawable's intrinsic pixel size, creating layout params if
			// the button has none.
			if (resizeToDrawable) {
				ViewGroup.LayoutParams params = button.getLayoutParams();
				if (params == null) {
					params = new ViewGroup.LayoutParams(0, 0);
				}
				params.width = drawable.getIntrinsicWidth();
				params.height = drawable.getIntrinsicHeight();
				button.setLayoutParams(params);
			}
			
			result = true;
		}

		return result;
	}
	
	public static float getDensity() {
		return getInstance().mDensity;
	}
	
	/**
	 * A null name maps to the platform ic_delete drawable id. Otherwise everything from the first
	 * dot on is dropped, so "logo.big.png" becomes "logo". The id then comes from getIdentifier,
	 * which returns 0 when no such drawable exists.
	 */
	public static int getResourceFromDrawableName(String resourceName, Context context) {
		int resId = 0;
		if (resourceName == null) {
			Log.e(LOGTAG, "getResourceFromDrawableName() ASSERT! Resource not found!");
			resId = android.R.drawable.ic_delete;
		} else {
			String resId_name = resourceName;
			String[] parts = resourceName.split("\\.");
			if (parts.length > 0) {
				resId_name = parts[0];
			}
			resId = context.getResources().getIdentifier(resId_name, "drawable", context.getPackageName());
		}

		return resId;
	}

	@Override
	public void setResponse(NewsletterSignupTask.Response response) {
		// A response counts as success only when it has no error flag and its raw text contains
		// ">0</string>". On success the pending-post flag is cleared and the ignore flag is set,
		// under a lock on the application pref set.
		if (response != null && !response.error && response.rawResponse.contains(">0</string>")) {
			synchronized (getInstance().getSbdSettings().getApplicationPrefSet()) {
				Log.i(LOGTAG, "SENT NEWSLETTER");
				EHPropertiesList plist = getInstance().getSbdSettings().getApplicationPrefSet();
				plist.beginEditing();
				plist.putBoolean("newsletter_needs_post", false);
				plist.putBoolean("NEWSLETTER_SIGNUP_IGNORE", true);
				plist.commitEditing();
			}
		} else {
			// Try again in a minute
			try {
				// Any other response schedules a recheck on a new thread after 60 s, so posting
				// repeats each minute until a success clears the flag.
				Thread tryNewsletterPostThread = new Thread() {
					public void run() {
						try {
							Thread.sleep(60000);
							synchronized (getInstance().getSbdSettings().getApplicationPrefSet()) {
								checkNeedsNewsLetterPost();
							}
						} catch (Exception e) {
							// ignore
						}
					}
				};

				tryNewsletterPostThread.start();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * Does nothing unless "newsletter_needs_post" is true. With airplane mode off, it sends the
	 * stored submit string through NewsletterSignupTask, whose result comes back to setResponse.
	 * With airplane mode on, it retries on a new thread after 60 s.
	 */
	public void checkNeedsNewsLetterPost() {
		EHPropertiesList plist = getSbdSettings().getApplicationPrefSet();
		boolean needsNewsletterPost = plist.getBoolean("newsletter_needs_post", false);
		if (needsNewsletterPost) {
			Log.i(LOGTAG, "NEWSLETTER -- ATTEMPTING TO SIGNUP");
			if (Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 0) {
				Log.d(LOGTAG, "NEWSLETTER -- AIRPLANE MODE IS NOT ON");
				String submitString = plist.getString("newsletter_submit_string", "");
				NewsletterSignupTask signupTask = new NewsletterSignupTask(this);

				signupTask.execute(submitString);

			} else {
				Log.d(LOGTAG, "NEWSLETTER -- AIRPLANE MODE IS ON. WAIT AND RETRY.");
				// Try again in a minute
				Thread tryNewsletterPostThread = new Thread() {
					public void run() {
						try {
							Thread.sleep(60000);
							// The recheck holds the application pref set's lock, the same lock
							// setResponse uses while clearing the flag.
							synchronized (getInstance().getSbdSettings().getApplicationPrefSet()) {
								checkNeedsNewsLetterPost();
							}
						} catch (Exception e) {
							// ignore
						}
					}
				};

				tryNewsletterPostThread.start();
			}
		}
	}
	
	public ApplicationControlCenter getApplicationControlCenter() {
		return mApplicationControlCenter;
	}
	
	/**
	 * True only when there is a current user with a non-empty email.
	 */
	public boolean isUserRegistered() {
		boolean result = false;
		
		User user = getCurrentUser();
		if (user != null && user.getEmail() != null && user.getEmail().length() > 0) {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Delay after a pause before the app is treated as being in the background.
	 */
	private static final int ACTIVITY_BACKGROUND_TIMEOUT = 5000; // In Msec
	
	/**
	 * Created at construction, so it posts to the looper of the thread that builds the
	 * application.
	 */
	private Handler mActivityResumeHandler = new Handler();
	
	private boolean mApplicationInBackground = false;
	
	private Runnable mActivityInBackgroundRunnable = new Runnable() {
		@Override
		public void run() {
			Log.v(LOGTAG, "Application in background");

			mApplicationInBackground = true;
		}
	};

	/**
	 * White is the unset value: the first call replaces it with opaque RGB 122,175,255 and keeps
	 * that value.
	 */
	public int getListHighlightColor() {
		if (mListHighlightColor == Color.WHITE) {
			mListHighlightColor = Color.argb(255, 122, 175, 255);
		}

		return mListHighlightColor;
	}
	
	/**
	 * If no activity resumes within 5 s, the runnable marks the app as being in the background.
	 */
	public void activityPaused() {
		mActivityResumeHandler.postDelayed(mActivityInBackgroundRunnable, ACTIVITY_BACKGROUND_TIMEOUT);
	}
	
	/**
	 * Cancels the pending timer; if the timer already fired, the control center is told and the
	 * flag is reset. For example, a pause followed by a resume after 2 s notifies nothing, while a
	 * resume after 8 s notifies once.
	 */
	public void activityResumed() {
		mActivityResumeHandler.removeCallbacks(mActivityInBackgroundRunnable);
		
		if (mApplicationInBackground) {
		
			applicationReturnedFromBackground();
			
			mApplicationInBackground = false;
		}
	}
	
	public void applicationReturnedFromBackground() {
		Log.v(LOGTAG, "Application returned from background");
		getApplicationControlCenter().applicationReturnedFromBackground();
	}
}
