/*
 * Drives a banner or interstitial ad and a fallback footer image for one activity. That activity
 * must implement L4AdActivityBaseInterface, and its R.id.ad view is cast to AdMarvelView. The
 * activity forwards its lifecycle: onStart initializes the AdMarvel SDK, onResume sets up the
 * banner view and calls refreshAd, onPause pauses the SDK and onStop uninitializes it. refreshAd
 * sends a tracking request, then either shows an interstitial when a count kept by
 * ActivityTrackerHelper reaches its threshold, or requests a banner. Banner callbacks toggle
 * adIsVisible and swap the footer, while interstitial callbacks display the ad and finish its
 * activity on close.
 */
package com.prilaria.android.baseapp.templates;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInitializeListener;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelVideoActivity;
import com.admarvel.android.ads.AdMarvelView;
import com.prilaria.android.baseapp.BaseApplication;
import com.prilaria.android.baseapp.helpers.ActivityTrackerHelper;
import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.baseapp.helpers.SbdSettings;
import com.prilaria.android.baseapp.helpers.SimpleHttpGetAsyncTask;
import com.prilaria.android.baseapp.helpers.SimpleHttpGetAsyncTaskRequest;
import com.prilaria.android.mcc.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class L4AdHelpers implements AdMarvelView.AdMarvelViewListener,
		AdMarvelInterstitialAds.AdMarvelInterstitialAdListener 
 {

	private static final String LOGTAG = "EDH::BaseApplication::L4AdHelpers";
	
	/**
	 * Set to true by AdMarvelInitializedHandler once the SDK reports MEDIALETS initialized.
	 * onStart passes the MEDIALETS id only while this is false, and onStop only while it is true.
	 */
	protected boolean medialetsInitialized = false;

	/**
	 * Branded fallback image, looked up on resume; shown when no banner arrives and hidden when
	 * one does.
	 */
	private ImageView footer;
	private AdMarvelInterstitialAds adMarvelInterstitialAds = null;
	private AdMarvelActivity adMarvelInterstitialActivity = null;
	private boolean adIsVisible = false;
	
	/**
	 * Cast to L4AdActivityBaseInterface for showAds and getAdVariables, so it must implement that
	 * interface for the casts to succeed.
	 */
	private Activity activity;

	/**
	 * Receives the SDK's initialization callbacks requested in handleActivityOnStart.
	 */
	private AdMarvelInitializedHandler handler;

	public L4AdHelpers(Activity activity) {
		Log.d(LOGTAG, "Ads: About to start AdManager from AdActivity");

		this.activity = activity;
		handler = new AdMarvelInitializedHandler();
	}
	/**
	 * Builds the targeting map from the activity's getAdVariables text, falling back to the
	 * ADMARVEL_VARS setting when that text is empty.
	 */
	private Map<String, String> getAdTargetParams() {
    	// Create map that would contain the target parameters to be passed in
    	Map<String, String> targetParams = new HashMap<String, String>();
    	
    	// NOTE: Make sure personally identifying information is not provided as the target parameter

    	String params = ((L4AdActivityBaseInterface) activity).getAdVariables();
    	
    	if (params.equals("")) {
    		params = getSbdSettings().getApplicationPrefSet().getString(SbdSettings.ADMARVEL_VARS, "");
    	}
    	// Parameters are a comma separated list of key=value pairs
    	String[] paramStrings = params.split(",");
        
    	// Example: "age=30,sex=f" gives {age=30, sex=f}. An entry that is not a key=value pair,
    	// such as an empty string, is skipped.
    	for(int i = 0; i< paramStrings.length; i++) {
    		// "x=" is skipped because split drops the trailing empty value. For "a=b=c" only key
    		// "a" with value "b" is kept. A repeated key keeps its last value, since put
    		// overwrites.
    		if (paramStrings[i].split("\\=").length < 2) continue;
    		String left = paramStrings[i].split("\\=")[0];
        	String right = paramStrings[i].split("\\=")[1];
    		targetParams.put(left, right);
    	}

    	return targetParams;
    	
    }
	
	/**
	 * Requests a banner into the R.id.ad view using partner and site ids from the application
	 * settings; both default to empty strings when unset.
	 */
	private void startAd() {
		AdMarvelView adMarvelView = (AdMarvelView) activity.findViewById(R.id.ad);

    	// Create map that would contain the target parameters to be passed in
    	Map<String, String> targetParams = getAdTargetParams();

		String partnerId = getSbdSettings().getApplicationPrefSet().getString(SbdSettings.ADMARVEL_PARTNER_ID, "");
		String siteId = getSbdSettings().getApplicationPrefSet().getString(SbdSettings.ADMARVEL_SITE_ID, "");
        
        adMarvelView.requestNewAd(targetParams, partnerId, siteId, activity);
	}

	/**
	 * Each refresh requests either the interstitial or the banner, never both. When interstitials
	 * are enabled, doShowInterstitialAd also advances the shared counter, so each call counts one
	 * view. Any exception is logged and dropped.
	 */
	private void refreshAd() {

		try {
			executeDartTracking();

			if (doShowInterstitialAd()) {
				startInterstitialAd();
			}
			else {
				startAd();
			}

		} catch (Exception e) {
			Log.e("admarvel", Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Manage ads and tracking code on Resume
	 */
	public void handleActivityOnResume() {
		Log.d(LOGTAG, "::handleActivityOnResume()");

		// While a banner is showing, the whole resume setup is skipped, including the footer, so
		// the shown ad is not refreshed.
		if (!adIsVisible) {

			// if the activity has a footer ad space...
			if (((L4AdActivityBaseInterface) activity).showAds()) {
				
				// Banner setup needs both showAds and the ADMARVEL_ADS setting. The footer below
				// is set up whenever showAds is true, even with the setting off.
				if (getSbdSettings().getApplicationPrefSet().getBoolean(SbdSettings.ADMARVEL_ADS, false)) {
					// Refresh Ad on resume
					try {
						AdMarvelView adMarvelView = (AdMarvelView) activity.findViewById(R.id.ad);
						adMarvelView.setVisibility(View.VISIBLE); // make visible (just in case)
						adMarvelView.setEnableClickRedirect(true); // clickthrough in external browser
						adMarvelView.setDisableAnimation(false);
						adMarvelView.setListener(this); // listen to adview
						try
						{
							Map<AdMarvelUtils.SDKAdNetwork, String> nativeSDKPublisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
							nativeSDKPublisherIds.put(AdMarvelUtils.SDKAdNetwork.MEDIALETS, activity.getString(R.string.app_id));
							// Resume always passes the MEDIALETS id, unlike onStart and onStop. A
							// failure here is printed and does not stop the refresh below.
							AdMarvelView.resume(activity, nativeSDKPublisherIds);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						refreshAd();
					} catch (Exception e) {
						Log.e("admarvel", Log.getStackTraceString(e));
					}
				}				

				footer = (ImageView) activity.findViewById(R.id.ad_image);
				if (footer != null) {
					String res = getSbdSettings().getApplicationPrefSet().getString("footer", "");
					// The "footer" setting holds a drawable name that is turned into a resource id
					// here. The footer is made visible before any ad result arrives, and
					// onReceiveAd hides it again.
					int resource = BaseApplication.getResourceFromDrawableName(res, activity);
					
					footer.setImageResource(resource);
					footer.setVisibility(View.VISIBLE);
					footer.bringToFront();
					
				}
			}
			else
			{
				// Activities whose showAds returns false hide the whole ad box when their layout
				// has one.
				View v = activity.findViewById(R.id.ad_box);
				if (v != null) v.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Initialize the AdMarvel SDK onStart
	 */
	public void handleActivityOnStart() {
		try {			
			Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
			// The MEDIALETS id is requested only until the handler has reported that network
			// initialized; after that, initialize gets an empty map.
			if (!medialetsInitialized) {
				publisherIds.put(AdMarvelUtils.SDKAdNetwork.MEDIALETS, activity.getString(R.string.app_id));
			}
			AdMarvelView.initialize(activity, publisherIds, handler);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uninitialize the AdMarvel SDK onStop
	 */
	public void handleActivityOnStop() {
		try {			
			Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
			// Mirrors onStart: the MEDIALETS id is passed to uninitialize only once it was
			// reported initialized.
			if (medialetsInitialized) {
				publisherIds.put(AdMarvelUtils.SDKAdNetwork.MEDIALETS, activity.getString(R.string.app_id));
			}
			AdMarvelView.uninitialize(activity, publisherIds);		// Method is called for calling Uninitialize on Medialets SDK

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * @see android.app.Activity#onPause()
	 */
	public void handleActivityOnPause() {
		try {
			// Pause ad when activity goes in the background
			Map<AdMarvelUtils.SDKAdNetwork, String> nativeSDKPublisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
			nativeSDKPublisherIds.put(AdMarvelUtils.SDKAdNetwork.MEDIALETS, activity.getString(R.string.app_id));
			AdMarvelView.pause(activity, nativeSDKPublisherIds);
		} catch (Exception e) {
			e.printStackTrace();
		}
		

	}
	

	/**
	 * Settings are fetched from SbdActivityHelper on each call rather than cached here.
	 */
	private static SbdSettings getSbdSettings()
	{
		return SbdActivityHelper.getSbdSettings();
	}
	
	/**
	 * Only logs; the redirect itself is left to the view, enabled in handleActivityOnResume.
	 */
	@Override
	public void onClickAd(AdMarvelView adMarvelView, String clickUrl) {
		if (clickUrl != null) {
			Log.d("admarvel", "ClickUrl: " + clickUrl);
		}
	}
	/**
	 * Shows the branded footer instead. Setting adIsVisible to false lets the next onResume
	 * request a new banner.
	 */
	@Override
	public void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode,
			AdMarvelUtils.ErrorReason reason) {
		adIsVisible = false;
		if (footer != null) {
			footer.setVisibility(View.VISIBLE); // show branded footer
			footer.bringToFront();
		}
		
		Log.d("admarvel", "onFailedToReceiveAd; errorCode: " + errorCode
				+ " errorReason: " + reason.toString());
	}
	/**
	 * Marks the banner visible, which makes later onResume calls skip refreshing it, and hides the
	 * footer.
	 */
	@Override
	public void onReceiveAd(AdMarvelView adMarvelView) {
		adIsVisible = true;
		if (footer != null) {
			footer.setVisibility(View.GONE); // hide branded footer
		}
			
		Log.d("admarvel", "onReceiveAd");
	}
	@Override
	public void onRequestAd(AdMarvelView adMarvelView) {
		Log.d("admarvel", "onRequestAd");
	}

	@Override
	public void onExpand() {
		Log.d("admarvel", "onExpand");
	}

	@Override
	public void onClose() {
		Log.d("admarvel", "onClose");
	}

	/**
	 * Sends one asynchronous GET only when the dart_enabled string equals "true" in any case. The
	 * URL resource is a format string filled with the zone string and the current time in
	 * milliseconds. For example, "u?z=%s&t=%s" with zone "z1" at time 1000 gives "u?z=z1&t=1000".
	 * Every exception is swallowed, so a tracking failure does not stop refreshAd from requesting
	 * an ad.
	 */
	protected void executeDartTracking() {

		try {

			final String dartEnabled = activity.getString(R.string.dart_enabled);
			if (dartEnabled != null && dartEnabled.equalsIgnoreCase("true")) {

				final String url = activity.getString(R.string.dart_tracking_url);
				final String params = activity.getString(R.string.dart_tracking_zone);

				if (url == null || params == null) {
					return;
				}

				Log.i("dart", "sending");

				SimpleHttpGetAsyncTask dartTask = new SimpleHttpGetAsyncTask();

				dartTask.execute(new SimpleHttpGetAsyncTaskRequest()
						.setUrl(String.format(url, params, String.valueOf(new Date().getTime())))
						.setContext(activity));
			}

		} catch (Exception ex) {
			//quietly die
		}
	}
	
	/**
	 * Returns false without counting when interstitials are disabled. Otherwise it increments the
	 * shared count, and once the count reaches the reset threshold it resets the count and returns
	 * true. If the count starts at 0 and a reset sets it back to 0, a threshold of 3 gives two
	 * banners and then one interstitial.
	 */
	private boolean doShowInterstitialAd() {
		String interstitialEnabledStr = activity.getString(R.string.admarvel_interstitial_enabled);
		if (interstitialEnabledStr == null || !interstitialEnabledStr.equalsIgnoreCase("true")) {
			return false;
		}

		ActivityTrackerHelper.incrementCount();

		if (ActivityTrackerHelper.getActivityCount() >= ActivityTrackerHelper.getResetOnActivityCount()) {
			//reset counter and show interstitial
			ActivityTrackerHelper.resetCount();
			return true;
		}

		return false;
	}
	
	/**
	 * Uses the same targeting map as the banner, but takes its partner and site ids from string
	 * resources rather than settings. A new AdMarvelInterstitialAds is built on each call and kept
	 * in the field so onReceiveInterstitialAd can display it.
	 */
	private void startInterstitialAd() {
		// Create map that would contain the target parameters to be passed in
		Map<String, String> targetParams = getAdTargetParams();

		String interstitialPartnerId = activity.getString(R.string.admarvel_interstitial_partner_id);
		String interstitialSiteId = activity.getString(R.string.admarvel_interstitial_siteid);

		adMarvelInterstitialAds = new AdMarvelInterstitialAds(activity, 0,
				0x726d6d, 0xff00, 0x0);

		// Hook listeners to inform activity about the ad events
		adMarvelInterstitialAds.setListener(this);

		// Now call the AdMarvelInterstitial public method to load the ad.
		adMarvelInterstitialAds.setEnableClickRedirect(true);
		adMarvelInterstitialAds.requestNewInterstitialAd(activity, targetParams, interstitialPartnerId, interstitialSiteId, activity);
	}
	
	/**
	 * Displays the loaded interstitial only if one was requested through startInterstitialAd;
	 * display errors are ignored.
	 */
	@Override
	public void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork,
			String publisherId, AdMarvelAd ad) {
		if (adMarvelInterstitialAds != null) {
			try {
				adMarvelInterstitialAds.displayInterstitial(activity, sdkAdNetwork, publisherId, ad);
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Keeps the SDK's interstitial activity so onCloseInterstitialAd can finish it.
	 */
	@Override
	public void onAdmarvelActivityLaunched(
			AdMarvelActivity interstitialActivity) {
		adMarvelInterstitialActivity = interstitialActivity;
	}

	
	/**
	 * Finishes the stored interstitial activity and clears the reference, so a repeated close does
	 * nothing.
	 */
	@Override
	public void onCloseInterstitialAd() {
		if (adMarvelInterstitialActivity != null) {
			try {
				adMarvelInterstitialActivity.finish();
			}
			catch (Exception e) {
			}
			adMarvelInterstitialActivity = null;
		}
	}

	
	/**
	 * The remaining interstitial callbacks are required by the listener interface and take no
	 * action.
	 */
	@Override
	public void onAdMarvelVideoActivityLaunched(AdMarvelVideoActivity videoActivity) {
	}

	@Override
	public void onClickInterstitialAd(String clickUrl) {
	}
	@Override
	public void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork,
			String publisherId, int errorCode, AdMarvelUtils.ErrorReason errorReason) {
	}
	@Override
	public void onRequestInterstitialAd() {
	}
	
	
	/**
	 * Records when the SDK reports the MEDIALETS network initialized and ignores other networks.
	 * It writes the outer medialetsInitialized field, which decides what onStart and onStop pass.
	 */
	private class AdMarvelInitializedHandler implements AdMarvelInitializeListener {
		@Override
		public void onInitialized(AdMarvelUtils.SDKAdNetwork adnetwork) {
			if(adnetwork.equals(AdMarvelUtils.SDKAdNetwork.MEDIALETS)){
				medialetsInitialized = true;
			}
		}
		
	}

}
