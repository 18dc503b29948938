package com.prilaria.android.mcc.model.sync;

import android.util.Log;

import com.prilaria.android.mcc.model.MCCUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for sync payloads: subclasses give the request path and extend the JSON with their own
 * fields.
 */
public abstract class MCCSyncDTO
{
    /**
     * Values compared against a user's sync status to decide what to send.
     */
    public static final int ActionNone = 0;
    public static final int ActionAdd = 1;
    public static final int ActionUpdate = 2;
    public static final int ActionDelete = 3;

    // variables on the sync object that must be set
    protected MCCUser m_user;

    // getters and setters
    public void setUser(MCCUser value)
    {
        m_user = value;

    }

    public MCCUser getUser()
    {
        return m_user;
    }

    public MCCSyncDTO(JSONObject json, MCCUser user)
    {
        Log.v("MCCJournalSyncDTO", "json = " + json);

        m_user = user;
    }

    public MCCSyncDTO()
    {
    }

    // response method must be defined on each type of object.
    public abstract String getSyncRequestMethod();

    public JSONObject getJSONForSync()
    {
        // ProductId is the same for all
        JSONObject json = new JSONObject();
        try
        {
            json.put("ProductID", 37);
            // m_user must be non-null here; a JSONException is swallowed, leaving the keys
            // possibly absent.
            json.put("UserID", m_user.getsUserId());
        }
        catch (JSONException je)
        {

        }
        return json;
    }
}
