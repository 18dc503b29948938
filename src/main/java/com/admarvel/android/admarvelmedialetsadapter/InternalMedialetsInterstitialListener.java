/*
 * Logs the Medialets interstitial outcome for one AdMarvel request under the "admarvel" tag,
 * labelled with that request's app id; a no-ads event is logged as a failure.
 */
package com.admarvel.android.admarvelmedialetsadapter;

import android.util.Log;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAdapterListener;
import com.medialets.advertising.AdView;

/**
 * Receives the Medialets interstitial's events for one AdMarvel interstitial request.
 */
class InternalMedialetsInterstitialListener implements AdView.AdListener {

	/**
	 * Read at each log call, so the app id is fetched when the event arrives.
	 */
	private final AdMarvelAd adMarvelAd;

	InternalMedialetsInterstitialListener(AdMarvelInterstitialAdapterListener adMarvelInterstitialAdapterListener,
			AdMarvelAd adMarvelAd) {
		this.adMarvelAd = adMarvelAd;
	}

	@Override
	public void onNoAdsAvailable(AdView adView) {
		onFailedToReceiveInterstitialAd();
	}

	void onReceiveInterstitialAd() {
		Log.d("admarvel", "Medialets: interstitial ready for appid " + adMarvelAd.getAppId());
	}

	void onFailedToReceiveInterstitialAd() {
		Log.e("admarvel", "Medialets: no interstitial for appid " + adMarvelAd.getAppId());
	}
}
