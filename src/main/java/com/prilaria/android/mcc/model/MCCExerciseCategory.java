/*
 * Holds one exercise category: a local row id, a server id, a name, a description and an active
 * flag. It is filled from a server JSON object or from a database cursor row, and read or changed
 * through plain accessors. The cursor path reads columns by position, so the select must match the
 * COLUMN_ indices.
 */
package com.prilaria.android.mcc.model;

import android.database.Cursor;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MCCExerciseCategory
{
    private static final String TAG = "EDH::BaseApplication::MCC::ExerciseCategory";

    // Database table
    public static final String DATABASE_TABLE = "mExerciseCategory";

	// Local identifier
	public static final String KEY_ROWID = "mExerciseCategoryId";
	/**
	 * Column indices are relative to the cursorOffset given to the cursor constructor, so this
	 * class can read its block out of a wider joined row.
	 */
	private static final int COLUMN_ROWID = 0;
	private int m_mExerciseCategoryId;

	// Server identifier
    public static final String KEY_ROWSID = "sExerciseCategoryId";
    private static final int COLUMN_ROWSID = 1;
    private int m_sExerciseCategoryId;

	// Category name
	public static final String KEY_CATEGORYNAME = "CategoryName";
	private static final int COLUMN_CATEGORYNAME = 2;
	private String m_categoryName;

	// Description
	public static final String KEY_DESCRIPTION = "Description";
	private static final int COLUMN_DESCRIPTION = 3;
	private String m_description;

	// IsActive 
	public static final String KEY_ISACTIVE = "IsActive";
	private static final int COLUMN_ISACTIVE = 4;
	private boolean m_isActive;

	/**
	 * Only the server id and the name come from JSON. The local id stays 0, the description null
	 * and the active flag false until they are set. A missing key makes getInt or getString throw
	 * JSONException.
	 */
	public MCCExerciseCategory(JSONObject obj)	throws JSONException
	{
		m_sExerciseCategoryId	= obj.getInt("ExerciseCategoryID");
		m_categoryName			= obj.getString("CategoryName");
	}

	/**
	 * Columns are read at fixed positions from cursorOffset, so the query must select them in the
	 * order rowid, sid, name, description, IsActive.
	 */
	public MCCExerciseCategory(Cursor sqlCursor, int cursorOffset)
	{
		Log.v(TAG, "::MCCExerciseCategory(cursor+offset)");
		
		m_mExerciseCategoryId	= sqlCursor.getInt(COLUMN_ROWID + cursorOffset);
		m_sExerciseCategoryId	= sqlCursor.getInt(COLUMN_ROWSID + cursorOffset);
		m_categoryName			= sqlCursor.getString(COLUMN_CATEGORYNAME + cursorOffset);
		m_description			= sqlCursor.getString(COLUMN_DESCRIPTION + cursorOffset);
		// Any non-zero integer, such as 1, counts as active, and 0 gives false.
		m_isActive				= sqlCursor.getInt(COLUMN_ISACTIVE + cursorOffset) != 0;
	}

	public int getmExerciseCategoryId() 
	{
		return m_mExerciseCategoryId;
	}

	public void setmExerciseCategoryId(int mExerciseCategoryId)
	{
		m_mExerciseCategoryId = mExerciseCategoryId;
	}

	public int getsExerciseCategoryId()
	{
		return m_sExerciseCategoryId;
	}

	public void setsExerciseCategoryId(int sExerciseCategoryId)
	{
		m_sExerciseCategoryId = sExerciseCategoryId;
	}

	public String getCategoryName()
	{
		return m_categoryName;
	}
	
	public void setCategoryName(String categoryName) 
	{
		m_categoryName = categoryName;
	}

	public String getDescription() 
	{
		return m_description;
	}

	public void setDescription(String description) 
	{
		m_description = description;
	}

	public boolean isActive() 
	{
		return m_isActive;
	}

	public void setIsActive(boolean isActive) 
	{
		m_isActive = isActive;
	}

}
