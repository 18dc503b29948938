/*
 * Stand-in for the AdMarvel SDK's ad network adapter base class (com.admarvel.android.ads), which
 * is not available; only the methods the project's Medialets adapter overrides.
 */
package com.admarvel.android.ads;

import android.app.Activity;
import android.view.View;

import java.util.Map;

public abstract class AdMarvelAdapter {

	public abstract String getAdapterVersion();

	protected abstract String getAdnetworkSDKVersionInfo();

	protected abstract AdMarvelAd loadAd(AdMarvelAd adMarvelAd, AdMarvelXMLReader responseReader);

	protected abstract View requestNewAd(AdMarvelAdapterListener listener, Activity activity, AdMarvelAd adMarvelAd,
			Map<String, String> targetParams, int backgroundColor, int textFontColor);

	protected abstract void requestIntersitialNewAd(AdMarvelInterstitialAdapterListener listener, Activity activity,
			AdMarvelAd adMarvelAd, Map<String, String> targetParams, int backgroundColor, int textFontColor);

	protected abstract void initialize(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds,
			AdMarvelInitializeListener listener);

	protected abstract void uninitialize(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds);

	protected abstract void resume(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds);

	protected abstract void pause(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds);

	protected abstract void displayInterstitial(Activity activity, String extraHint);

	protected abstract void cleanupView(View adView);
}
