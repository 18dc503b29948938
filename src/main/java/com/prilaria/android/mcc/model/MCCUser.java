/*
 * Loads and holds a user's profile and sync bookkeeping. It reads a fixed sixteen-column layout
 * from a cursor at an offset, or starts a fresh profile from an email address. The cursor
 * constructor fills missing login and sync dates with 2000-01-01 and decodes gender from a blob
 * and activity level from an integer code. ActivityLevel maps between those codes and enum values,
 * and two static helpers map between levels and multiplier factors. isWebUser flags a profile that
 * still has the default gender 'X' or a zero calorie target.
 */
package com.prilaria.android.mcc.model;

import android.database.Cursor;
import android.util.Log;

import com.prilaria.android.baseapp.registration.User;
import com.prilaria.android.mcc.util.DateUtil;

import java.text.ParseException;
import java.util.Date;

public class MCCUser extends User {
	
	private static final String TAG = "EDH::BaseApplication::MCC::User";
	public static final String DATABASE_TABLE = "mUser";
	public static final String KEY_ROWID = "mUserId";
	public static final String KEY_ROWSID = "sUserId";
	public static final String KEY_CALORIETARGET = "CalorieTarget";
	public static final String KEY_ISAUTHENTICATED = "IsAuthenticated";
	public static final String KEY_LASTLOGINDATE = "LastLoginDate";
	public static final String KEY_LASTSYNCDATE = "LastSynchDate";
	public static final String KEY_SYNCSTATUSID = "mSyncStatusId";
	public static final String KEY_EMAIL = "Email";
	public static final String KEY_GOALWEIGHT = "GoalWeight";
	public static final String KEY_LASTWEIGHTSYNCDATE = "LastWeightSyncDate";
	public static final String KEY_HEIGHT = "Height";
	public static final String KEY_ACTIVITYLEVEL = "ActivityLevel";
	public static final String KEY_STARTINGWEIGHT = "StartingWeight";
	public static final String KEY_BIRTHDATE = "Birthdate";
	public static final String KEY_GENDER = "Gender";
	
	/**
	 * Positions are relative to cursorOffset and span 0 through 15.
	 */
	private static final int COLUMN_ROWID = 0;
	private static final int COLUMN_ROWSID = 1;
	private static final int COLUMN_CALORIETARGET = 2;
	private static final int COLUMN_ISAUTHENTICATED = 3;
	private static final int COLUMN_LASTLOGINDATE = 4;
	private static final int COLUMN_LASTSYNCDATE = 5;
	private static final int COLUMN_EMAIL = 6;
	private static final int COLUMN_SYNCSTATUSID = 7;
	private static final int COLUMN_LASTWEIGHTSYNCDATE = 8;
	private static final int COLUMN_CURRENT_WEIGHT = 9;
	private static final int COLUMN_HEIGHT = 10;
	
	private static final int COLUMN_BIRTHDATE = 11;
	private static final int COLUMN_GENDER = 12;
	
	private static final int COLUMN_GOALWEIGHT = 13;
	private static final int COLUMN_STARTINGWEIGHT = 14;
	private static final int COLUMN_ACTIVITYLEVEL = 15;
	
	public static final float DEFAULT_WEIGHT = 150;
	public static final int DEFAULT_HEIGHT = 67;
	
	private int m_mUserId;
	private int m_sUserId;
	private int m_calorieTarget;
	private boolean m_isAuthenticated;
	private Date m_lastLoginDate;
	private Date m_lastSyncDate;
	private int m_syncStatusId;
	private float m_currentWeight;
	private Date m_lastWeightSyncDate;
	private int m_height;
	private Date m_birthdate;
	/**
	 * 'X' stays in place when the gender blob is null or empty, and isWebUser tests for it.
	 */
	private char m_gender = 'X';
	/**
	 * None, with code 0, stays until a stored or assigned level replaces it.
	 */
	private ActivityLevel m_activityLevel = ActivityLevel.None;
	private float m_startingWeight;
	private float m_goalWeight;
	
	public MCCUser(Cursor sqlCursor, int cursorOffset) {
		Log.v(TAG, "::MCCUser(cursor+offset)");
		
		m_mUserId = sqlCursor.getInt(COLUMN_ROWID + cursorOffset);
		m_sUserId = sqlCursor.getInt(COLUMN_ROWSID + cursorOffset);
		m_calorieTarget = sqlCursor.getInt(COLUMN_CALORIETARGET + cursorOffset);
		// Any nonzero stored value counts as authenticated.
		m_isAuthenticated = sqlCursor.getInt(COLUMN_ISAUTHENTICATED + cursorOffset) != 0 ? true : false;
		
		// A null login date falls back to 2000-01-01 so the field is filled; an unparsable one
		// prints a stack trace and leaves it null. Both sync dates below follow the same rule.
		try {
			if (sqlCursor.getString(COLUMN_LASTLOGINDATE + cursorOffset) != null) {
				m_lastLoginDate = DateUtil.getDatabaseDateFormatter().parse(sqlCursor.getString(COLUMN_LASTLOGINDATE + cursorOffset));
			} else {
				m_lastLoginDate = DateUtil.getDatabaseDateFormatter().parse("2000-01-01");
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		try {
			if (sqlCursor.getString(COLUMN_LASTSYNCDATE + cursorOffset) != null) {
				m_lastSyncDate = DateUtil.getDatabaseDateFormatter().parse(sqlCursor.getString(COLUMN_LASTSYNCDATE + cursorOffset));
			} else {
				m_lastSyncDate = DateUtil.getDatabaseDateFormatter().parse("2000-01-01");
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		m_currentWeight = sqlCursor.getFloat(COLUMN_CURRENT_WEIGHT + cursorOffset);
		
		try {
			if (sqlCursor.getString(COLUMN_LASTWEIGHTSYNCDATE + cursorOffset) != null) {
				m_lastWeightSyncDate = DateUtil.getDatabaseDateFormatter().parse(sqlCursor.getString(COLUMN_LASTWEIGHTSYNCDATE + cursorOffset));
			} else {
				m_lastWeightSyncDate = DateUtil.getDatabaseDateFormatter().parse("2000-01-01");
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		
		setEmail(sqlCursor.getString(COLUMN_EMAIL + cursorOffset));
		m_syncStatusId = sqlCursor.getInt(COLUMN_SYNCSTATUSID + cursorOffset);

		
		m_height = sqlCursor.getInt(COLUMN_HEIGHT + cursorOffset);
		m_goalWeight = sqlCursor.getFloat(COLUMN_GOALWEIGHT + cursorOffset);
		m_startingWeight = sqlCursor.getFloat(COLUMN_STARTINGWEIGHT + cursorOffset);

		// Codes outside 1 to 5, including 0, become None.
		m_activityLevel = ActivityLevel.fromValue(sqlCursor.getInt(COLUMN_ACTIVITYLEVEL + cursorOffset));
		
		// Only the first byte is used, read as a character code; e.g. a blob whose first byte is
		// 70 gives 'F'.
		byte[] genderBlob = sqlCursor.getBlob(COLUMN_GENDER + cursorOffset);
		if (genderBlob != null && genderBlob.length > 0)
			m_gender = (char)(genderBlob[0]);
		
		// A null birthdate makes parse throw NullPointerException, which is caught so the date
		// stays null. getYear counts from 1900, so a value above 3000 means a year after 4900, and
		// such a date is discarded as null.
		try {
			m_birthdate = DateUtil.getDatabaseDateFormatter().parse(sqlCursor.getString(COLUMN_BIRTHDATE + cursorOffset));
			if (m_birthdate.getYear() > 3000){
				m_birthdate = null;
			} 
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (NullPointerException npe) {
			Log.d(TAG, "ASSERT -- Date is null");
		}
		
	}
	
	/**
	 * Sets the login and sync dates to the current time and zeroes the weights and height. The
	 * calorie target stays 0, gender 'X' and activity None, so isWebUser returns true for the new
	 * profile.
	 */
	public MCCUser(String email) {
		super();
		Log.v(TAG, "::MCCUser(INTERNAL)");
		m_lastLoginDate = new Date();
		m_lastSyncDate = new Date();
		setEmail(email);
		m_startingWeight = 0;
		m_height = 0;
		m_goalWeight = 0;
	}
	
	public int getmUserId() {
		return m_mUserId;
	}
	public void setmUserId(int value) {
		m_mUserId = value;
	}

	public int getsUserId() {
		return m_sUserId;
	}
	public void setsUserId(int value) {
		m_sUserId = value;
	}
	
/**
 * CALORIE TARGET
 * @return
 */
	public int getCalorieTarget() {
		return m_calorieTarget;
	}
	public void setCalorieTarget(int value) {
		m_calorieTarget = value;
	}
	
/**
 * AUTHENTICATED?
 * @return
 */
	public boolean isAuthenticated() {
		return m_isAuthenticated;
	}
	public void setAuthenticated(boolean value) {
		m_isAuthenticated = value;
	}

/**
 * LAST LOGIN DATE
 * @return
 */
	public Date getLastLoginDate() {
		return m_lastLoginDate;
	}
	public void setLastLoginDate(Date value) {
		m_lastLoginDate = value;
	}
	
/**
 * LAST SYNC DATE
 * @return
 */
	public Date getLastSyncDate() {
		return m_lastSyncDate;
	}
	public void setLastSyncDate(Date value) {
		m_lastSyncDate = value;
	}

/**
 * SYNC STATUS
 * @return
 */
	public int getSyncStatusId() {
		return m_syncStatusId;
	}

	public void setSyncStatusId(int value) {
		m_syncStatusId = value;
	}

/**
 * LAST WEIGHT SYNC DATE
 * @return
 */
	public Date getLastWeightSyncDate() {
		return m_lastWeightSyncDate;
	}	
	public void setLastWeightSyncDate(Date value) {
		m_lastWeightSyncDate = value;
	}
	
/**
 * HEIGHT
 * @return
 */
	public int getHeight() {
		return m_height;
	}	
	public void setHeight(int value) {
		m_height = value;
	}
	
/**
 * ACTIVITY LEVEL
 * @return
 */
	public int getActivityLevel() {
		return m_activityLevel.getValue();
	}
	public ActivityLevel getActivityLevelEnum() {
		return m_activityLevel;
	}
	public void setActivityLevel(ActivityLevel level) {
		m_activityLevel = level;
	}
	/**
	 * The factor is truncated to an int code, e.g. 2.9f becomes 2 and so Light; codes outside 1 to
	 * 5 give None.
	 */
	public void setActivityLevel(float activity) {
		m_activityLevel = ActivityLevel.fromValue((int)activity);
	}
	
/**
 * STARTING WEIGHT
 * @return
 */
	public float getStartingWeight() {
		return m_startingWeight;
	}
	public void setStartingWeight(float weight) {
		m_startingWeight = weight;
	}
	
/**
 * GOAL WEIGHT
 * @return
 */
	public float getGoalWeight() {
		return m_goalWeight;
	}
	public void setGoalWeight(float weight) {
		m_goalWeight = weight;
	}
	
/**
 * USER BIRTHDATE
 * @return
 */
	public Date getBirthdate() {
		return m_birthdate;
	}
	public void setBirthdate(Date birthdate) {
		m_birthdate = birthdate;
	}
	
/**
 * USER GENDER
 * @return
 */
	public char getGender() {
		return m_gender;
	}
	public void setGender(char gender) {
		m_gender = gender;
	}	
	
	/**
	 * CURRENT WEIGHT
	 * @param weight
	 */
	public void setCurrentWeight(float weight) {
		m_currentWeight = weight;
	}
	/**
	 * A current weight of 0 falls back to the starting weight; e.g. current 0 and starting 180
	 * returns 180.
	 */
	public float getCurrentWeight() {
		return (m_currentWeight == 0 ? m_startingWeight : m_currentWeight);
	}	
	
	public enum ActivityLevel {
		None, Sedentary, Light, Moderate, Heavy, Extreme;

		/**
		 * Codes run from 0 for None to 5 for Extreme, following the enum order, and fromValue maps
		 * them back.
		 */
		public int getValue() {
			int i = 0; 
			switch (this) {
			case Sedentary:
				i = 1;
				break;	
			case Light:
				i = 2;
				break;
			case Moderate:
				i = 3;
				break;
			case Heavy:
				i = 4;
				break;
			case Extreme:
				i = 5;
				break;
			default:
				i = 0;				
			}
			return i;
		}
		
	    /**
	     * Any value outside 1 to 5 maps to None, so fromValue(getValue()) returns the same level
	     * for every constant.
	     */
	    public static ActivityLevel fromValue(int value) {
	    	ActivityLevel level;

			switch (value) {
			case 1:
				level = Sedentary;
				break;	
			case 2:
				level = Light;
				break;
			case 3:
				level = Moderate;
				break;
			case 4:
				level = Heavy;
				break;
			case 5:
				level = Extreme;
				break;
			default:
				level = None;				
			}
			
			return level;
	    }	
	}
	 
    /**
     * Compares exactly against the float constants that getActivityLevelFactorFromLevel returns.
     * Any other factor, including the 1.0 given for None, maps to Sedentary, so None does not
     * survive a round trip through a factor.
     */
    public static ActivityLevel getActivityLevelTypeFromFactor(float factor) {
    	
    	ActivityLevel level;
    	if (factor == 1.2F) {
    		level = ActivityLevel.Sedentary;
    	} else if (factor == 1.3F) {
    		level = ActivityLevel.Light;
    	} else if (factor == 1.4F) {
    		level = ActivityLevel.Moderate;
    	} else if (factor == 1.5F) {
    		level = ActivityLevel.Heavy;
    	} else if (factor == 1.6F) {
    		level = ActivityLevel.Extreme;
    	} else {
    		level = ActivityLevel.Sedentary;
    	}

    	return level;
    }
    
    /**
     * None gets 1.0; the other levels rise by 0.1, from 1.2 for Sedentary to 1.6 for Extreme.
     */
    public static float getActivityLevelFactorFromLevel(ActivityLevel level) {
    	
    	float factor;
    	switch (level) {
    	case Sedentary:
    		factor = 1.2F;
    		break;
    	case Light:
    		factor = 1.3F;
    		break;
    	case Moderate:
    		factor = 1.4F;
    		break;
    	case Heavy:
    		factor = 1.5F;
    		break;
    	case Extreme:
    		factor = 1.6F;
    		break;
    	default:
    		factor = 1.0F;
    	}

    	return factor;
    }
    
    public boolean isWebUser() {
    	// The single | evaluates both comparisons; the result is true when the gender is still 'X'
    	// or the calorie target is 0.
    	if (m_gender == 'X' | m_calorieTarget == 0) {
    		return true;
    	} else {
    		return false;
    	}
    }
}
