/*
 * Stand-in for the AdMarvel SDK's holder of ad network and error reason names.
 */
package com.admarvel.android.ads;

public class AdMarvelUtils {

	public enum SDKAdNetwork {
		ADMARVEL, MEDIALETS
	}

	/** Only passed to failure callbacks, which this stand-in never makes. */
	public enum ErrorReason {
	}
}
