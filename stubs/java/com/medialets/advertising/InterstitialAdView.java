/*
 * Stand-in for the Medialets SDK's interstitial view; see AdView.
 */
package com.medialets.advertising;

import android.content.Context;

public class InterstitialAdView extends AdView {

	public InterstitialAdView(Context context) {
		super(context);
	}
}
