/*
 * Stand-in for the Medialets SDK's banner view: keeps its size and targeting; see AdView.
 */
package com.medialets.advertising;

import android.content.Context;
import android.view.View;

import java.util.Map;

public class BannerAdView extends AdView {

	private int width;
	private int height;
	private Map<String, String> customMacros;
	private String slotKeywords;
	private String blockedKeywords;

	public BannerAdView(Context context) {
		super(context);
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setCustomMacros(Map<String, String> customMacros) {
		this.customMacros = customMacros;
	}

	public void setSlotKeywords(String slotKeywords) {
		this.slotKeywords = slotKeywords;
	}

	public void setBlockedKeywords(String blockedKeywords) {
		this.blockedKeywords = blockedKeywords;
	}

	public void dismiss() {
		setVisibility(View.GONE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (width * density), widthMeasureSpec),
				resolveSize((int) (height * density), heightMeasureSpec));
	}

	@Override
	String describe() {
		return "macros=" + customMacros + " keywords=" + slotKeywords + " blocked=" + blockedKeywords;
	}
}
