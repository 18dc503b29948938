package com.prilaria.android.baseapp.templates;

import com.prilaria.android.baseapp.helpers.EHPropertiesList;
import com.prilaria.android.baseapp.widgets.AndroidBaseappTabBar;

/**
 * Interface to be implemented by 
 * Activities that host modules.
 */
public interface ActivityModuleHost {

	
	/**
	 * @return Returns the {@link EHPropertiesList} 
	 * for this Activity
	 */
	public EHPropertiesList getActivityPrefSet();
	
	
	/**
	 * @return Returns the {@link EHPropertiesList} 
	 * for this module
	 */
	public EHPropertiesList getModulePrefSet();
	
	
	/**
	 * @return Returns the {@link String} name 
	 * for this {@link EHPropertiesList} 
	 */
	public String getModulePrefSetName();
	
	
	/**
	 * Flag indicating that this activity has its own
	 * title bar
	 * @return
	 */
	public boolean hasTitleBar();


	/**
	 * Set the property indicating this object's Activity has its own 
	 * title bar.  This indicates if the Activity has its own title
	 * bar.
	 * @param value
	 */
	public abstract void setHasTitleBar(boolean value);


	/**
	 * @return the tabBar
	 */
	public AndroidBaseappTabBar getTabBar();
}
