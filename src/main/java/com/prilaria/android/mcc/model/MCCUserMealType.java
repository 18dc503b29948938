/*
 * Holds one link between a user id and a meal type id, read from two adjacent cursor columns and
 * changeable afterwards through plain setters.
 */
package com.prilaria.android.mcc.model;

import android.database.Cursor;
import android.util.Log;

public class MCCUserMealType {

	private static final String TAG = "EDH::BaseApplication::MCC::UserMealType";

	public static final String DATABASE_TABLE			= "mUserMealType";

	public static final String KEY_USERID				= "mUserId";
	public static final String KEY_MEALTYPEID			= "mMealTypeId";

	/**
	 * Column positions are relative to cursorOffset, so with an offset of 4 the user id is read
	 * from column 4 and the meal type id from column 5.
	 */
	private static final int COLUMN_USERID				= 0;
	private static final int COLUMN_MEALTYPEID			= 1;
	
	private int m_userId;
	private int m_mMealTypeId;
	
	
	public MCCUserMealType(Cursor sqlCursor, int cursorOffset)
	{
		Log.v(TAG, "::MCCUserMealType(cursor+offset)");
		m_userId = sqlCursor.getInt(cursorOffset + COLUMN_USERID);
		m_mMealTypeId = sqlCursor.getInt(cursorOffset + COLUMN_MEALTYPEID);
	}


	public int getUserId() {
		return m_userId;
	}


	public void setUserId(int value) {
		m_userId = value;
	}


	public int getmMealTypeId() {
		return m_mMealTypeId;
	}


	public void setmMealTypeId(int value) {
		m_mMealTypeId = value;
	}
	
}
