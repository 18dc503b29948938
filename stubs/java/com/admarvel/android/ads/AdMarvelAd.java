/*
 * Stand-in for the AdMarvel SDK's ad description (com.admarvel.android.ads.AdMarvelAd): holds the
 * values an adapter reads and sets.
 */
package com.admarvel.android.ads;

public class AdMarvelAd {

	public enum AdType {
		ERROR
	}

	private boolean mustBeVisible;
	private String appId;
	private AdType adType;
	private int errorCode;
	private String errorReason;
	private String adId;
	private String slotName;

	public void setMustBeVisible(boolean mustBeVisible) {
		this.mustBeVisible = mustBeVisible;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setAdType(AdType adType) {
		this.adType = adType;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorReason(String errorReason) {
		this.errorReason = errorReason;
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
