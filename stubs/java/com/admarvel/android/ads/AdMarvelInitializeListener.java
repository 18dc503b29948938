/*
 * Stand-in for the AdMarvel SDK's initialize callback: told once per ad network set up.
 */
package com.admarvel.android.ads;

public interface AdMarvelInitializeListener {

	void onInitialized(AdMarvelUtils.SDKAdNetwork adnetwork);
}
