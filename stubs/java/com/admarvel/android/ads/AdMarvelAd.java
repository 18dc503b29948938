/*
 * Stand-in for the AdMarvel SDK's ad description (com.admarvel.android.ads.AdMarvelAd): holds the
 * values an adapter reads; the setters of values nothing reads keep nothing.
 */
package com.admarvel.android.ads;

public class AdMarvelAd {

	public enum AdType {
		ERROR
	}

	private String appId;
	private String adId;
	private String slotName;

	public void setMustBeVisible(boolean mustBeVisible) {
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setAdType(AdType adType) {
	}

	public void setErrorCode(int errorCode) {
	}

	public void setErrorReason(String errorReason) {
	}

	public String getAdId() {
		return adId;
	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	public String getSlotName() {
		return slotName;
	}

	public void setSlotName(String slotName) {
		this.slotName = slotName;
	}
}
