/*
 * Maps one food journal entry between a database cursor row, a sync JSON object and Java fields,
 * and holds its meal type and food history as nested objects. The cursor constructor reads the
 * entry's own columns at an offset. It then hands the same cursor to MCCMealType and
 * MCCFoodHistory at later offsets, so the query must lay out the three column groups in that
 * order. The JSON constructor and getJSONObject carry the ids of the entry, its food history and
 * its meal type, plus calories, servings and the sync status, which travels as ActionType. The
 * entry ids and the sync status are inherited from MCCJournalEntryBase.
 */
package com.prilaria.android.mcc.model;

import android.database.Cursor;
import android.util.Log;

import com.prilaria.android.mcc.util.DateUtil;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MCCJournalEntry extends MCCJournalEntryBase {

	private static final String TAG = "EDH::BaseApplication::MCC::JournalEntry";
	
	public static final String DATABASE_TABLE = "mJournalEntry";
	public static final String KEY_ROWID = "mJournalEntryId";
	public static final String KEY_ROWSID = "sJournalEntryId";
	public static final String KEY_FOODHISTORYID = "mFoodHistoryId";
	public static final String KEY_JOURNALID = "mJournalId";
	public static final String KEY_CALORIES = "Calories";
	public static final String KEY_SERVINGS = "Servings";
	public static final String KEY_DATECREATED = "DateCreated";
	public static final String KEY_ISACTIVE = "IsActive";
	public static final String KEY_SYNCSTATUSID = "mSyncStatusId";
	public static final String KEY_MEALTYPEID = "mMealTypeId";
	
	/**
	 * Positions are relative to the cursor offset; positions 2 and 8 are not read here.
	 */
	private static final int COLUMN_ROWID = 0;
	private static final int COLUMN_ROWSID = 1;
	private static final int COLUMN_JOURNALID = 3;
	private static final int COLUMN_CALORIES = 4;
	private static final int COLUMN_SERVINGS = 5;
	private static final int COLUMN_DATECREATED = 6;
	private static final int COLUMN_ISACTIVE = 7;
	private static final int COLUMN_SYNCSTATUSID = 9;
	private static final int COLUMN_MEALTYPE = 10;
	private int m_journalId;	
	private float m_calories;
	private float m_servings;
	private Date m_dateCreated;
	private boolean m_isActive;
	private MCCMealType m_mealType;
	private MCCFoodHistory m_foodHistory;
	/**
	 * The meal type takes five positions starting at 10 (its columns 0 to 4), so the food history
	 * begins at 15; with an offset of 3 it is read from column 18.
	 */
	private static final int COLUMN_FOODHISTORY = 15;
	
	/**
	 * cursorOffset is the index of this entry's first column in the row, so the same layout can be
	 * read from a wider joined query.
	 */
	public MCCJournalEntry(Cursor sqlCursor, int cursorOffset) {
		super();
		Log.v(TAG, "::MCCJournalEntry(cursor+offset)");
		
		m_mJournalEntryId = sqlCursor.getInt(COLUMN_ROWID + cursorOffset);
		m_sJournalEntryId = sqlCursor.getInt(COLUMN_ROWSID + cursorOffset);
		m_journalId = sqlCursor.getInt(COLUMN_JOURNALID + cursorOffset);
		m_calories = sqlCursor.getFloat(COLUMN_CALORIES + cursorOffset);
		m_servings = sqlCursor.getFloat(COLUMN_SERVINGS + cursorOffset);
		
		// A null date string makes parse throw NullPointerException and an unparsable one throws
		// ParseException; both are caught and leave m_dateCreated null.
		try {
			m_dateCreated = DateUtil.getDatabaseDateFormatter().parse(sqlCursor.getString(COLUMN_DATECREATED + cursorOffset));
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (NullPointerException npe) {
			Log.d(TAG, "ASSERT -- Date is null");
		}
		// Any nonzero stored value counts as active.
		m_isActive = sqlCursor.getInt(COLUMN_ISACTIVE + cursorOffset) != 0;
		m_syncStatusId = sqlCursor.getInt(COLUMN_SYNCSTATUSID + cursorOffset);
		
		m_mealType = new MCCMealType(sqlCursor, COLUMN_MEALTYPE + cursorOffset);
		m_foodHistory = new MCCFoodHistory(sqlCursor, COLUMN_FOODHISTORY + cursorOffset);
	}
	
	/**
	 * This is an empty constructor to keep track of this object (INTERNAL)
	 */
	public MCCJournalEntry() {
		super();
		Log.v(TAG, "::MCCJournalEntry(INTERNAL)");
	}
	
	public MCCJournalEntry(JSONObject json) throws JSONException {
		super();

		// getInt throws JSONException when a key is absent, so a missing entry id, FoodHistoryID,
		// Calories, ServingSize, MealTypeID or ActionType aborts construction.
		m_mJournalEntryId = json.getInt("mFoodJournalEntryID");
		m_sJournalEntryId = json.getInt("FoodJournalEntryID");

		//Food History fields
		m_foodHistory = new MCCFoodHistory();
		// The local food history id is optional and stays 0 when absent; the local meal type id
		// below is handled the same way.
		if (json.has("mFoodHistoryID")) {
			m_foodHistory.setmFoodHistoryId(json.getInt("mFoodHistoryID"));
		}
		m_foodHistory.setsFoodHistoryId(json.getInt("FoodHistoryID"));
		
		m_calories = (float) json.getDouble("Calories");
		m_servings = (float) json.getDouble("ServingSize");
		// Entries built from JSON are always marked active; the journal id and creation date are
		// not set here.
		m_isActive = true;
		m_mealType = new MCCMealType();
		if (json.has("mMealTypeID")) {	
			m_mealType.setmMealTypeId(json.getInt("mMealTypeID"));
		}
		m_mealType.setsMealTypeId(json.getInt("MealTypeID"));
		m_syncStatusId = json.getInt("ActionType");
	}
	
	/**
	 * Writes the same keys the JSON constructor reads, and needs non-null m_foodHistory and
	 * m_mealType. Both constructors that read data set them, but the empty constructor leaves them
	 * for the setters.
	 */
	public JSONObject getJSONObject() throws JSONException {
		JSONObject jo = new JSONObject();

		jo.put("mFoodJournalEntryID", m_mJournalEntryId);
		jo.put("FoodJournalEntryID", m_sJournalEntryId);
		
		jo.put("FoodHistoryID", m_foodHistory.getsFoodHistoryId());
		jo.put("mFoodHistoryID", m_foodHistory.getmFoodHistoryId());
		
		// Calories and servings are written as text built from the float, e.g. 1.5f becomes "1.5".
		jo.put("Calories", "" + m_calories);
		jo.put("ServingSize", "" + m_servings);
		jo.put("mMealTypeID", m_mealType.getmMealTypeId());
		jo.put("MealTypeID", m_mealType.getsMealTypeId());
		
		jo.put("ActionType", m_syncStatusId);
		return jo;
	}
	
	
	
	
/**
 * FOOD HISTORY ID
 * @return
 */
	public int getFoodHistoryId() {
		return m_foodHistory.getmFoodHistoryId();
	}
	/**
	 * Replaces the whole food history with a new object carrying only this local id, so the
	 * previous object's server id and other data are dropped.
	 */
	public void setFoodHistoryId(int value) {
		m_foodHistory = new MCCFoodHistory();
		m_foodHistory.setmFoodHistoryId(value);
	}
/**
 * JOURNAL ID
 * @return
 */
	public int getJournalId() {
		return m_journalId;
	}
	public void setJournalId(int value) {
		m_journalId = value;
	}

/**
 * CALORIE COUNT
 * @return
 */
	public float getCalories() {
		return m_calories;
	}
	public void setCalories(float value) {
		m_calories = value;
	}

/**
 * # OF SERVINGS
 * @return
 */
	public float getServings() {
		return m_servings;
	}
	public void setServings(float value) {
		m_servings = value;
	}
/**
 * DATE CREATED
 * @return
 */
	public Date getDateCreated() {
		return m_dateCreated;
	}
	public void setDateCreated(Date value) {
		m_dateCreated = value;
	}
	
/**
 * ACTIVE?
 * @return
 */
	public boolean isActive() {
		return m_isActive;
	}
	public void setIsActive(boolean isActive) {
		m_isActive = isActive;
	}
	
	public int getMealTypeId() {
		return m_mealType.getmMealTypeId();
	}
	/**
	 * Like setFoodHistoryId, this builds a fresh meal type that carries only the local id,
	 * dropping the previous one's server id, name and sort order.
	 */
	public void setMealTypeId(int id) {
		m_mealType = new MCCMealType();
		m_mealType.setmMealTypeId(id);
	}
	
	public MCCFoodHistory getFoodHistory() {
		return m_foodHistory;
	}
	public void setFoodHistory(MCCFoodHistory foodHistory) {
		m_foodHistory = foodHistory;
	}
	
	public MCCMealType getMealType() {
		return m_mealType;
	}
	public void setMealType(MCCMealType mealType) {
		m_mealType = mealType;
	}
}
