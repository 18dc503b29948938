/*
 * Holds one exercise and its category, built from a database cursor, from server JSON, or left
 * empty. The cursor constructor reads nine columns starting at startIndex, then builds the
 * category from the columns directly after them. The JSON constructor reads the server id and
 * descriptive fields and builds the category from the same object. getCaloriesBurned turns the MET
 * value, a weight in pounds and a duration in hours into rounded calories.
 */
package com.prilaria.android.mcc.model;

import android.database.Cursor;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MCCExercise {
	private static final String TAG = "EDH::BaseApplication::MCC::Exercise";
	
	//============================================================
	//CONSTANTS
	public static final String DATABASE_TABLE = "mExercise";
	//Column Indexes
	private static final int COLUMN_ROWID = 0;					//mExerciseId
	private static final int COLUMN_ROWSID = 1;					//sExerciseId
	private static final int COLUMN_EXERCISECATEGORYID = 2;		//mExerciseCategoryId
	private static final int COLUMN_EXERCISENAME = 3;			//ExerciseName
	private static final int COLUMN_EXERCISEDESCRIPTION = 4;	//ExerciseDescription
	private static final int COLUMN_METS = 5;					//METS
	private static final int COLUMN_EXERCISEINTENSITY = 6;		//ExerciseIntensity
	private static final int COLUMN_ISACTIVE = 7;				//IsActive
	private static final int COLUMN_DISPLAY = 8;				//Display
	
	
	// TABLE COLUMNS
	public static final String KEY_ROWID = "mExerciseId";
	public static final String KEY_ROWSID = "sExerciseId";
	public static final String KEY_EXERCISECATEGORYID = "mExerciseCategoryId";
	public static final String KEY_EXERCISENAME = "ExerciseName";
	public static final String KEY_EXERCISEDESCRIPTION = "ExerciseDescription";
	public static final String KEY_METS = "METS";
	public static final String KEY_EXERCISEINTENSITY = "ExerciseIntensity";
	public static final String KEY_ISACTIVE = "IsActive";
	public static final String KEY_DISPLAY = "Display";

	
	//TABLE MEMBERS
	private int m_mExerciseId;
	private int m_sExerciseId;
	private int m_exerciseCategoryId;
	private String m_exerciseName;
	private String m_exerciseDescription;
	private float m_METS;
	private String m_exerciseIntensity;
	private boolean m_isActive;
	private boolean m_isDisplay;
	
	//OBJECT MEMBER
	private MCCExerciseCategory m_exerciseCategory;
	
	//CONSTRUCTORS
	public MCCExercise(Cursor sqlCursor, int startIndex) {
		Log.v(TAG, "::MCCExerciseCategory(cursor+offset)");

		m_mExerciseId 	= sqlCursor.getInt(startIndex + COLUMN_ROWID);
		m_sExerciseId 	= sqlCursor.getInt(startIndex + COLUMN_ROWSID);
		m_exerciseCategoryId = sqlCursor.getInt(startIndex + COLUMN_EXERCISECATEGORYID);
		m_exerciseName = sqlCursor.getString(startIndex + COLUMN_EXERCISENAME);
		m_exerciseDescription = sqlCursor.getString(startIndex + COLUMN_EXERCISEDESCRIPTION);
		m_METS 	= sqlCursor.getFloat(startIndex + COLUMN_METS);
		m_exerciseIntensity = sqlCursor.getString(startIndex + COLUMN_EXERCISEINTENSITY);
		// Integer flags are stored as 0 or nonzero; any nonzero value reads as true.
		m_isActive = (sqlCursor.getInt(startIndex + COLUMN_ISACTIVE) != 0);
		m_isDisplay = (sqlCursor.getInt(startIndex + COLUMN_DISPLAY) != 0);
		
		// COLUMN_DISPLAY + 1 is 9, so with startIndex 0 the category is read from column 9 on. The
		// query must select the category columns right after the exercise's nine.
		m_exerciseCategory = new MCCExerciseCategory(sqlCursor, startIndex + COLUMN_DISPLAY + 1);
	}
	
	public MCCExercise(JSONObject exercise) throws JSONException{
		// Zero stands for no local row, since the JSON carries only the server id.
		m_mExerciseId 		= 0; // not in the JSON
		m_sExerciseId		= exercise.getInt("ExerciseID");
		m_exerciseCategory	= new MCCExerciseCategory(exercise);
		m_exerciseName		= exercise.getString("ExerciseName");
		m_exerciseDescription= exercise.getString("ExerciseDescription");
		// The JSON number is read as a double and narrowed to float.
		m_METS 				= (float)exercise.getDouble("METS");
		m_exerciseIntensity	= exercise.getString("ExerciseIntensity");
		m_isDisplay			= exercise.getBoolean("Display");
		// The JSON has no active flag, so exercises built from it are always active.
		m_isActive = true;
	}
	
	/**
	 * Leaves all fields at their defaults. The category stays null because there is no setter for
	 * it.
	 */
	public MCCExercise() {
		
	}

	//=============================================================
	//PUBLIC METHODS
	//=============================================================
	public float getCaloriesBurned(float weight, float hours)
	{
		//calculate calories burned using:
		//calories burned = MET value x hours x body weight (kg)
		//1 pound = .45359237 kilograms
		double kilograms = weight * 0.45359237;
		// Example: 150 lb is 68.04 kg; at 8 METS for 0.5 hours that gives 272.16, which rounds to
		// 272. Math.round returns a long, which is widened back to float.
		return Math.round(kilograms * m_METS * hours);
	}
		
	
	//=============================================================
	//ACCESSORS
	public int getmExerciseId() { return m_mExerciseId; }
	public void setmExerciseId(int value) {	this.m_mExerciseId = value; }
	
	public int getsExerciseId() { return m_sExerciseId; }
	public void setsExerciseId(int value) { this.m_sExerciseId = value; }
	
	/**
	 * Only the cursor constructor or this setter fills the category id; the JSON constructor
	 * leaves it 0 even though it builds a category object.
	 */
	public int getExerciseCategoryId() { return m_exerciseCategoryId; }
	public void setExerciseCategoryId(int value) { this.m_exerciseCategoryId = value; }
	
	public String getExerciseName() { return m_exerciseName; }
	public void setExerciseName(String value) { this.m_exerciseName = value; }
	
	public String getExerciseDescription() { return m_exerciseDescription; }
	public void setExerciseDescription(String value) { this.m_exerciseDescription = value; }

	public float getMETS() { return m_METS; }
	public void setMETS(float value) { this.m_METS = value; }

	public String getExerciseIntensity() { return m_exerciseIntensity; }
	public void setExerciseIntensity (String value) { this.m_exerciseIntensity = value; }
	
	public boolean isActive() { return m_isActive; }
	public void setIsActive(boolean value) { this.m_isActive = value; }
	
	/**
	 * Mirrors the table's Display column; the cursor constructor sets it from a nonzero integer.
	 */
	public boolean getDisplayFlag() { return m_isDisplay; }
	public void setDisplayFlag(boolean value) { this.m_isDisplay = value; }
	
	public MCCExerciseCategory getExerciseCategory() { return m_exerciseCategory; }

}
