/*
 * Stand-in for the Medialets SDK's ad manager (com.medialets.advertising.AdManager): one per app
 * name and version, no ad service behind it; start reports the service connected at once.
 */
package com.medialets.advertising;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AdManager {

	public interface ServiceListener {
		void onServiceConnected();
	}

	private static final String LOGTAG = "Medialets";
	private static final Map<String, AdManager> instances = new HashMap<String, AdManager>();

	private final String name;
	private ServiceListener serviceListener;

	private AdManager(String name) {
		this.name = name;
	}

	/** Gives null when there is no app name. */
	public static synchronized AdManager getInstance(String appName, String appVersion) {
		if (appName == null || appName.length() == 0) {
			return null;
		}
		String key = appName + "|" + appVersion;
		AdManager manager = instances.get(key);
		if (manager == null) {
			manager = new AdManager(key);
			instances.put(key, manager);
		}
		return manager;
	}

	public void setCurrentActivity(Activity activity) {
	}

	public void setServiceListener(ServiceListener listener) {
		serviceListener = listener;
	}

	public void start(Activity activity) {
		Log.d(LOGTAG, "start " + name);
		if (serviceListener != null) {
			serviceListener.onServiceConnected();
		}
	}

	public void stop(Activity activity) {
		Log.d(LOGTAG, "stop " + name);
	}

	public void resume(Activity activity) {
		Log.d(LOGTAG, "resume " + name);
	}

	public void pause() {
		Log.d(LOGTAG, "pause " + name);
	}
}
