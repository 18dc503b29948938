/*
 * Sends a journal or user sync DTO to the server as a JSON POST and turns the JSON reply into a
 * new DTO of the same kind. Each send method stores the DTO and a kind flag, then runs the
 * inherited token-retry request. That request calls getHttpRequest, getURLString, handleResponse
 * and runPostRequestOperations in that order.
 */
package com.prilaria.android.mcc.request;

import android.util.Log;

import com.prilaria.android.baseapp.helpers.Md5;
import com.prilaria.android.mcc.model.sync.MCCJournalSyncDTO;
import com.prilaria.android.mcc.model.sync.MCCSyncDTO;
import com.prilaria.android.mcc.model.sync.MCCUserSyncDTO;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class MCCSyncRequest extends MCCJSONRequest {
	private static final String TAG = "EDH::BaseApplication::MCC::MCCSyncRequest";

	private MCCUserSyncDTO m_userSyncDTO;
	private MCCJournalSyncDTO m_journalSyncDTO;
	private MCCSyncDTO m_syncDTO;

	public MCCJournalSyncDTO sendJournalSyncRequest(MCCJournalSyncDTO syncDTO) throws Exception {
		m_syncDTO = syncDTO;
		m_isUserSyncDTO = false;

		runRequest();
		return m_journalSyncDTO;
	}

	public MCCUserSyncDTO sendUserSyncRequest(MCCUserSyncDTO syncDTO) throws Exception {
		m_syncDTO = syncDTO;
		m_isUserSyncDTO = true;

		runRequest();
		return m_userSyncDTO;
	}

	/**
	 * Set by both send methods before runRequest. It picks which reply key
	 * runPostRequestOperations parses and which DTO field it fills, so the other field keeps its
	 * old value.
	 */
	private boolean m_isUserSyncDTO = false;

	@Override
	public HttpRequestBase getHttpRequest() throws Exception {
		HttpPost postRequest = new HttpPost();

		JSONObject syncRequest = m_syncDTO.getJSONForSync();

		// Logged before the token fields are added
		Log.v(TAG, "syncRequest = "+syncRequest.toString());

		// The token is read each time the request is built, so after a token retry the new token
		// goes into the body. The validation key is the lowercase MD5 of the token followed by the
		// private key.
		syncRequest.put("Token", getCurrentToken());
		syncRequest.put("TokenValidationKey", Md5.encode(getCurrentToken() + getPrivateKey()).toLowerCase());

		StringEntity input = new StringEntity(syncRequest.toString());
		input.setContentType("application/json");
		postRequest.setEntity(input);

		return postRequest;
	}

	public String getURLString() {
		return getBaseURL() + m_syncDTO.getSyncRequestMethod();
	}

	@Override
	protected void runPostRequestOperations() throws Exception {
		JSONObject jsonResponse = getJSONResults();

		if (jsonResponse == null) {
			throw new Exception("JSON results are null");
		}

		if (m_isUserSyncDTO) {
			m_userSyncDTO = new MCCUserSyncDTO(jsonResponse.getJSONObject("UserSettings"), m_syncDTO.getUser());
		} else {
			m_journalSyncDTO = new MCCJournalSyncDTO(jsonResponse.getJSONObject("syncDto"), m_syncDTO.getUser());
		}
	}
}
