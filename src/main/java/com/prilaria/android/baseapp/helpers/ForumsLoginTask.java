/*
 * Posts optional form fields to a URL on a background thread and passes the raw response text and
 * HTTP status code to a Listener on the main thread. For the fields to be sent, setBody must be
 * called before the task is executed. doInBackground builds and sends the request, parseResponse
 * copies the body and status into the single Response created in the constructor, and
 * onPostExecute delivers it or logs a preview. setListener delivers that same object again once
 * the task has finished.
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

public class ForumsLoginTask extends AsyncTask<String, Void, ForumsLoginTask.Response>{

    private static final String LOGTAG = "EDH::BaseApplication::ForumsLoginTask";

    private List<NameValuePair> body = null;
    private Listener listener;
    private boolean done;
    private Response response;

	public ForumsLoginTask(Listener l) {
		super();
		this.listener = l;
        this.response = new Response();
	}

    public void setBody(List<NameValuePair> postBody){
        this.body = postBody;
    }

    /**
     * When the listener is swapped after completion, the stored response is delivered at once.
     * Before completion, the new listener just waits for onPostExecute.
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
			String link = urls[0];
			Log.i(LOGTAG, "URL="+urls[0] + " link=" + link);

			HttpClient client = new DefaultHttpClient();

			// Create a method instance.
			HttpPost postRequest = new HttpPost(link);
			postRequest.setHeader("Content-Type","application/x-www-form-urlencoded");
			// With no body set, the POST goes out with the Content-Type header but no entity.
			if(body!=null){
                postRequest.setEntity(new UrlEncodedFormEntity(body));
			}

			// Execute the method.
			HttpResponse httpResponse = client.execute(postRequest);

			this.parseResponse(httpResponse);
	        
		} catch (ClientProtocolException e) {
			response.error = true;
            response.networkError = true;
        } catch (UnknownHostException e) {
            response.error = true;
            response.networkError = true;
        }catch (IOException e) {
            response.error = true;
        }catch (IllegalStateException e) {
            response.error = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }	
		
		return response;
	}
	
	/**
	 * Fills rawResponse and responseStatusCode on the shared Response. The status is read after
	 * the body, so a failure while reading leaves it at 0 and the exception propagates to
	 * doInBackground.
	 */
	protected Response parseResponse(HttpResponse httpResponse) throws IllegalStateException, IOException, Exception{
		// Read the response body.
		InputStream responseBody = httpResponse.getEntity().getContent();

        response.rawResponse = convertStreamToString(responseBody);
        Log.v("EDH::BaseApplication", String.format("Json Response: %s", response.rawResponse));

		//Set response code in response entity
        response.responseStatusCode = httpResponse.getStatusLine().getStatusCode();
		
		return response;
	}
	
	@Override
	protected void onPostExecute(Response result) {
        // A listener, if present, gets the result. Otherwise at most 100 characters are logged: a
        // 40-character body logs all 40, and a 250-character one logs 100.
        if (listener != null) {
            listener.setResponse(result);
        } else if (result != null) {
            String raw = String.valueOf(result.rawResponse);
            Log.w(LOGTAG, "unable to set listener error=" + result.error + " response=" + raw.substring(0, Math.min(100, raw.length())) +"...");
        }
		done = true;
	}
	
	/**
	 * readLine drops line terminators and a newline is appended after each line, so "a\r\nb"
	 * becomes "a\nb\n". An empty stream gives an empty string, and bytes are decoded with the
	 * platform default charset.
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
