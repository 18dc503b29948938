/*
 * Stand-in for the Flurry analytics SDK's FlurryAgent: records what it is given in the log and
 * sends nothing.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

	private static final String LOGTAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void setCaptureUncaughtExceptions(boolean capture) {
		// Installs no crash handler, while Flurry then reports uncaught exceptions.
		Log.d(LOGTAG, "setCaptureUncaughtExceptions " + capture);
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d(LOGTAG, "onStartSession apiKey=" + apiKey);
	}
}
