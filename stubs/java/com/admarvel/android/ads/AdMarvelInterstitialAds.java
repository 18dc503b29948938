/*
 * Stand-in for the AdMarvel SDK's interstitial ads (com.admarvel.android.ads.AdMarvelInterstitialAds).
 * With no ad server a request is answered at once with an empty ad from AdMarvel itself, and
 * displaying it closes it straight away.
 */
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AdMarvelInterstitialAds {

	public interface AdMarvelInterstitialAdListener {
		void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, String publisherId, AdMarvelAd ad);

		void onAdmarvelActivityLaunched(AdMarvelActivity activity);

		void onCloseInterstitialAd();

		void onAdMarvelVideoActivityLaunched(AdMarvelVideoActivity activity);

		void onClickInterstitialAd(String clickUrl);

		void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, String publisherId, int errorCode,
				AdMarvelUtils.ErrorReason errorReason);

		void onRequestInterstitialAd();
	}

	private static final String LOGTAG = "AdMarvelInterstitialAds";

	private AdMarvelInterstitialAdListener listener;

	public AdMarvelInterstitialAds(Context context, int textBackgroundColor, int textFontColor, int textBorderColor,
			int backgroundColor) {
	}

	public void setListener(AdMarvelInterstitialAdListener listener) {
		this.listener = listener;
	}

	public void setEnableClickRedirect(boolean enable) {
		Log.d(LOGTAG, "setEnableClickRedirect " + enable);
	}

	public void requestNewInterstitialAd(Context context, Map<String, String> targetParams, String partnerId,
			String siteId, Activity activity) {
		Log.d(LOGTAG, "requestNewInterstitialAd partner=" + partnerId + " site=" + siteId + " params=" + targetParams);
		if (listener != null) {
			listener.onRequestInterstitialAd();
			listener.onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.ADMARVEL, partnerId, new AdMarvelAd());
		}
	}

	public void displayInterstitial(Activity activity, AdMarvelUtils.SDKAdNetwork sdkAdNetwork, String publisherId,
			AdMarvelAd ad) {
		Log.d(LOGTAG, "displayInterstitial " + sdkAdNetwork);
		if (listener != null) {
			listener.onCloseInterstitialAd();
		}
	}
}
