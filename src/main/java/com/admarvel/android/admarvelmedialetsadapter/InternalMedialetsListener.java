/*
 * Logs a Medialets banner's no-ads event as an error under the "admarvel" tag, labelled with the
 * app id of the AdMarvel request it was created for.
 */
package com.admarvel.android.admarvelmedialetsadapter;

import android.util.Log;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelAdapterListener;
import com.medialets.advertising.AdView;

/**
 * Receives the Medialets banner's events for one AdMarvel banner request.
 */
class InternalMedialetsListener implements AdView.AdListener {

	private final AdMarvelAd adMarvelAd;

	InternalMedialetsListener(AdMarvelAdapterListener adMarvelAdapterListener, AdMarvelAd adMarvelAd) {
		this.adMarvelAd = adMarvelAd;
	}

	@Override
	public void onNoAdsAvailable(AdView adView) {
		// Reported as a failure; the AdView argument is not used.
		onFailedToReceiveAd();
	}

	void onFailedToReceiveAd() {
		Log.e("admarvel", "Medialets: no banner for appid " + adMarvelAd.getAppId());
	}
}
