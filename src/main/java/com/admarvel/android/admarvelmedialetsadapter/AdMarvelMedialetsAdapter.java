/*
 * Connects AdMarvel's adapter hooks to the Medialets SDK. loadAd reads the Medialets attributes
 * from the parsed ad response into the AdMarvelAd and into this instance's keyword and macro
 * fields. requestNewAd then builds a BannerAdView from those values, so loadAd must run first on
 * the same instance. requestIntersitialNewAd stores an InterstitialAdView that displayInterstitial
 * later prepares. The lifecycle methods (initialize, uninitialize, resume, pause) each read a
 * "name|version" entry for MEDIALETS and drive the matching AdManager. onServiceConnected reports
 * completion to the listener saved by initialize.
 */
package com.admarvel.android.admarvelmedialetsadapter;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelAd.AdType;
import com.admarvel.android.ads.AdMarvelAdapter;
import com.admarvel.android.ads.AdMarvelAdapterListener;
import com.admarvel.android.ads.AdMarvelInitializeListener;
import com.admarvel.android.ads.AdMarvelInterstitialAdapterListener;
import com.admarvel.android.ads.AdMarvelUtils.SDKAdNetwork;
import com.admarvel.android.ads.AdMarvelXMLElement;
import com.admarvel.android.ads.AdMarvelXMLReader;
import com.medialets.advertising.AdManager;
import com.medialets.advertising.AdManager.ServiceListener;
import com.medialets.advertising.BannerAdView;
import com.medialets.advertising.InterstitialAdView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class AdMarvelMedialetsAdapter extends AdMarvelAdapter implements ServiceListener {

	private InternalMedialetsListener internalMedialetsListener;
	private InternalMedialetsInterstitialListener internalMedialetsInterstitialListener;
	private InterstitialAdView interstitialAdView;
	private AdMarvelInitializeListener listener;
	/**
	 * These three fields are written by loadAd and read by the next requestNewAd, so the most
	 * recent loadAd on this instance decides the banner's keywords and macros.
	 */
	private String slotKeywords = null;
	private String blockedKeywords = null;
	private HashMap<String, String> customMacros = null;

	@Override
	public String getAdapterVersion() {
		return Version.ADAPTER_VERSION;
	}

	@Override
    protected String getAdnetworkSDKVersionInfo() {
		// Joins the adapter version with the hard-coded SDK version and date from the two helpers
		// below into one "key: value; ..." string.
		return "admarvel_version: " + Version.ADAPTER_VERSION + "; medialet_sdk_version: " + getAdNetworkSDKVersion() + "; date: " + getAdNetworkSDKDate();
	}
	
	private String getAdNetworkSDKVersion() {
		return "2.3.21.1";
	}

	private String getAdNetworkSDKDate() {
		return "11-04-2011";
	}
	
	@Override
	protected AdMarvelAd loadAd(AdMarvelAd adMarvelAd, AdMarvelXMLReader responseReader) {
		AdMarvelXMLElement ad = responseReader.getParsedXMLData();
		// A missing or empty appid marks the ad as an error, but parsing still continues and the
		// same object is returned, so callers must check the ad type.
		adMarvelAd.setMustBeVisible(true);

		String appid = ad.getAttributes().get("appid");
		if (appid != null && appid.length() > 0) {
			adMarvelAd.setAppId(appid);
		} else {
			adMarvelAd.setAdType(AdType.ERROR);
			adMarvelAd.setErrorCode(306);
			adMarvelAd.setErrorReason("Missing SDK medialets appid");
		}

		String adid = ad.getAttributes().get("adid");
		if (adid != null && adid.length() > 0) {
			adMarvelAd.setAdId(adid);
		}

		String slotname = ad.getAttributes().get("slotname");
		if (slotname != null && slotname.length() > 0) {
			adMarvelAd.setSlotName(slotname);
		}

		// Either value may be null when the attribute is absent; requestNewAd skips null or empty
		// values.
		slotKeywords = ad.getAttributes().get("keywords");
		blockedKeywords = ad.getAttributes().get("blockedkeywords");

		String keyValues = ad.getAttributes().get("keyvalues"); // Custom macros as "key:value" pairs separated by "|"

		// A fresh map on each call keeps macros from an earlier response out of the next banner.
		customMacros = new HashMap<String, String>();
		customMacros.clear();
		if (keyValues != null && keyValues.length() > 0) {
			// The pipe is escaped because split takes a regex. For "a:1|b:2|c", "c" has no value
			// and is dropped, giving {a=1, b=2}. "k:v:w" keeps only k=v, and a repeated key keeps
			// its last value.
			String[] elements = keyValues.split("\\|");
			for (int i = 0; i < elements.length; i++) {
				String[] elem = elements[i].split(":");
				if (elem != null && elem.length > 1) {
					customMacros.put(elem[0], elem[1]);
				}

			}
		}

		return adMarvelAd;
	}

	@Override
	protected View requestNewAd(AdMarvelAdapterListener adMarvelAdapterListener, Activity activity, AdMarvelAd adMarvelAd,
			Map<String, String> targetParams, int backgroundColor, int textFontColor) {

		View adView = null;
		// The listener is built before the AdManager lookup so that the failure branch can report
		// through it too.
		internalMedialetsListener = new InternalMedialetsListener(adMarvelAdapterListener, adMarvelAd);
		// Uses the appid stored by loadAd with a fixed app version of "1.0".
		AdManager adManager = AdManager.getInstance(adMarvelAd.getAppId(), "1.0");
		if(adManager!= null){
			
			adManager.setCurrentActivity(activity);
			BannerAdView bannerAdView = new BannerAdView(activity);
			bannerAdView.setAdListener(internalMedialetsListener);

			if (adMarvelAd.getSlotName() != null && adMarvelAd.getSlotName().length() > 0) {
				bannerAdView.setSlotName(adMarvelAd.getSlotName());
			}
			// The banner size is fixed at 320 by 50 whatever the targeting parameters hold.
			bannerAdView.setWidth(320);
			bannerAdView.setHeight(50);
			

			if (customMacros != null && customMacros.size() > 0) {
				bannerAdView.setCustomMacros(customMacros);
			}

			if (slotKeywords != null && slotKeywords.length() > 0) {
				bannerAdView.setSlotKeywords(slotKeywords);
			}

			if (blockedKeywords != null && blockedKeywords.length() > 0) {
				bannerAdView.setBlockedKeywords(blockedKeywords);
			}
			
			// Prepares for the specific adid when loadAd supplied one, otherwise lets the SDK
			// choose.
			if(adMarvelAd.getAdId() != null && adMarvelAd.getAdId().length() >0)
				bannerAdView.prepare(adMarvelAd.getAdId());
			else
				bannerAdView.prepare();

			adView = bannerAdView;
		}else{
			// Failure is reported and the method returns null, so callers receive no view.
			internalMedialetsListener.onFailedToReceiveAd();
		}
		return adView;
	}
	
	@Override
	protected void requestIntersitialNewAd(AdMarvelInterstitialAdapterListener adMarvelInterstitialAdapterListener, Activity activity,
			AdMarvelAd adMarvelAd, Map<String, String> targetParams, int backgroundColor, int textFontColor) {

		internalMedialetsInterstitialListener = new InternalMedialetsInterstitialListener(adMarvelInterstitialAdapterListener,
				adMarvelAd);
		AdManager adManager = AdManager.getInstance(adMarvelAd.getAppId(), "1.0");
		if(adManager!=null){
		
			adManager.setCurrentActivity(activity);
			// Only the slot name is applied here; the keywords and macros read by loadAd are used
			// for banners only.
			InterstitialAdView adInterstitialView = new InterstitialAdView(activity);
			if (adMarvelAd.getSlotName() != null && adMarvelAd.getSlotName().length() > 0) {
				adInterstitialView.setSlotName(adMarvelAd.getSlotName());
			}
			adInterstitialView.setAdListener(internalMedialetsInterstitialListener);
			// Held until displayInterstitial runs, so the view reported as received is still there.
			interstitialAdView = adInterstitialView;
			// Success is signalled before any content is requested; the actual prepare call
			// happens in displayInterstitial.
			internalMedialetsInterstitialListener.onReceiveInterstitialAd();
		}else{
			internalMedialetsInterstitialListener.onFailedToReceiveInterstitialAd();
		}

	}
	
	@Override
	protected void initialize(Activity activity, Map<SDKAdNetwork, String> publisherIds, AdMarvelInitializeListener listener) {
		// Saved so that onServiceConnected can report back once the SDK connects.
		this.listener = listener;
		// Any exception, such as a null entry value, is logged and ends the loop, so later entries
		// are skipped.
		try{

			if(publisherIds != null && publisherIds.size()>0){
			Iterator<Entry<SDKAdNetwork, String>> iterator = publisherIds.entrySet().iterator();

			while (iterator.hasNext()) {
				Entry<SDKAdNetwork, String> entry = iterator.next();
					if (entry.getKey().equals(SDKAdNetwork.MEDIALETS)) {
							// The value has the form "name|version". "MyApp|2.1" gives name MyApp
							// and version 2.1, while "MyApp" alone falls back to version "1.0".
							String [] nameAndVersion = entry.getValue().split("\\|");
							String appName = nameAndVersion[0];
							String appVersion = "1.0";
							if(nameAndVersion.length >1){
								appVersion = nameAndVersion[1];
							}	
						
						
							AdManager adManager = AdManager.getInstance(appName, appVersion);
							// Registering this adapter routes the SDK's connection callback to
							// onServiceConnected.
							adManager.setServiceListener(this);
							adManager.start(activity);
							Log.e("admarvel", "Initializing Medialets: appName: "+appName+"; appVersion: "+appVersion);

					}
				}
			}
		}catch(Exception e){
			Log.e("admarvel",Log.getStackTraceString(e));
		}
	}
	
	@Override
	protected void uninitialize(Activity activity, Map<SDKAdNetwork, String> publisherIds) {
		
		try{

			if(publisherIds != null && publisherIds.size()>0){
			Iterator<Entry<SDKAdNetwork, String>> iterator = publisherIds.entrySet().iterator();

			while (iterator.hasNext()) {
				Entry<SDKAdNetwork, String> entry = iterator.next();
					if (entry.getKey().equals(SDKAdNetwork.MEDIALETS)) {
							// Parsed exactly as in initialize, so the same name and version reach
							// AdManager.getInstance.
							String [] nameAndVersion = entry.getValue().split("\\|");
							String appName = nameAndVersion[0];
							String appVersion = "1.0";
							if(nameAndVersion.length >1){
								appVersion = nameAndVersion[1];
							}	
						
							AdManager adManager = AdManager.getInstance(appName, appVersion);
							adManager.stop(activity);
							Log.e("admarvel", "UnInitializing Medialets: appName: "+appName+"; appVersion: "+appVersion);

					}
				}
			}
		}catch(Exception e){
			Log.e("admarvel",Log.getStackTraceString(e));
		}
	}
	
	
	@Override
	protected void displayInterstitial(Activity activity, String extraHint) {

		try {
			// Stays null until requestIntersitialNewAd succeeds; before that, this call does
			// nothing.
			if (interstitialAdView != null) {
				InterstitialAdView adInterstitialView = interstitialAdView;
				if (adInterstitialView != null) {
					// A non-empty hint is passed to prepare, the same way requestNewAd passes the
					// adid to a banner.
					if (extraHint != null && extraHint.length() > 0) {
						adInterstitialView.prepare(extraHint);
					}else{
						adInterstitialView.prepare();
					}
				}
			}
		} catch (Exception e) {
			Log.e("admarvel", Log.getStackTraceString(e));
		}
	}
	
	@Override
	public void onServiceConnected() {
		Log.e("admarvel", "Medialets: Service Connected");
		// Null when initialize has not run on this instance, in which case the connection is only
		// logged.
		if(listener != null){
			listener.onInitialized(SDKAdNetwork.MEDIALETS);
		}
		
	}

	@Override
	protected void cleanupView(View adView) {
		if (adView != null) {
			// Only banner views are dismissed; any other view passed in is ignored.
			if (adView instanceof BannerAdView) {
				try {
					BannerAdView bannerAdView = (BannerAdView) adView;
					bannerAdView.dismiss();
					Log.e("admarvel", "Medialets: Flush BannerAdView");
				} catch (Exception e) {
					Log.e("admarvel", Log.getStackTraceString(e));
				}
			}
		}
	}
	
	@Override
	protected void resume(Activity activity, Map<SDKAdNetwork, String> publisherIds) {
		  try {

		   if (publisherIds != null && publisherIds.size() > 0) {
		    Iterator<Entry<SDKAdNetwork, String>> iterator = publisherIds.entrySet().iterator();

		    while (iterator.hasNext()) {
		     Entry<SDKAdNetwork, String> entry = iterator.next();
		     if (entry.getKey().equals(SDKAdNetwork.MEDIALETS)) {
		      // Same "name|version" parsing and "1.0" fallback as initialize.
		      String[] nameAndVersion = entry.getValue().split("\\|");
		      String appName = nameAndVersion[0];
		      String appVersion = "1.0";
		      if (nameAndVersion.length > 1) {
		       appVersion = nameAndVersion[1];
		      }

		      AdManager adManager = AdManager.getInstance(appName, appVersion);
		      // AdManager.resume takes the activity, but pause below takes no arguments.
		      adManager.resume(activity);
		      Log.e("admarvel", "UnInitializing Medialets: appName: " + appName + "; appVersion: " + appVersion);

		     }
		    }
		   }
		  } catch (Exception e) {
		   Log.e("admarvel", Log.getStackTraceString(e));
		  }
		 }

		 @Override
		 protected void pause(Activity activity, Map<SDKAdNetwork, String> publisherIds) {
		  try {

		   if (publisherIds != null && publisherIds.size() > 0) {
		    Iterator<Entry<SDKAdNetwork, String>> iterator = publisherIds.entrySet().iterator();

		    while (iterator.hasNext()) {
		     Entry<SDKAdNetwork, String> entry = iterator.next();
		     if (entry.getKey().equals(SDKAdNetwork.MEDIALETS)) {
		      // Same "name|version" parsing and "1.0" fallback as initialize.
		      String[] nameAndVersion = entry.getValue().split("\\|");
		      String appName = nameAndVersion[0];
		      String appVersion = "1.0";
		      if (nameAndVersion.length > 1) {
		       appVersion = nameAndVersion[1];
		      }

		      AdManager adManager = AdManager.getInstance(appName, appVersion);
		      adManager.pause();
		      Log.e("admarvel", "UnInitializing Medialets: appName: " + appName + "; appVersion: " + appVersion);

		     }
		    }
		   }
		  } catch (Exception e) {
		   Log.e("admarvel", Log.getStackTraceString(e));
		  }
		 }

	
	
}
