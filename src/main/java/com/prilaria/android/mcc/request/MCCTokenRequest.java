package com.prilaria.android.mcc.request;

import org.json.JSONObject;

public class MCCTokenRequest extends MCCNetworkRequestBase {
	
	public String getNewToken() throws Exception {
		runRequest();
		// After runPostRequestOperations the results hold only the token string, not the raw body.
		return (String)getResults();
	}

	public String getURLString() {
		return getBaseURL() + "/v1/GetToken";
	}

	/**
	 * We expect the result to be an object within an object. 
	 * Extract the token and save it as the results for our object
	 */
	@Override
	protected void runPostRequestOperations() throws Exception {
		JSONObject responseObj = new JSONObject((String)getResults());
		
		// A missing Token is an error; a Token that is not a nested object makes getJSONObject
		// throw.
		if (responseObj.has("Token") == false) {
			throw new Exception("Response has no token: " + getResults());
		}

		// We expect the result to be an object within an object. Extract the token
		JSONObject tokenObj = responseObj.getJSONObject("Token");
		
		setResults(tokenObj.getString("Token"));
	}
}
