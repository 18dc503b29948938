/*
 * Represents one exercise logged in a journal, with its duration, the weight recorded with it and
 * the exercise itself. The local id, server id and sync status live in inherited base fields. An
 * entry is built from a positioned cursor row, from a server JSON object, or empty, and
 * getJSONObject writes it back under the same keys the JSON constructor reads. The journal id is
 * set only from the cursor or the setter; neither JSON direction carries it.
 */
package com.prilaria.android.mcc.model;

import android.database.Cursor;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MCCExerciseJournalEntry extends MCCJournalEntryBase 
{
    private static final String TAG = "EDH::BaseApplication::MCC::ExerciseJournalEntry";

    // Database table
    public static final String DATABASE_TABLE = "mExerciseJournalEntry";
	
	// Local identifier 
	public static final String KEY_ROWID = "mExerciseJournalEntryId";
	private static final int COLUMN_ROWID = 0;
	
	// mExerciseId column; the exercise's own columns start at this index
	public static final String KEY_EXERCISEID = "mExerciseId";
	/**
	 * Position 7 comes after the entry columns read here (0, 1 and 3 to 6; position 2 is not
	 * read). The nested exercise reads its own fixed layout starting at cursorOffset + 7.
	 */
	private static final int COLUMN_EXERCISE = 7;
	private MCCExercise m_exercise;
	
	// mJournalId column
	public static final String KEY_JOURNALID = "mJournalId";
	private static final int COLUMN_JOURNALID = 3;
	private int m_journalId;
	
	// Duration column
	public static final String KEY_DURATION = "DurationMins";
	private static final int COLUMN_DURATION = 4;
	private int m_duration;
	
	// CurrentWeightLbs column
	public static final String KEY_CURRENTWEIGHT = "CurrentWeightLbs";
	private static final int COLUMN_CURRENTWEIGHT = 5;
	private float m_currentWeight;
	
	// SyncStatus column
	public static final String KEY_SYNCSTATUSID = "SyncStatusId";
	private static final int COLUMN_SYNCSTATUSID = 6;
	
	// Server identifier
	public static final String KEY_ROWSID = "sExerciseJournalEntryId";
	private static final int COLUMN_ROWSID = 1;
	
	/**
	 * Expects the entry's columns at offsets 0 to 6 from cursorOffset, then the exercise's columns
	 * from cursorOffset + 7; reordering the select breaks both.
	 */
	public MCCExerciseJournalEntry(Cursor sqlCursor, int cursorOffset) 
	{
		Log.v(TAG, "::MCCExerciseJournalEntry(cursor+offset)");
		
		m_mJournalEntryId	= sqlCursor.getInt(COLUMN_ROWID + cursorOffset); 
		m_sJournalEntryId	= sqlCursor.getInt(COLUMN_ROWSID + cursorOffset);
		m_journalId			= sqlCursor.getInt(COLUMN_JOURNALID + cursorOffset);
		m_duration			= sqlCursor.getInt(COLUMN_DURATION + cursorOffset);
		m_currentWeight		= sqlCursor.getFloat(COLUMN_CURRENTWEIGHT + cursorOffset);
		m_syncStatusId		= sqlCursor.getInt(COLUMN_SYNCSTATUSID + cursorOffset);
		// The exercise is read from the same row at the cursor's current position. Nothing here
		// moves the cursor.
		m_exercise 			= new MCCExercise(sqlCursor, COLUMN_EXERCISE + cursorOffset);
	}
	
	public MCCExerciseJournalEntry(JSONObject obj) throws JSONException
	{
        m_sJournalEntryId	= obj.getInt("ExerciseJournalEntryId");
        m_mJournalEntryId	= obj.getInt("mExerciseJournalEntryId");
		m_duration			= obj.getInt("DurationMinutes");
		m_currentWeight		= (float)obj.getDouble("CurrentWeight");
		// The server sends only the exercise id, so the nested exercise holds just its server id.
		// Its other fields keep whatever MCCExercise's no-argument constructor leaves in them.
		m_exercise			= new MCCExercise();
		m_exercise.setsExerciseId(obj.getInt("ExerciseId"));
		// The JSON key ActionType maps to the sync status field, both here and in getJSONObject.
		m_syncStatusId		= obj.getInt("ActionType");
	}

    public JSONObject getJSONObject() throws JSONException
    {
        JSONObject obj = new JSONObject();
        obj.put("ExerciseJournalEntryId", m_sJournalEntryId);
        obj.put("mExerciseJournalEntryId", m_mJournalEntryId);
        // The exercise must not be null here. An entry made with the no-argument constructor needs
        // setExercise before this call, or this line throws NullPointerException.
        obj.put("ExerciseId", m_exercise.getsExerciseId());
        obj.put("DurationMinutes", m_duration);
        obj.put("CurrentWeight", m_currentWeight);
        obj.put("ActionType", m_syncStatusId);

        return obj;
    }

    public MCCExerciseJournalEntry() 
	{
		Log.v(TAG, "::MCCExerciseJournalEntry(INTERNAL)");
		
	}

	public MCCExercise getExercise() {
		return m_exercise;
	}

	public void setExercise(MCCExercise exercise) {
		m_exercise = exercise;
	}

	public void setJournalId(int journalId) {
		m_journalId = journalId;
	}
    public int getJournalId() {
        return m_journalId;
    }

	public void setDuration(int duration) {
		m_duration = duration;
	}
	public int getDuration() {
		return m_duration;
	}

	public float getCurrentWeight() {
		return m_currentWeight;
	}
	
	public void setCurrentWeight(float currentWeight) {
		m_currentWeight = currentWeight;
	}
}
