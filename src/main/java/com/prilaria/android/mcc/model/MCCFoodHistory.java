/*
 * Holds one logged food: its serving, nutrient values, type flags, sync status and a source
 * string, keyed by a local and a server id. It moves between three forms: a database row read at
 * fixed column positions, a server JSON object read by the JSON constructor, and the JSON object
 * built by getJSONObject. The source string is filled only from JSON and has no accessor. Rows
 * read from the database therefore write it out as an empty string.
 */
package com.prilaria.android.mcc.model;

import android.database.Cursor;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MCCFoodHistory 
{
    private static final String TAG = "EDH::BaseApplication::MCC::FoodHistory";

	// Database table
	public static final String DATABASE_TABLE = "mFoodHistory";

	// Local identifier
	public static final String KEY_ROWID = "mFoodHistoryId";
	private static final int COLUMN_ROWID = 0;
	private int m_mFoodHistoryId;

	// Server identifier
	public static final String KEY_ROWSID = "sFoodHistoryId";
	private static final int COLUMN_ROWSID = 1;
	private int m_sFoodHistoryId;

	// FoodName column
	public static final String KEY_FOODNAME = "FoodName";
	/**
	 * The food name, serving and calorie column indices are public, unlike the rest, so code
	 * outside this class can use them. They are still offsets from the cursorOffset of the row
	 * block.
	 */
	public static final int COLUMN_FOODNAME = 2;
	private String m_foodName;

	// ServingSize column
	public static final String KEY_SERVINGSIZE = "ServingSize";
	public static final int COLUMN_SERVINGSIZE = 3;
	private float m_servingSize;

	// ServingUnit column
	public static final String KEY_SERVINGUNIT = "ServingUnit";
	public static final int COLUMN_SERVINGUNIT = 4;
	private String m_servingUnit;

	// Calories column
	public static final String KEY_CALORIES = "Calories";
	public static final int COLUMN_CALORIES = 5;
	private float m_calories;

	// TotalFat column
	public static final String KEY_TOTALFAT = "TotalFat";
	private static final int COLUMN_TOTALFAT = 6;
	private float m_totalFat;

	// SaturatedFat column
	public static final String KEY_SATURATEDFAT = "SaturatedFat";
	private static final int COLUMN_SATURATEDFAT = 7;
	private float m_saturatedFat;

	// Cholesterol column
	public static final String KEY_CHOLESTEROL = "Cholesterol";
	private static final int COLUMN_CHOLESTEROL = 8;
	private float m_cholesterol;

	// Sodium column
	public static final String KEY_SODIUM = "Sodium";
	private static final int COLUMN_SODIUM = 9;
	private float m_sodium;

	// Carbs column
	public static final String KEY_CARBS = "Carbs";
	private static final int COLUMN_CARBS = 10;
	private float m_carbs;

	// Protein column
	public static final String KEY_PROTEIN = "Protein";
	private static final int COLUMN_PROTEIN = 11;
	private float m_protein;

	// IsActive column
	public static final String KEY_ISACTIVE = "IsActive";
	private static final int COLUMN_ISACTIVE = 12;
	private boolean m_isActive;

	// IsUserFood column
	public static final String KEY_ISUSERFOOD = "IsUserFood";
	private static final int COLUMN_ISUSERFOOD = 13;
	private boolean m_isUserFood;

	// IsGeneric column
	public static final String KEY_ISGENERIC = "IsGeneric";
	private static final int COLUMN_ISGENERIC = 14;
	private boolean m_isGeneric;
	    
	// IsRestaurant column
	public static final String KEY_ISRESTAURANT = "IsRestaurant";
	private static final int COLUMN_ISRESTAURANT = 15;
	private boolean m_isRestaurant;
	    
	// IsStore column
	public static final String KEY_ISSTORE = "IsStore";
	private static final int COLUMN_ISSTORE = 16;
	private boolean m_isStore;
	    
	// SyncStatusId column
	public static final String KEY_SYNCSTATUSID = "mSyncStatusId";
	private static final int COLUMN_SYNCSTATUSID = 17;
	private int m_syncStatusId; 

	/**
	 * No column backs this field. Every constructor sets it to an empty string, so getJSONObject
	 * has a string to write even when JSON never supplied one.
	 */
	private String m_source;
	
	/**
	 * Every number starts at 0 and every flag at false. The name and the serving unit stay null
	 * until setters fill them.
	 */
	public MCCFoodHistory()
	{
		m_source = "";
		Log.v(TAG, "::MCCFoodHistory(INTERNAL)");
	}

	/**
	 * All 18 columns are read at fixed positions from cursorOffset, so the select must list them in
	 * exactly this order.
	 */
	public MCCFoodHistory(Cursor sqlCursor, int cursorOffset)
	{
		m_source = "";
		Log.v(TAG, "::MCCFoodHistory(cursor+offset)");
	
		// Each value is read at its COLUMN_ index plus cursorOffset. For example, with
		// cursorOffset 5 the food name comes from position 7 and the sync status from position 22.
		m_mFoodHistoryId = sqlCursor.getInt(COLUMN_ROWID + cursorOffset);
		m_sFoodHistoryId = sqlCursor.getInt(COLUMN_ROWSID + cursorOffset);
		
		m_foodName = sqlCursor.getString(COLUMN_FOODNAME + cursorOffset);
        m_servingSize = sqlCursor.getFloat(COLUMN_SERVINGSIZE + cursorOffset);
        m_servingUnit = sqlCursor.getString(COLUMN_SERVINGUNIT + cursorOffset);

        m_calories = sqlCursor.getFloat(COLUMN_CALORIES + cursorOffset);
        m_totalFat = sqlCursor.getFloat(COLUMN_TOTALFAT + cursorOffset);
        m_saturatedFat = sqlCursor.getFloat(COLUMN_SATURATEDFAT + cursorOffset);
        m_cholesterol = sqlCursor.getFloat(COLUMN_CHOLESTEROL + cursorOffset);
        m_sodium = sqlCursor.getFloat(COLUMN_SODIUM + cursorOffset);
        m_carbs = sqlCursor.getFloat(COLUMN_CARBS + cursorOffset);
        m_protein = sqlCursor.getFloat(COLUMN_PROTEIN + cursorOffset);
        
        // Flags are stored as integers, and any non-zero value reads as true.
        m_isActive = sqlCursor.getInt(COLUMN_ISACTIVE + cursorOffset) != 0;
        m_isUserFood = sqlCursor.getInt(COLUMN_ISUSERFOOD + cursorOffset) != 0;
        m_isGeneric = sqlCursor.getInt(COLUMN_ISGENERIC + cursorOffset) != 0;
        m_isRestaurant = sqlCursor.getInt(COLUMN_ISRESTAURANT + cursorOffset) != 0;
        m_isStore = sqlCursor.getInt(COLUMN_ISSTORE + cursorOffset) != 0;        
        // The sync status is the last of the 18 columns, at cursorOffset + 17. Columns appended
        // after this block in a joined query start at cursorOffset + 18.
        m_syncStatusId = sqlCursor.getInt(COLUMN_SYNCSTATUSID + cursorOffset);
	}
	
	public MCCFoodHistory(JSONObject obj) throws JSONException
	{
		m_source = "";
		// Every key read with a get method is required and throws JSONException when absent. Only
		// the four keys checked with has() are optional, and IsUserFood is not one of them.
		m_mFoodHistoryId = obj.getInt("mFoodHistoryID");
		m_sFoodHistoryId = obj.getInt("FoodHistoryID");
		m_foodName = obj.getString("FoodName");
        // Numbers arrive as doubles and are narrowed to float, so values can lose precision beyond
        // about seven significant digits.
        m_servingSize = (float) obj.getDouble("ServingSize");
        m_servingUnit = obj.getString("ServingUnit");
        m_calories = (float) obj.getDouble("Calories");
        m_totalFat = (float) obj.getDouble("TotalFat");
        m_saturatedFat = (float) obj.getDouble("SaturatedFat");
        m_cholesterol = (float) obj.getDouble("Cholesterol");
        m_sodium = (float) obj.getDouble("Sodium");
        m_carbs = (float) obj.getDouble("Carbohydrate");
        m_protein = (float) obj.getDouble("Protein");
        // The entry is active only when the server marks it both active and most recent. For
        // example, IsActive true with IsMostRecent false gives an inactive entry.
        m_isActive = obj.getBoolean("IsActive") && obj.getBoolean("IsMostRecent");
        m_syncStatusId = obj.getInt("ActionType");
        m_isUserFood = obj.getBoolean("IsUserFood");
        // optional flags default to false when absent
        if (obj.has("IsGeneric"))
        	m_isGeneric	 = obj.getBoolean("IsGeneric");
        else
        	m_isGeneric = false;
        if (obj.has("IsRestaurant"))
        	m_isRestaurant	 = obj.getBoolean("IsRestaurant");
        else
        	m_isRestaurant = false;
        if (obj.has("IsStore"))
        	m_isStore	 = obj.getBoolean("IsStore");
        else
        	m_isStore = false;
        // With no Source key, the source keeps the empty string set at the top of the constructor.
        if (obj.has("Source"))
        	m_source = obj.getString("Source");
	}

	/**
	 * Writes every key the JSON constructor reads, so the result can be passed back into that
	 * constructor.
	 */
	public JSONObject getJSONObject() throws JSONException
	{
		JSONObject obj = new JSONObject();

        obj.put("mFoodHistoryID", m_mFoodHistoryId);
        obj.put("FoodHistoryID", m_sFoodHistoryId);
        obj.put("FoodName", m_foodName);
        // Numbers are written as strings, so 2.5f goes out as "2.5". The JSON constructor still
        // reads them, because getDouble also accepts numeric strings.
        obj.put("ServingSize", m_servingSize + "");
        obj.put("ServingUnit", m_servingUnit);
        obj.put("Calories", m_calories + "");
        obj.put("TotalFat", m_totalFat + "");
        obj.put("SaturatedFat", m_saturatedFat + "");
        obj.put("Cholesterol", m_cholesterol + "");
        obj.put("Sodium", m_sodium + "");
        obj.put("Carbohydrate", m_carbs + "");
        obj.put("Protein", m_protein + "");
        // Both flags come from one field. An entry read in with IsActive true and IsMostRecent
        // false is therefore written back with both false.
        obj.put("IsActive", m_isActive);
        obj.put("IsMostRecent", m_isActive);
        // The sync status goes out under ActionType, the same key the JSON constructor reads it
        // from.
        obj.put("ActionType", m_syncStatusId);
        obj.put("IsUserFood", m_isUserFood);
        obj.put("IsGeneric", m_isGeneric);
        obj.put("IsRestaurant", m_isRestaurant);
        obj.put("IsStore", m_isStore);
        obj.put("Source", m_source);
		
		return obj;
	}
	
	public int getmFoodHistoryId() 
	{
		return m_mFoodHistoryId;
	}

	public void setmFoodHistoryId(int mFoodHistoryId) 
	{
		m_mFoodHistoryId = mFoodHistoryId;
	}

	public int getsFoodHistoryId() 
	{
		return m_sFoodHistoryId;
	}

	public void setsFoodHistoryId(int sFoodHistoryId) 
	{
		m_sFoodHistoryId = sFoodHistoryId;
	}
	
	public String getFoodName() {
		return m_foodName;
	}

	public void setFoodName(String foodName) {
		m_foodName = foodName;
	}

	public float getServingSize() {
		return m_servingSize;
	}

	public void setServingSize(float servingSize) {
		m_servingSize = servingSize;
	}

	public String getServingUnit() {
		return m_servingUnit;
	}

	public void setServingUnit(String servingUnit) {
		m_servingUnit = servingUnit;
	}

	public float getCalories() {
		return m_calories;
	}

	public void setCalories(float calories) {
		m_calories = calories;
	}

	public float getTotalFat() {
		return m_totalFat;
	}

	public void setTotalFat(float totalFat) {
		m_totalFat = totalFat;
	}

	public float getSaturatedFat() {
		return m_saturatedFat;
	}

	public void setSaturatedFat(float saturatedFat) {
		m_saturatedFat = saturatedFat;
	}

	public float getCholesterol() {
		return m_cholesterol;
	}

	public void setCholesterol(float cholesterol) {
		m_cholesterol = cholesterol;
	}

	public float getSodium() {
		return m_sodium;
	}

	public void setSodium(float sodium) {
		m_sodium = sodium;
	}

	public float getCarbs() {
		return m_carbs;
	}

	public void setCarbs(float carbs) {
		m_carbs = carbs;
	}

	public float getProtein() {
		return m_protein;
	}

	public void setProtein(float protein) {
		m_protein = protein;
	}

	public boolean isActive() {
		return m_isActive;
	}

	public void setIsActive(boolean isActive) {
		m_isActive = isActive;
	}
	
	public boolean isUserFood() {
		return m_isUserFood;
	}

	public void setIsUserFood(boolean isUserFood) {
		m_isUserFood = isUserFood;
	}

	public boolean isGeneric() {
		return m_isGeneric;
	}

	public void setIsGeneric(boolean isGeneric) {
		m_isGeneric = isGeneric;
	}

	public boolean isRestaurant() {
		return m_isRestaurant;
	}

	public void setIsRestaurant(boolean isRestaurant) {
		m_isRestaurant = isRestaurant;
	}

	public boolean isStore() {
		return m_isStore;
	}

	public void setIsStore(boolean isStore) {
		m_isStore = isStore;
	}

	public int getSyncStatusId() {
		return m_syncStatusId;
	}

	public void setSyncStatusId(int syncStatusId) {
		m_syncStatusId = syncStatusId;
	}
	
}
