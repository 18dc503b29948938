package com.prilaria.android.mcc.request;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Base for requests whose reply is a JSON envelope with ResponseStatus and Message; it adds a
 * shared auth token and a single retry when the server rejects that token.
 */
public abstract class MCCJSONRequest extends MCCNetworkRequestBase {
	private static final String TAG = "EDH::BaseApplication::MCC::MCCJSONRequest";

	/**
	 * Exception class designed to indicate a token problem.
	 * MCCJSONRequest implements a "get a token, refresh it if expired, 
	 * then run the request and throw another error if we get another 
	 * token problem" system. This exception is used to pass the 
	 * token problem back up to the retry loop.
	 *
	 */
	public class MCCTokenException extends Exception {
		private static final long serialVersionUID = 1L;
		/**
		 * Constructor
		 * @param message The message associated with this exception
		 */
		public MCCTokenException(String message) {
			super(message);
		}
	}

	// Unfortunately static methods aren't inherited from base classes. 
	// This object is shared between my children through the below methods
	private static String s_currentToken = null;
	
	/**
	 * Per instance, so each request object retries a rejected token at most once; a second
	 * rejection falls through to a plain Exception and ends the loop.
	 */
	private boolean m_alreadySentTokenRequest = false;
	
	/**
	 * A JSON object representing the results from this request
	 */
	private JSONObject m_jsonResults;

	/**
	 * Ensures we have a token and then runs this request via
	 * our parent's {@link MCCNetworkRequestBase#runRequest()}
	 *
	 * For more details, see comments above 
	 * {@link #handleResponse(HttpResponse)}
	 *
	 * @throws Exception
	 */
	@Override
	public void runRequest() throws Exception {
		boolean tryAgain = true;

		while (tryAgain) {
			// Cleared first so only a caught MCCTokenException, not any other failure, causes
			// another pass.
			tryAgain = false;
			
			try {
				// The token is static, so one fetched by any subclass is reused by all until a
				// response voids it.
				if (s_currentToken == null) {
					// Go get a new token
					MCCTokenRequest tokenRequest = new MCCTokenRequest();
					s_currentToken = tokenRequest.getNewToken();
					if (s_currentToken == null) {
						// A null token is fatal here; there is no retry for a failed token fetch.
						throw new Exception("Could not get a token for the request");
					}
				}
				
				super.runRequest();
			} catch (MCCTokenException e) {
				// The token was voided in handleResponse; retry with a new one
				tryAgain = true;
			} 
		}
	}

	/**
	 * Ensures the response is OK, and then converts our results
	 * to a JSON object so our children don't have to redo it.
	 * 
	 * If the failure was due to expired (or invalid) token,
	 * makes sure we haven't already gone back for a new token, 
	 * voids the token and throws an exception indicating we
	 * need to request a new token.
	 */
	@Override
	public void handleResponse(HttpResponse response) throws Exception {
		super.handleResponse(response);
		// Must run after the parent stores the body; a non-JSON body makes the JSONObject
		// constructor throw.
		m_jsonResults = new JSONObject((String)getResults());
		
		Log.v(TAG, "JSON Response = " + m_jsonResults.toString());
		
		// getInt throws if ResponseStatus is absent, so every reply must carry it; 1 means
		// success.
		int responseStatus = m_jsonResults.getInt("ResponseStatus");
		if (responseStatus == 1) {
			Log.d(TAG, "RESPONSE IS OK");
		} else {
			String message = m_jsonResults.getString("Message");
			if (message.equals("Token Expired") || message.equals("Invalid Token")) {
				if (m_alreadySentTokenRequest == false) {
					// Voiding the shared token before throwing makes the retry loop fetch a fresh
					// one.
					s_currentToken = null;
					
					m_alreadySentTokenRequest = true;

					throw new MCCTokenException(message);
				}
			}
			// Reached for any other error, and for a token error after the one retry is used up.
			throw new Exception("Error with feed: " + message);
		}
	}

	/**
	 * Returns the JSON object generated from this request.
	 * Generally called in our children's 
	 * {@link #runPostRequestOperations()}
	 * 
	 * @return A JSONObject built from the results string
	 */
	protected JSONObject getJSONResults() {
		return m_jsonResults;
	}
	
	/**
	 * Returns the current token for our class
	 * @return The current token (if set) or null
	 */
	protected String getCurrentToken() {
		return s_currentToken;
	}
}
