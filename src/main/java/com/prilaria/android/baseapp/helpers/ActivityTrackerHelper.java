package com.prilaria.android.baseapp.helpers;

/**
 * 
 * Keeps track of the number of activities
 * browsed to within the app.
 */
public class ActivityTrackerHelper
{

    ////////////////////////////////////////////////////////////////////////////
    //
    // FIELDS
    //
    ////////////////////////////////////////////////////////////////////////////

    private static int resetOnActivityCount = 0;



    ////////////////////////////////////////////////////////////////////////////
    //
    // METHODS
    //
    ////////////////////////////////////////////////////////////////////////////


    /**
     * Sets auto reset on the activity couter.
     * @param resetActivityCount If > 0, will auto reset
     */
	public static void setResetOnActivityCount(int resetActivityCount)
	{
		ActivityTrackerHelper.resetOnActivityCount = resetActivityCount;
	}


	/**
	 * Gets the reset value for resetActivityCount
	 * @return resetActivityCount
	 */
	public static int getResetOnActivityCount()
	{
		return ActivityTrackerHelper.resetOnActivityCount;
	}



	/**
	 * Get the current number of activities browsed to
	 * within the app.
	 * @return activity count
	 */
	public static int getActivityCount()
	{
		int count = 0;
		EHPropertiesList pref = getPreferences();
        if (pref != null) {
            count = pref.getInt(SbdSettings.ADMARVEL_ACTIVITY_COUNT, 0);
        }

        // With a positive limit, a stored count at or above the limit is reset in storage, but the
        // value read before the reset is still returned; with a limit of 3, a stored 3 returns 3
        // and saves 0.
        if (resetOnActivityCount > 0) {
        	int maxCount = resetOnActivityCount - 1;
        	if (count > maxCount) {
        		resetCount();
        	}
        }

        return count;
	}


	/**
	 * Increments the activity count
	 */
	public static void incrementCount()
	{
		// getActivityCount resets storage at the limit but returns the old count, so the increment
		// counts from the reset; with a limit of 3, a stored 3 becomes 1.
		int count = getActivityCount();
		if (resetOnActivityCount > 0 && count >= resetOnActivityCount) count = 0;
		setActivityCount(count + 1);
	}


	/**
	 * Resets the activity count
	 */
	public static void resetCount()
	{
		setActivityCount(0);
	}

	private static void setActivityCount(int count)
	{
		// With no settings loaded, writes are silently dropped and reads return 0.
		EHPropertiesList pref = getPreferences();
        if (pref != null) {
            pref.putInt(SbdSettings.ADMARVEL_ACTIVITY_COUNT, count);
            pref.commitEditing();
        }
	}


	private static EHPropertiesList getPreferences()
	{
		SbdSettings settings = SbdActivityHelper.getSbdSettings();
		return settings != null ? settings.getApplicationPrefSet() : null;
	}


}
