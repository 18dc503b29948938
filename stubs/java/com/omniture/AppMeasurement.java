/*
 * Stand-in for the Omniture (Adobe) AppMeasurement tracker: track() records the page in the log
 * and sends nothing.
 */
package com.omniture;

import android.app.Application;
import android.util.Log;

public class AppMeasurement {

	public String account;
	public boolean debugTracking;
	public String trackingServer;
	public String channel;
	public String pageName;

	public AppMeasurement(Application application) {
	}

	public void track() {
		Log.d("AppMeasurement", "track account=" + account + " server=" + trackingServer + " channel=" + channel
				+ " pageName=" + pageName);
	}
}
