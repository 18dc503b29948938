/*
 * Sends a single HTTP GET off the main thread and ignores the outcome. doInBackground uses the
 * first request, checks that it has a URL and a Context, asks the ConnectivityManager for an
 * active network, and only then executes the GET; every failure is logged and the task returns
 * null.
 */
package com.prilaria.android.baseapp.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SimpleHttpGetAsyncTask extends AsyncTask<SimpleHttpGetAsyncTaskRequest, Integer, Void> {
	public static final String LOGTAG = SimpleHttpGetAsyncTask.class.getName();
	
	@Override
	protected Void doInBackground(SimpleHttpGetAsyncTaskRequest... args) {
		// Only args[0] is used; any further requests passed to execute are ignored.
		if (null != args && args.length > 0 && null != args[0]) {
			SimpleHttpGetAsyncTaskRequest request = args[0];
			
			if (null != request.getUrl() && null != request.getContext()) {
				// first check for connectivity
				boolean connectionAvailable = false;
				
				try {
					ConnectivityManager cm = (ConnectivityManager)request.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
					
					if (null != cm && cm.getActiveNetworkInfo() != null) {
						NetworkInfo networkInfo = cm.getActiveNetworkInfo();
						
						// A network that is still connecting counts as available.
						if (null != networkInfo && networkInfo.isConnectedOrConnecting())
							connectionAvailable = true;
					}
					else {
						Log.i(LOGTAG, "no connection");
					}
				}
				catch(Exception e) {
					// Any exception while querying the network, such as a missing permission, is
					// treated as no connection.
					Log.w(LOGTAG, "failed detect network connection", e);
					connectionAvailable = false;
				}
				
				// no connection
				if (!connectionAvailable)
					return null;
				
				// now execute the http request
				try {
					Log.i(LOGTAG, "sending dart request: "+request.getUrl());
				
			        HttpClient httpclient = new DefaultHttpClient();
			        
			        HttpGet httpget = new HttpGet(request.getUrl());
			
			        // The response is not read; an exception from building or sending the request
			        // is only logged.
			        httpclient.execute(httpget);
				}
				catch(Exception e) {
					Log.w(LOGTAG, "failed to send http get request to "+request.getUrl(), e);
				}
			}
			else
				Log.w(LOGTAG, "invalid arguments");
		}
		else
			Log.w(LOGTAG, "empty request");
		return null;
	}

	
}
