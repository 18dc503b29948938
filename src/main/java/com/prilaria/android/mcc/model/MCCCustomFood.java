/*
 * Holds one custom food row: its local id, server id, linked food history id, sync status, date
 * added and owning user id. The constructor reads each column at an offset from startIndex, so the
 * row can be read from the middle of a wider joined result. The COLUMN_ constants give those
 * offsets and the KEY_ constants the matching column names. The date is parsed with the database
 * date formatter.
 */
package com.prilaria.android.mcc.model;

import android.database.Cursor;
import android.util.Log;

import com.prilaria.android.mcc.util.DateUtil;

import java.text.ParseException;
import java.util.Date;

public class MCCCustomFood {
	private static final String TAG = "EDH::BaseApplication::MCC::CustomFood";
	
	//============================================================
	//CONSTANTS
	public static final String DATABASE_TABLE = "mCustomFood";
	
	//Column Indexes
	private static final int COLUMN_ROWID = 0;			//mCustomFoodId
	/**
	 * Offsets follow table column order, not field order: the food history id is at 1 and the
	 * server id at 2. With startIndex 6, the sync status is read from column 9.
	 */
	private static final int COLUMN_FOODHISTORYID = 1;	//mFoodHistoryId
	private static final int COLUMN_ROWSID = 2;			//sCustomFoodId
	private static final int COLUMN_SYNCSTATUSID = 3;	//mSyncStatusId
	private static final int COLUMN_DATEADDED = 4;		//DateAdded
	private static final int COLUMN_USERID = 5; 		//mUserId
	
	// TABLE COLUMNS
	public static final String KEY_ROWID = "mCustomFoodId"; 		//ROWID
	public static final String KEY_FOODHISTORYID = "mFoodHistoryId"; //FoodHistoryID
	public static final String KEY_ROWSID = "sCustomFoodId"; 		//sCustomFoodID
	public static final String KEY_SYNCSTATUSID = "mSyncStatusId";
	public static final String KEY_DATEADDED = "DateAdded"; 
	public static final String KEY_USERID = "mUserId"; 
	
	
	//INTERNAL MEMBERS
	private int m_mCustomFoodId;			//mCustomFoodID (unsigned int)
	private int m_sCustomFoodId;			//sCustomFoodID (unsigned int)
	private int m_foodHistoryId;			//FoodHistoryId (unsigned int)
	private int m_syncStatusId;
	private Date m_dateAdded;
	private int m_userId;
	

	//============================================================
	//CONSTRUCTOR	
	//============================================================
	// Constructor - populate values from the database cursor
	public MCCCustomFood(Cursor sqlCursor, int startIndex) {
		Log.v(TAG, "::MCCCustomFood(cursor)");
		
		// The query feeding this cursor must select the six columns in exactly the order of the
		// COLUMN_ offsets, or values land in the wrong fields.
		m_mCustomFoodId = sqlCursor.getInt(startIndex + COLUMN_ROWID);
		m_sCustomFoodId = sqlCursor.getInt(startIndex + COLUMN_ROWSID);
		m_foodHistoryId = sqlCursor.getInt(startIndex + COLUMN_FOODHISTORYID);
		m_syncStatusId = sqlCursor.getInt(startIndex + COLUMN_SYNCSTATUSID);
		try {
			// Only ParseException is caught; after a failed parse m_dateAdded stays null and
			// construction still finishes.
			m_dateAdded = DateUtil.getDatabaseDateFormatter().parse(sqlCursor.getString(startIndex + COLUMN_DATEADDED));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// The user id is read last, at startIndex + 5, the final column of this row's block.
		m_userId = sqlCursor.getInt(startIndex + COLUMN_USERID);
		
	}

	//============================================================
	//ACCESSORS
	//============================================================
	//============================================================
	public int getmCustomFoodId() { return m_mCustomFoodId; }
	public void setmCustomFoodId(int mCustomFoodId) { this.m_mCustomFoodId = mCustomFoodId; }
	
	public int getsCustomFoodId() { return m_sCustomFoodId; }
	public void setsCustomFoodId(int sCustomFoodId) { this.m_sCustomFoodId = sCustomFoodId; }

	public int getFoodHistoryId() { return m_foodHistoryId; }
	public void setFoodHistoryId(int foodHistoryId) { this.m_foodHistoryId = foodHistoryId; }
	
	public int getSyncStatusId() { return m_syncStatusId; }
	public void setSyncStatusId (int syncStatusId) { this.m_syncStatusId = syncStatusId; }
	
	public Date getDateAdded(){ return m_dateAdded; }
	public void setDateAdded(Date dateAdded){ this.m_dateAdded = dateAdded; }
	
	public int getUserId() { return m_userId; }
	public void setUserId(int userId) { this.m_userId = userId; }

}
