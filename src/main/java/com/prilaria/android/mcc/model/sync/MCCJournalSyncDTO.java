/*
 * Carries the journal sync exchange with the server: one constructor fills custom foods, journals
 * and exercises from a server response, while getJSONForSync builds the outgoing request on top of
 * the base ProductID/UserID object. The request adds application labels, a custom-food cutoff
 * taken from the user's last sync date, a journal date window, and the custom foods and journals
 * held in the lists. Callers fill the lists through the getters, which hand out the live lists,
 * and set the window dates before serializing, since unset dates fall back to the current moment.
 */
package com.prilaria.android.mcc.model.sync;

import android.util.Log;

import com.prilaria.android.mcc.model.MCCExercise;
import com.prilaria.android.mcc.model.MCCFoodHistory;
import com.prilaria.android.mcc.model.MCCJournal;
import com.prilaria.android.mcc.model.MCCUser;
import com.prilaria.android.mcc.util.JSONUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MCCJournalSyncDTO extends MCCSyncDTO
{
    // variables on the sync object that must be set
    private List<MCCFoodHistory> m_customFoods = new ArrayList<MCCFoodHistory>();
    /**
     * All three lists are created at declaration, so both constructors leave them non-null and an
     * empty food or journal list serializes as an empty JSON array.
     */
    private List<MCCJournal> m_journals = new ArrayList<MCCJournal>();
    private List<MCCExercise> m_exercises = new ArrayList<MCCExercise>();
    private Date m_startJournalEntryDate; // should always have a start/end date, even if it's just today.
    private Date m_endJournalEntryDate;

    public MCCJournalSyncDTO()
    {

    }

    // set up when we get the syncObject returned from the server.
    public MCCJournalSyncDTO(JSONObject json, MCCUser user)
    {
        super(json, user);

        // The three arrays are read in order; if any of the keys is missing, the exception is
        // logged and the constructor returns, so later lists stay empty while earlier ones keep
        // what was already added.
        try
        {
            JSONArray customFoodsArray = json.getJSONArray("CustomFoods");

            for (int i = 0; i < customFoodsArray.length(); i++)
            {
                JSONObject jsonObject = customFoodsArray.getJSONObject(i);
                MCCFoodHistory newCustomFood = new MCCFoodHistory(jsonObject);
                m_customFoods.add(newCustomFood);
            }

            JSONArray journalsArray = json.getJSONArray("Journals");

            for (int i = 0; i < journalsArray.length(); i++)
            {
                JSONObject jsonObject = journalsArray.getJSONObject(i);
                MCCJournal newJournal = new MCCJournal(jsonObject);
                m_journals.add(newJournal);
            }

            JSONArray exercisesArray = json.getJSONArray("Exercises");

            for (int i = 0; i < exercisesArray.length(); i++)
            {
                JSONObject jsonObject = exercisesArray.getJSONObject(i);
                MCCExercise newExercise = new MCCExercise(jsonObject);
                m_exercises.add(newExercise);
            }

        }
        catch (JSONException je)
        {
            Log.e("JSON Error", je.getMessage(), je);
            return;
        }
    }

    public String getSyncRequestMethod()
    {
        return "/v2/Sync";
    }

    public JSONObject getJSONForSync()
    {
        // ProductID and UserID are set by the base class
        JSONObject syncObject = super.getJSONForSync();
        try
        {
            syncObject.put("ApplicationName", "MCC 1.0");
            syncObject.put("ApplicationSource", "Mobile: Android");

            // m_user must be set, through the JSON constructor or setUser, before this call, as it
            // is dereferenced here.
            Date lastSyncDate = m_user.getLastSyncDate();

            // without a previous sync, use 1/1/1900 as the minimum date
            if (lastSyncDate == null)
            {
                // Month is zero-based in GregorianCalendar (Calendar.JANUARY is 0), so this gives 1
                // January 1900.
                lastSyncDate = new GregorianCalendar(1900, Calendar.JANUARY, 1).getTime();
            }
            syncObject.put("LastCustomFoodSyncDate", JSONUtil.getJSONStringForDate(lastSyncDate));

            // A null start or end date becomes the current moment, so with neither set the window
            // covers only the time of the call.
            String dateString = JSONUtil.getJSONStringForDate(m_startJournalEntryDate == null ? new Date()
                    : m_startJournalEntryDate);
            syncObject.put("StartJournalEntryDate", dateString);

            dateString = JSONUtil.getJSONStringForDate(m_endJournalEntryDate == null ? new Date()
                    : m_endJournalEntryDate);

            syncObject.put("EndJournalEntryDate", dateString);

            // set the CustomFoods objects

            JSONArray customFoods = new JSONArray();

            // Each food and journal serializes itself; a JSONException from any of them skips the
            // rest of the build.
            for (MCCFoodHistory foodHistory : m_customFoods)
            {
                customFoods.put(foodHistory.getJSONObject());
            }
            syncObject.put("CustomFoods", customFoods);

            // set the journal objects

            JSONArray journals = new JSONArray();

            for (MCCJournal journal : m_journals)
            {
                journals.put(journal.getJSONObject());
            }
            syncObject.put("Journals", journals);

        }
        catch (JSONException je)
        {
            Log.e("JSON Error", je.getMessage(), je);
            // On a JSON error the partly filled request is returned rather than null, holding
            // whatever was put before the failure.
            return syncObject;
        }
        return syncObject;
    }

    public List<MCCFoodHistory> getCustomFoods()
    {
        return m_customFoods;
    }

    public List<MCCJournal> getJournals()
    {
        return m_journals;
    }

    public Date getStartJournalEntryDate()
    {
        return m_startJournalEntryDate;
    }

    public void setStartJournalEntryDate(Date value)
    {
        m_startJournalEntryDate = value;
    }

    public Date getEndJournalEntryDate()
    {
        return m_endJournalEntryDate;
    }

    public void setEndJournalEntryDate(Date value)
    {
        m_endJournalEntryDate = value;
    }

    public List<MCCExercise> getExercises()
    {
        return m_exercises;
    }
}
