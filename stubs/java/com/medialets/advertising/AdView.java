/*
 * Stand-in for the Medialets SDK's ad view base. There is no ad server, so preparing an ad always
 * reports that none is available.
 */
package com.medialets.advertising;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class AdView extends View {

	public interface AdListener {
		void onNoAdsAvailable(AdView adView);
	}

	private AdListener adListener;
	private String slotName;

	public AdView(Context context) {
		super(context);
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	public void setSlotName(String slotName) {
		this.slotName = slotName;
	}

	public void prepare() {
		prepare(null);
	}

	public void prepare(String adId) {
		Log.d("Medialets", "prepare slot=" + slotName + " ad=" + adId + " " + describe());
		if (adListener != null) {
			adListener.onNoAdsAvailable(this);
		}
	}

	String describe() {
		return "";
	}
}
