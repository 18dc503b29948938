/*
 * Represents one weight reading for a user, built from a database cursor row, from a server JSON
 * object, or directly from values, and turned back into JSON for upload. The sync status starts at
 * 0 in every constructor except the cursor one, which reads it from the row.
 */
package com.prilaria.android.mcc.model;

import android.database.Cursor;
import android.util.Log;

import com.prilaria.android.mcc.util.DateUtil;
import com.prilaria.android.mcc.util.JSONUtil;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MCCUserWeightHistory
{

    private static final String TAG = "EDH::BaseApplication::MCC::UserWeightHistory";

    /**
     * These are offsets added to cursorOffset; the date column holds text in the database date
     * format, not a numeric timestamp.
     */
    private static final int COLUMN_USERID = 0;
    private static final int COLUMN_WEIGHT = 1;
    private static final int COLUMN_DATE = 2;
    private static final int COLUMN_SYNCSTATUSID = 3;

    // database fields
    private int m_userId;
    private Date m_date;
    private float m_weight;
    private int m_syncStatusId = 0;

    public MCCUserWeightHistory(Cursor sqlCursor, int cursorOffset)
    {
        Log.v(TAG, "::MCCUserWeightHistory(cursor)");
        this.m_userId = sqlCursor.getInt(cursorOffset + COLUMN_USERID);

        this.m_weight = sqlCursor.getFloat(cursorOffset + COLUMN_WEIGHT);
        try
        {
            // If the stored text does not parse, the stack trace is printed and m_date stays null.
            this.m_date = DateUtil.getDatabaseDateFormatter().parse(sqlCursor.getString(cursorOffset + COLUMN_DATE));
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        this.m_syncStatusId = sqlCursor.getInt(cursorOffset + COLUMN_SYNCSTATUSID);
    }

    /**
     * Only the value and creation date are read from the JSON; the user id is not and stays 0.
     */
    public MCCUserWeightHistory(JSONObject json) throws JSONException
    {
        m_syncStatusId = 0;

        m_weight = (float) json.getDouble("Value");
        m_date = JSONUtil.getDateFromJSONString(json.getString("DateCreated"));
    }

    public MCCUserWeightHistory(int userId, float weight, Date date)
    {
        m_syncStatusId = 0;

        m_userId = userId;
        m_weight = weight;
        m_date = date;
    }

    public JSONObject getJSONObject() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("DateCreated", JSONUtil.getJSONStringForDate(m_date));
        json.put("Unit", "lbs.");
        // The weight goes out as a string, so 150.5f becomes "150.5", and the unit is always sent
        // as pounds whatever the stored value.
        json.put("Value", "" + m_weight);

        return json;
    }

    public int getUserId()
    {
        return this.m_userId;
    }

    public void setUserId(int value)
    {
        this.m_userId = value;
    }

    public float getWeight()
    {
        return m_weight;
    }

    public void setWeight(float value)
    {
        m_weight = value;
    }

    public Date getDate()
    {
        return m_date;
    }

    public void setDate(Date value)
    {
        m_date = value;
    }

    public int getSyncStatusId()
    {
        return m_syncStatusId;
    }

    public void setSyncStatusId(int value)
    {
        m_syncStatusId = value;
    }

}
