package com.prilaria.android.mcc.request;

import com.prilaria.android.baseapp.helpers.SbdActivityHelper;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public abstract class MCCNetworkRequestBase {
	/**
	 * Seconds; multiplied by 1000 below because HttpConnectionParams takes milliseconds, giving
	 * 30000 ms for both timeouts.
	 */
	public static final int SERVICE_TIMEOUT = 30;

	/**
	 * Private key used to build the token validation key
	 */
	private static String s_privateKey = "PRIVATE_KEY_PLACEHOLDER";

	// This is where we store our results. Less typing for everyone!
	/**
	 * Where we store our result data
	 */
	private Object m_results;

	/**
	 * Returns an HttpRequestBase object for the current request. 
	 * May be overridden in your child class.
	 * @return An HttpGet object by default
	 * @throws Exception
	 */
	public HttpRequestBase getHttpRequest() throws Exception {
		return new HttpGet();
	}

	/**
	 * Returns the base url for the given request.
	 * 
	 * @return The base url
	 */
	public String getBaseURL() {
		return SbdActivityHelper.getSbdSettings().environmentSwitchedURLStringForKey("service_url_base","mcc_journal");
	}

	/**
	 * Runs the given request by generating the method and 
	 * URI for the request and then running the request. 
	 * 
	 * @throws Exception
	 */
	public void runRequest() throws Exception {
		// Built before the URI is set, so subclasses may rely on their own state but must not set
		// the URI themselves.
		HttpRequestBase httpRequest = getHttpRequest();

		// First, obtain our URL string and set it as the URI in the request
		httpRequest.setURI(new URI(getURLString()));

		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = SERVICE_TIMEOUT * 1000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		int timeoutSocket = SERVICE_TIMEOUT * 1000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		// A new client per call; no connection pooling is shared between requests.
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

		// Now that the request has been configured, send and handle it
		HttpResponse response = httpClient.execute(httpRequest);
		// Subclasses override handleResponse and may throw; runPostRequestOperations then never
		// runs.
		handleResponse(response);

		// Call on child to do their magic
		runPostRequestOperations();
	}

	/**
	 * Processes the response for our request. 
	 * Stores the returned text as the results and throws
	 * if the HTTP status is not OK.
	 * 
	 * @param response The {@link HttpResponse} object returned from connection
	 * @throws Exception
	 */
	protected void handleResponse(HttpResponse response) throws Exception {
		StatusLine status = response.getStatusLine();
		// Store the returned text
		setResults(EntityUtils.toString(response.getEntity()));

		if (status.getStatusCode() != HttpStatus.SC_OK) {
			throw new Exception("HTTP Error: " + status.getStatusCode() + " body "+getResults());
		}
	}

	/**
	 * Sets the results (which can be any kind of object) for the given request
	 * @param results A reference to the results for the request
	 */
	public void setResults(Object results) {
		m_results = results;
	}

	/**
	 * Returns the results for the given request
	 * @return The results
	 */
	public Object getResults() {
		return m_results;
	}

	/**
	 * Returns the url string for the given request. 
	 * 
	 * @return The url as a string
	 */
	public abstract String getURLString();

	/**
	 * Allows the child to perform any post-request operations
	 * @throws Exception
	 */
	protected abstract void runPostRequestOperations() throws Exception;
	
	/**
	 * Combined with the token to build TokenValidationKey in MCCSyncRequest.
	 */
	public String getPrivateKey() {
		return s_privateKey;
	}

}
