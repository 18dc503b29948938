/*
 * Read by L4AdHelpers: whether ads show, and key=value targeting text.
 */
package com.prilaria.android.baseapp.templates;

public interface L4AdActivityBaseInterface
{
	public boolean showAds();

	public String getAdVariables();

}
