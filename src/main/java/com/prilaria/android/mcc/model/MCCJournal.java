/*
 * Represents one user's journal for one date: local and server ids, a sync status, and two lists
 * of food entries and exercise entries. The cursor constructor reads the journal columns, then
 * walks forward over the joined rows that share its local id. It builds an entry from each
 * non-null food or exercise block and leaves the cursor on the journal's last row. The JSON
 * constructor reads the same structure from the server and getJSONObject writes it back. The id
 * lookups search the lists by each entry's local id.
 */
package com.prilaria.android.mcc.model;

import android.database.Cursor;
import android.util.Log;

import com.prilaria.android.mcc.util.DateUtil;
import com.prilaria.android.mcc.util.JSONUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MCCJournal
{
    private static final String TAG = "EDH::BaseApplication::MCC::Journal";
    private static final String ENDL = "\n";
    private static final String TAB = "\t";
    /**
     * toString uses this to lay out one "key: value" line per field, with a tab after the colon.
     */
    private static final String COLON = ":" + TAB;

    // Database table
    public static final String DATABASE_TABLE = "mJournal";

    // Local identifier key
    public static final String KEY_ROWID = "mJournalId";

    // Local identifier key column index
    private static final int COLUMN_ROWID = 0;

    // Server identifier key
    public static final String KEY_ROWSID = "sJournalId";

    // Server identifier key column index
    private static final int COLUMN_ROWSID = 1;

    // Inline object Id key for mUserId column
    public static final String KEY_USERID = "mUserId";

    // Inline object Id key column index for mUserId
    private static final int COLUMN_USERID = COLUMN_ROWSID + 1;

    // JournalDate key
    public static final String KEY_JOURNALDATE = "JournalDate";

    // JournalDate column index
    private static final int COLUMN_JOURNALDATE = COLUMN_USERID + 1;

    // SyncStatus key 
    public static final String KEY_SYNCSTATUSID = "mSyncStatusId";

    // SyncStatus column index
    private static final int COLUMN_SYNCSTATUSID = COLUMN_JOURNALDATE + 1;

    /**
     * The cursor constructor fills these from positions 0 to 4 after the offset: local id, server
     * id, user id, date and sync status. The index constants after COLUMN_ROWSID each add 1 to the
     * one before, giving 2, 3 and 4.
     */
    private int m_mJournalId;
    private int m_sJournalId;
    private int m_userId;
    private Date m_journalDate;
    private int m_syncStatusId;

    // Journal entries
    private List<MCCJournalEntry> m_journalEntries = new ArrayList<MCCJournalEntry>();
    /**
     * Both lists start empty and grow in row or array order. The getters return these same lists,
     * so a caller that adds to them changes the journal.
     */
    private List<MCCExerciseJournalEntry> m_exerciseJournalEntries = new ArrayList<MCCExerciseJournalEntry>();

    /**
     * Expects a joined cursor: journal columns at cursorOffset to cursorOffset + 4, food entry
     * columns from cursorOffset + 5, exercise entry columns from cursorOffset + 39, one row per
     * entry, sorted so a journal's rows are adjacent.
     */
    public MCCJournal(Cursor sqlCursor, int cursorOffset)
    {
        Log.d(TAG, "::MCCJournal(cursor+offset)");

        m_mJournalId = sqlCursor.getInt(COLUMN_ROWID + cursorOffset);
        m_sJournalId = sqlCursor.getInt(COLUMN_ROWSID + cursorOffset);
        m_userId = sqlCursor.getInt(COLUMN_USERID + cursorOffset);
        try
        {
            // If the stored date string fails to parse, the stack trace is printed, the date stays
            // null and construction goes on.
            m_journalDate = getJournalDateFromCursor(sqlCursor, cursorOffset);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        m_syncStatusId = sqlCursor.getInt(COLUMN_SYNCSTATUSID + cursorOffset);

        // grab the JournalEntries for our cached Journal
        while (!sqlCursor.isAfterLast())
        {
            // The loop starts on the current row, which must already be this journal's first row.
            // That row is where m_mJournalId was just read, so the first check always matches.
            if (sqlCursor.getInt(COLUMN_ROWID + cursorOffset) != m_mJournalId)
            {
                // this row belongs to the next journal; step back onto the
                // last row of this one
                sqlCursor.moveToPrevious();
                // We were able to grab all journal entries associated for the Journal
                break;
            }

            // The food block starts at COLUMN_JOURNALDATE + 2, that is 3 + 2 = 5, right after the
            // sync status. A NULL there means the row carries no food entry.
            if (!sqlCursor.isNull(COLUMN_JOURNALDATE + 2 + cursorOffset))
            {
                MCCJournalEntry journalEntry = new MCCJournalEntry(sqlCursor, COLUMN_JOURNALDATE + 2 + cursorOffset);
                m_journalEntries.add(journalEntry);
            }
            // The exercise block starts 34 columns after the food block, at 3 + 2 + 34 = 39 from
            // the offset. Each block is checked on its own, so one row can add a food entry, an
            // exercise entry, both or neither.
            if (!sqlCursor.isNull(COLUMN_JOURNALDATE + 2 + 34 + cursorOffset))
            {
            	MCCExerciseJournalEntry exerciseEntry = new MCCExerciseJournalEntry(sqlCursor, COLUMN_JOURNALDATE + 2 + 34 + cursorOffset);
            	m_exerciseJournalEntries.add(exerciseEntry);
            }

            // When the rows run out, the cursor ends after the last row rather than on it. A
            // caller moving on with moveToNext must handle both end states.
            sqlCursor.moveToNext();
        }
    }

    /**
     * Ids and sync status stay 0 and both lists stay empty until set.
     */
    public MCCJournal(MCCUser user, Date journalDate)
    {
        Log.d(TAG, "::MCCJournal(INTERNAL)");

        m_userId = user.getmUserId();
        m_journalDate = journalDate;
    }
    
    public MCCJournal(JSONObject obj) throws JSONException
	{
        // The journal's ids and date are read from keys named JournalEntry. The user id is not
        // read and stays 0, and the sync status is set to 0.
        m_mJournalId = obj.getInt("mJournalEntryID");
        m_sJournalId = obj.getInt("JournalEntryID");
        m_journalDate = JSONUtil.getDateFromJSONString(obj.getString("JournalEntryDate"));
        m_syncStatusId = 0;
        
        // Both arrays must be present, even if empty, or getJSONArray throws JSONException.
        JSONArray arrayMFoodEntries = obj.getJSONArray("JournalEntries");
        for (int i = 0; i < arrayMFoodEntries.length(); i++)
        {
        	MCCJournalEntry journalEntry = new MCCJournalEntry(arrayMFoodEntries.getJSONObject(i));
        	m_journalEntries.add(journalEntry);
        }
        
        JSONArray arrayMExerciseEntries = obj.getJSONArray("ExerciseJournalEntries");
        for (int i = 0; i < arrayMExerciseEntries.length(); i++)
        {
        	MCCExerciseJournalEntry exerciseJournalEntry = new MCCExerciseJournalEntry(arrayMExerciseEntries.getJSONObject(i));
        	m_exerciseJournalEntries.add(exerciseJournalEntry);
        }
    }

	@Override
	public String toString()
    {
        String retStr = "";
        retStr += TAG + ENDL;
        retStr += KEY_ROWID + COLON + Integer.toString(m_mJournalId) + ENDL;
        retStr += KEY_ROWSID + COLON + Integer.toString(m_sJournalId) + ENDL;
        retStr += KEY_USERID + COLON + Integer.toString(m_userId) + ENDL;
        retStr += KEY_JOURNALDATE + COLON + m_journalDate.toString() + ENDL;
        retStr += KEY_SYNCSTATUSID + COLON + Integer.toString(m_syncStatusId) + ENDL;
        return retStr;
    }
	
	/**
	 * Static, so a date can be read from a row without building a journal. The offset is the start
	 * of the journal block, and the date string comes from offset + 3.
	 */
	public static Date getJournalDateFromCursor(Cursor sqlCursor, int offset) throws ParseException
	{
		return DateUtil.getDatabaseDateFormatter().parse(sqlCursor.getString(COLUMN_JOURNALDATE + offset));
	}
	
	/**
	 * Neither the user id nor the sync status is written, so a journal passed back through the
	 * JSON constructor has both at 0.
	 */
	public JSONObject getJSONObject() throws JSONException
	{
		JSONObject obj = new JSONObject();

		JSONArray arrayMFoodEntries = new JSONArray();
		Iterator<MCCJournalEntry> iteratorMFoodEntries = m_journalEntries.iterator();
		while (iteratorMFoodEntries.hasNext())
		{
			MCCJournalEntry eachMJournalEntry = iteratorMFoodEntries.next();
			arrayMFoodEntries.put(eachMJournalEntry.getJSONObject());
		}
		obj.put("JournalEntries", arrayMFoodEntries);
		obj.put("mJournalEntryID", m_mJournalId);
		obj.put("JournalEntryID", m_sJournalId);
		obj.put("JournalEntryDate", JSONUtil.getJSONStringForDate(m_journalDate));
		
		JSONArray arrayMExerciseEntries = new JSONArray();
		Iterator<MCCExerciseJournalEntry> iteratorMExerciseEntries = m_exerciseJournalEntries.iterator();
		while (iteratorMExerciseEntries.hasNext())
		{
			MCCExerciseJournalEntry eachMExerciseEntry = iteratorMExerciseEntries.next();
			arrayMExerciseEntries.put(eachMExerciseEntry.getJSONObject());
		}
        obj.put("ExerciseJournalEntries", arrayMExerciseEntries);
		
		return obj;
	}

	public List<MCCJournalEntry> getJournalEntries() 
	{
		return m_journalEntries;
	}

	public List<MCCExerciseJournalEntry> getExerciseJournalEntries() 
	{
		return m_exerciseJournalEntries;
	}
	
	public int getmJournalId() 
	{
		return m_mJournalId;
	}

	public void setmJournalId(int mJournalId) 
	{
		m_mJournalId = mJournalId;
	}

	public int getsJournalId() 
	{
		return m_sJournalId;
	}

	public void setsJournalId(int sJournalId) 
	{
		m_sJournalId = sJournalId;
	}

	public int getUserId() 
	{
		return m_userId;
	}

	public void setUserId(int userId) 
	{
		m_userId = userId;
	}

	public Date getJournalDate() 
	{
		return m_journalDate;
	}

	public void setJournalDate(Date journalDate) 
	{
		m_journalDate = journalDate;
	}

	public int getSyncStatusId() 
	{
		return m_syncStatusId;
	}

	public void setSyncStatusId(int syncStatusId) 
	{
		m_syncStatusId = syncStatusId;
	}

    /**
     * Linear search on each food entry's local id. Returns the first match, or null when no entry
     * has that id.
     */
    public MCCJournalEntry getJournalEntryById(int journalEntryId)
    {
        Log.d(TAG, "::getJournalEntryById()");

        Iterator<MCCJournalEntry> it = m_journalEntries.iterator();
        while (it.hasNext())
        {
            MCCJournalEntry entry = it.next();
            if (entry.getmJournalEntryId() == journalEntryId)
            {
                return entry;
            }
        }

        return null;
    }

    /**
     * Same search over the exercise entries only. A food entry with a matching id is never
     * returned.
     */
    public MCCExerciseJournalEntry getExerciseJournalEntryById(int journalEntryId)
    {
        Log.d(TAG, "::getExerciseJournalEntryById()");

        Iterator<MCCExerciseJournalEntry> it = m_exerciseJournalEntries.iterator();
        while(it.hasNext()) {
        	MCCExerciseJournalEntry entry = it.next();
        	if (entry.getmJournalEntryId() == journalEntryId)
        		return entry;
        }
        
        return null;
    }
}
