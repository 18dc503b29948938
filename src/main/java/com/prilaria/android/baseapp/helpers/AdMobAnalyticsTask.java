package com.prilaria.android.baseapp.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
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

/**
 * AdmobAnalyticsTask sends an event to AdMob Analytics
 * 
 * The request is made asynchronously, so it is set up as a task object.
 * When the request is made, the Response variable will be set,
 * accessible from the listener passed into the constructor.
 * 
 */
public class AdMobAnalyticsTask extends AsyncTask<String, Void, AdMobAnalyticsTask.Response> {

    private final static String LOGTAG = "EDH::BaseApplication::AdMobAnalyticsTask";

    private List<NameValuePair> body = null;
    private Listener listener;
    private Response response;
    private boolean done;
    private Context mContext = null;

    /**
     * Create a new server request
     * @param listener Listener will be callback once complete
     */
    public AdMobAnalyticsTask(Listener listener, final Context context) {
        this.listener = listener;
        this.response = new Response();
        this.mContext = context;
    }

    public void setBody(List<NameValuePair> body) {
        this.body = body;
    }

    /**
     * Sets the listener for when the data
     * is back from the server.  If server was
     * already called, than the response will be
     * SENT TO AN INTERFACE ASAP!
     * @param listener
     */
    public void setListener(Listener listener) {
        this.listener = listener;
        // If the request already finished, a listener attached later is given the stored response
        // at once, so no result is missed.
        if (done && this.listener != null) {
            this.listener.setResponse(this.response);
        }
    }


    @Override
    protected Response doInBackground(String... params) {

        try {
        	// Needs a non-null context; a null context or device id raises an exception caught by
        	// the generic handler below, which leaves the error flags unset.
        	TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        	String deviceId = telephonyManager.getDeviceId();
        	//URL = https://a.admob.com/f0?isu=$isu&md5=1&site_id=$site_id&event=install

        	String deviceIdMd5 = Md5.encode(deviceId);

        	// The first task parameter is the event name, sent as an empty string when none is
        	// given.
        	String url = String.format("https://a.admob.com/f0?isu=%s&md5=1&site_id=%s&event=%s", deviceIdMd5, "YOUR_ADMOB_SITE_ID", params.length > 0 ? params[0] : "");

        	Log.d(LOGTAG, "URL=" + url);

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");

            if (this.body != null) {
                httpPost.setEntity(new UrlEncodedFormEntity(body));
                
            }
            HttpResponse httpResponse = httpclient.execute(httpPost);

            parseResponse(httpResponse);

        } catch (UnknownHostException e) {
            this.response.error = true;
            this.response.networkError = true;
        } catch (ClientProtocolException e) {
            this.response.error = true;
            this.response.networkError = true;
        } catch (IOException e) {
            this.response.error = true;
        } catch (IllegalStateException e) {
            this.response.error = true;
        } catch (Exception e) { //Used in case an exception was thrown by parse response
            e.printStackTrace();
        }

        return this.response;
    }


    protected Response parseResponse(HttpResponse httpResponse) throws IllegalStateException, IOException, Exception
    {
        // The whole body is read into memory, and the stream is closed once reading finishes.
        this.response.rawResponse = convertStreamToString(httpResponse.getEntity().getContent());
        Log.v("EDH::BaseApplication", String.format("Response: %s", this.response.rawResponse));
        this.response.responseStatusCode = httpResponse.getStatusLine().getStatusCode();
        return this.response;
    }

    @Override
    protected void onPostExecute (final Response response)
    {
        if (this.listener != null) {
            this.listener.setResponse(response);
        }

        // Set after notifying the listener, so setListener can later deliver the same response.
        this.done = true;
    }

    private static String convertStreamToString(InputStream is) throws Exception {

        String line = "";
        StringBuilder total = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        while ((line = reader.readLine()) != null) {
            // Each line gets a newline appended, so the text always ends with one even if the body
            // did not.
            total.append(line + "\n");
        }

        is.close();

        return total.toString();
    }


    /**
     * Server Response object
     */
    public static class Response {

        public boolean networkError;
        public boolean loginSuccess;
        public int responseStatusCode;
        public boolean error;
        public String rawResponse;
    }


    public interface Listener {
        public void setResponse(Response response);
    }
}
