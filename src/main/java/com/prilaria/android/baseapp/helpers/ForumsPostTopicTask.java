/*
 * Creates a forum topic by POSTing optional form fields on a background thread and reports the raw
 * response text and status code to a Listener on the main thread. State lives in one Response
 * object made in the constructor: doInBackground and parseResponse fill it, and onPostExecute
 * passes it on. setListener delivers it later if the listener was absent when the task finished,
 * and the done flag marks that the result is ready.
 */
package com.prilaria.android.baseapp.helpers;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class ForumsPostTopicTask extends AsyncTask<String, Void, ForumsPostTopicTask.Response> {

	private static final String LOGTAG = "EDH::BaseApplication::ForumsPostTopicTask";

    private List<NameValuePair> body = null;
    private Listener listener;
    private boolean done;
    private Response response;

	public ForumsPostTopicTask(Listener l) {
        super();
		this.listener = l;
        this.response = new Response();
	}

    /**
     * Read once in doInBackground, so changing the body after execute has no effect on the request
     * already built.
     */
    public void setBody(List<NameValuePair> postBody) {
        this.body = postBody;
    }

    /**
     * A listener set after completion gets the stored response at once, and one set before waits
     * for onPostExecute.
     */
    public void setListener(Listener l) {
        this.listener = l;
        if (done && listener != null) {
            listener.setResponse(response);
        }
    }
	
	public static interface Listener {
		public void setResponse(Response r);
	}

	public static class Response {
        public String rawResponse;
		public int responseStatusCode;
		// flags to help with error handling and user feedback for msgs
		public boolean error;
		public boolean networkError;
			public boolean loginSuccess;
	}
	
	@Override
	protected Response doInBackground(String... urls) {
		try {
			// Only the first argument is used, and a call with none throws into the general catch.
			String link = urls[0];
			Log.i(LOGTAG, "URL="+urls[0] + " link=" + link);
			
			HttpClient client = new DefaultHttpClient();

			// Create a method instance.
			// Use POST for SBD
			HttpPost postRequest = new HttpPost(link);
			postRequest.setHeader("Content-Type","application/x-www-form-urlencoded");
			// When the body is null, the POST is sent without an entity.
			if (body != null) {
                postRequest.setEntity(new UrlEncodedFormEntity(body));
            }
	        
	        // Execute the method.
	        HttpResponse httpResponse = client.execute(postRequest);

	        this.parseResponse(httpResponse);

		} catch (UnknownHostException e) {
            this.response.error = true;
            this.response.networkError = true;
        } catch (ClientProtocolException e) {
            this.response.error = true;
            this.response.networkError = true;
		} catch (IOException e) {
            this.response.error = true;
        }catch (IllegalStateException e) {
            this.response.error = true;
        }catch (Exception e) {
            e.printStackTrace();
        }	
		
		return this.response;
	}
	
	/**
	 * Copies the body text and then the status code into the shared Response. An exception while
	 * reading skips the status, leaving it at 0.
	 */
	protected Response parseResponse(HttpResponse httpResponse) throws IllegalStateException, IOException, Exception{
		// Read the response body.
		InputStream responseBody = httpResponse.getEntity().getContent();

        this.response.rawResponse = convertStreamToString(responseBody);
        Log.v("EDH::BaseApplication", String.format("Json Response: %s", this.response.rawResponse));

        //Set response code in response entity
        this.response.responseStatusCode = httpResponse.getStatusLine().getStatusCode();
		
		return response;
	}
	
	@Override
	protected void onPostExecute(Response result) {
		// The listener gets the result; without one, a preview of at most 100 characters plus
		// "..." is logged.
		if (listener != null) {
            listener.setResponse(result);
        } else if (result != null) {
            String raw = String.valueOf(result.rawResponse);
            Log.w(LOGTAG, "unable to set listener error=" + result.error + " response=" + raw.substring(0, Math.min(100, raw.length())) +"...");
        }
        done = true;
	}
	
	/**
	 * Reads line by line and adds a newline after each one, so "x\ny" and "x\ny\n" both become
	 * "x\ny\n". The stream is closed only after a full read.
	 */
	private static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
          sb.append(line + "\n");
        }
        is.close();
        
        return sb.toString();
	}

}
