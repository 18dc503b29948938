/*
 * Stand-in for the comScore analytics SDK's Census: records the start notice in the log and sends
 * nothing.
 */
package com.comscore.analytics;

import android.content.Context;
import android.util.Log;

public class Census {

	private static final Census instance = new Census();

	public static Census getInstance() {
		return instance;
	}

	public void notifyStart(Context context, String customerId, String secret) {
		Log.d("Census", "notifyStart customerId=" + customerId);
	}
}
