/*
 * Sends a reply as a form-encoded POST on a background thread, then returns the response body and
 * status code to a Listener on the main thread. The caller sets the fields with setBody and then
 * executes the task with the target URL as its first argument. doInBackground sends the request
 * and lets parseResponse fill the one Response made in the constructor. onPostExecute hands that
 * object to the listener, and setListener hands it again to a listener attached after completion.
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

public class ForumsPostTopicRepyTask extends AsyncTask<String, Void, ForumsPostTopicRepyTask.Response>{

    private static final String LOGTAG = "EDH::BaseApplication::ForumsPostTopicReplyTask";

    private List<NameValuePair> body = null;
    private Listener listener;
    private boolean done;
    private Response response;

    public ForumsPostTopicRepyTask(Listener l) {
        super();
        this.listener = l;
        this.response = new Response();
    }

    /**
     * Must be called before execute, because doInBackground reads the field only once when it
     * builds the request.
     */
    public void setBody(List<NameValuePair> postBody) {
        this.body = postBody;
    }

    /**
     * If the task is already done, the new listener receives the stored response immediately.
     * Otherwise it waits for onPostExecute.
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

    /**
     * A field left at its default of null, 0 or false means the step that fills it did not run,
     * for example rawResponse after a failed connection.
     */
    public static class Response {
        public String rawResponse;
        public int responseStatusCode;
        public boolean error;
        public boolean networkError;
        public boolean loginSuccess;
    }

    @Override
    protected Response doInBackground(String... urls) {
        try {
            // Only urls[0] is read, and an empty argument list throws into the final catch.
            String link = urls[0];
            Log.i(LOGTAG, "URL="+urls[0] + " link=" + link);

            HttpClient client = new DefaultHttpClient();

            // Create a method instance.
            // Use POST for SBD
            HttpPost postRequest = new HttpPost(link);
            postRequest.setHeader("Content-Type","application/x-www-form-urlencoded");

            if (body != null) {
                postRequest.setEntity(new UrlEncodedFormEntity(body));
            }

            // Execute the method.
            HttpResponse httpResponse = client.execute(postRequest);

            this.parseResponse(httpResponse);

        } catch (ClientProtocolException e) {
            this.response.error = true;
            this.response.networkError = true;
        } catch (UnknownHostException e) {
            this.response.error = true;
            this.response.networkError = true;
        }catch (IOException e) {
            this.response.error = true;
        }catch (IllegalStateException e) {
            this.response.error = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return this.response;
    }

    /**
     * Reads the whole body before the status line, so a read failure leaves responseStatusCode at
     * 0. It returns the shared Response, which doInBackground does not use because it already
     * holds the field.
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
        // With no listener attached, the first 100 characters of the body are logged. A null body
        // turns into the four-character text null and is logged whole.
        if (listener != null) {
            listener.setResponse(result);
        } else if (result != null) {
            String raw = String.valueOf(result.rawResponse);
            Log.w(LOGTAG, "unable to set listener error=" + result.error + " response=" + raw.substring(0, Math.min(100, raw.length())) +"...");
        }
        done = true;
    }

    /**
     * Each line loses its terminator and gains a newline, so a body without a final newline still
     * ends with one. A body of two empty lines gives "\n\n".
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
