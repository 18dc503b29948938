/*
 * Submits a newsletter signup on a background thread, sending a form POST when a body is set and a
 * plain GET otherwise, and reports the response text and status code to a Listener on the main
 * thread. The one Response object made in the constructor is filled by doInBackground and
 * parseResponse and then delivered by onPostExecute. setListener lets a listener attached after
 * completion still receive it. Unlike a bare POST, the HTTP method here depends on whether setBody
 * was called with a non-null list before execute.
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class NewsletterSignupTask extends AsyncTask<String, Void, NewsletterSignupTask.Response>{

    private static final String LOGTAG = "EDH::BaseApplication::NewsletterSignupTask";

    private List<NameValuePair> body = null;
    private Listener listener;
    private boolean done;
    private Response response;

	public NewsletterSignupTask(Listener l) {
		super();
		this.listener = l;
        this.response = new Response();
	}

    /**
     * Passing a non-null list, even an empty one, switches the request to POST; passing null keeps
     * it a GET.
     */
    public void setBody(List<NameValuePair> postBody){
        this.body = postBody;
    }

    /**
     * Delivers the stored response straight away if the task has finished. Otherwise the listener
     * is called from onPostExecute.
     */
    public void setListener(Listener l) {
        this.listener = l;
        if (done && listener != null) {
            listener.setResponse(response);
        }
    }
	
	public static interface Listener {
		public void setResponse(NewsletterSignupTask.Response r);
	}

	/**
	 * Fields that were never filled keep their defaults: a failed connection leaves rawResponse
	 * null and responseStatusCode 0.
	 */
	public static class Response {
        public String rawResponse;
		public int responseStatusCode;

		public boolean error;
		public boolean networkError;
		public boolean loginSuccess;
	}
	
	@Override
	protected NewsletterSignupTask.Response doInBackground(String... urls) {
		try {
			// Only the first URL is used, and with no arguments the throw goes to the final catch.
			String link = urls[0];
			Log.i(LOGTAG, "URL="+urls[0] + " link=" + link);

			HttpClient client = new DefaultHttpClient();

			// Create a method instance - GET if no body, POST if body
			HttpUriRequest request;

            // With a body, a POST carries the fields form-encoded. With no body, a GET is sent
            // with no Content-Type header.
            if (body != null) {
                request = new HttpPost(link);
                request.setHeader("Content-Type","application/x-www-form-urlencoded");
                ((HttpPost)request).setEntity(new UrlEncodedFormEntity(body));
            }
            else {
                request = new HttpGet(link);
            }

			// Execute the method.
            HttpResponse httpResponse = client.execute(request);
            parseResponse(httpResponse);
	        
		} catch (UnknownHostException e) {
            this.response.error = true;
            this.response.networkError = true;
        } catch (ClientProtocolException e) {
            this.response.error = true;
            this.response.networkError = true;
		} catch (IOException e) {
            this.response.error = true;
            this.response.networkError = true;
        }catch (IllegalStateException e) {
            this.response.error = true;
        }catch (Exception e) {
            e.printStackTrace();
        }	
		
		return this.response;
	}
	
	/**
	 * Reads the body before the status line, so if reading fails responseStatusCode remains 0 and
	 * the exception propagates to doInBackground's catches.
	 */
	protected Response parseResponse(HttpResponse httpResponse) throws IllegalStateException, IOException, Exception {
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
        // When no listener is set, the log keeps at most 100 characters: a 30-character body is
        // logged whole and a 500-character one is cut to 100.
        if (listener != null) {
            listener.setResponse(result);
        } else if (result != null) {
            String raw = String.valueOf(result.rawResponse);
            Log.w(LOGTAG, "unable to set listener error=" + result.error + " response=" + raw.substring(0, Math.min(100, raw.length())) +"...");
        }
		done = true;
	}
	
	/**
	 * Rebuilds the text with a newline after every line, so CRLF endings become plain newlines and
	 * an empty stream yields an empty string.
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
