/*
 * Represents a meal type with two ids, a name, a sort order and a creation date. It loads from
 * five cursor columns at an offset or from JSON. Instances sort by sort order, while equals
 * matches on ids, so hashCode returns one constant.
 */
package com.prilaria.android.mcc.model;

import android.database.Cursor;
import android.util.Log;

import com.prilaria.android.mcc.util.DateUtil;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MCCMealType implements Comparable<MCCMealType>{

	private static final String TAG = "EDH::BaseApplication::MCC::MealType";
	
	public static final String DATABASE_TABLE = "mUserMealType";
	public static final String KEY_ROWID = "mMealTypeId";
	public static final String KEY_ROWSID = "sMealTypeId";
	public static final String KEY_MEALTYPE = "MealType";
	public static final String KEY_SORTORDER = "SortOrder";
	public static final String KEY_DATECREATED = "DateCreated";
	
	public static final int COLUMN_ROWID = 0;
	public static final int COLUMN_ROWSID = 1;
	public static final int COLUMN_MEALTYPE = 2;
	public static final int COLUMN_SORTORDER = 3;
	public static final int COLUMN_DATECREATED = 4;
	
	private int m_mMealTypeId;
	private int m_sMealTypeId;
	private String m_mealTypeName;
	private int m_sortOrder;
	
	private Date m_dateCreated;
	
	/**
	 * Reads five consecutive columns starting at cursorOffset; MCCJournalEntry passes 10 plus its
	 * own offset.
	 */
	public MCCMealType(Cursor sqlCursor, int cursorOffset) {
		Log.v(TAG, "::MCCMealType(cursor+offset)");

		m_mMealTypeId = sqlCursor.getInt(COLUMN_ROWID + cursorOffset);
		m_sMealTypeId = sqlCursor.getInt(COLUMN_ROWSID + cursorOffset);
		m_mealTypeName = sqlCursor.getString(COLUMN_MEALTYPE + cursorOffset);
		m_sortOrder = sqlCursor.getInt(COLUMN_SORTORDER + cursorOffset);
	
		try {
			// A null date column is skipped and leaves the date null, as does an unparsable one
			// after its stack trace is printed.
			if (sqlCursor.getString(COLUMN_DATECREATED + cursorOffset) != null) {
				m_dateCreated = DateUtil.getDatabaseDateFormatter().parse(sqlCursor.getString(COLUMN_DATECREATED + cursorOffset));
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}
	
	public MCCMealType() {
		super();
	}
	
	/**
	 * Reads mMealTypeID, MealTypeId, MealName and SortOrder, all required; a missing key throws
	 * JSONException, and the creation date is left null.
	 */
	public MCCMealType (JSONObject json) throws JSONException {
		Log.v(TAG, "json = " + json);
		m_mMealTypeId = json.getInt("mMealTypeID");
		m_sMealTypeId = json.getInt("MealTypeId");
		m_mealTypeName = json.getString("MealName");
		m_sortOrder = json.getInt("SortOrder");
	}
	
	
	public int getmMealTypeId() {
		return m_mMealTypeId;
	}
	public void setmMealTypeId(int value) {
		m_mMealTypeId = value;
	}

	public int getsMealTypeId() {
		return m_sMealTypeId;
	}
	public void setsMealTypeId(int value) {
		m_sMealTypeId = value;
	}
	
	
	public String getMealTypeName() {
		return m_mealTypeName;
	}
	public void setMealTypeName(String value) {
		m_mealTypeName = value;
	}
	
	public int getSortOrder() {
		return m_sortOrder;
	}
	public void setSortOrder(int value) {
		m_sortOrder = value;
	}
	
	
	public Date getDateCreated() {
		return m_dateCreated;
	}
	public void setDateCreated(Date value) {
		m_dateCreated = value;
	}
	
	public boolean equals(Object obj) {
		MCCMealType m = (MCCMealType)obj;
		// Because && binds tighter than ||, two meal types are equal when their m ids match, or
		// when their s ids match and are nonzero. Example: m ids 4 and 9 with s ids 7 and 7 are
		// equal; m ids 4 and 9 with s ids 0 and 0 are not.
		if ((m_mMealTypeId == m.getmMealTypeId()) || (m_sMealTypeId == m.getsMealTypeId()) && (m_sMealTypeId != 0))
			return true;
		else 
			return false;
	}
	
	/**
	 * Meal types that equals matches may share only a local or only a server id, so every meal
	 * type has the same hash code.
	 */
	public int hashCode() {
		return 0;
	}

	/**
	 * Orders by sort order alone, so two types with the same sort order compare as 0 even when
	 * their ids differ.
	 */
	public int compareTo(MCCMealType another) {
		if (m_sortOrder < another.getSortOrder()) {
			return -1;
		} else if (m_sortOrder > another.getSortOrder()) {
			return 1;
		} else {
			return 0;
		}
	}
}
