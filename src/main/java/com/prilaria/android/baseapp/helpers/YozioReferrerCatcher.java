/*
 * Broadcast receiver that, when its intent carries extras, starts an AsyncTask to report the
 * referrer extra and the device's ANDROID_ID as query parameters of an HTTP GET to a fixed
 * endpoint along with APP_KEY. The request runs off the main thread, onReceive returns at once,
 * and any failure is swallowed.
 */
package com.prilaria.android.baseapp.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;

import java.net.URI;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class YozioReferrerCatcher extends BroadcastReceiver {
	private static final String APP_KEY = "YOUR_YOZIO_APP_KEY";

	@Override
	public void onReceive(final Context context, Intent intent) {
		final Bundle extras = intent.getExtras();
	    if (extras != null) {
	        (new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... arg0) {
					try {
		        		// A missing referrer extra yields null, which string concatenation writes
		        		// into the query as the text "null"; any exception, including one from the
		        		// URI constructor, is dropped.
		        		YozioReferrerCatcher.this.executeHttpGet(context, extras.getString("yozio_referrer"));
		        	}
		        	catch(Exception e) {
		        	}
					return null;
				}
	        }).execute(new Void[0]);
	    }
	}


	public void executeHttpGet(Context context, String referrer) throws Exception {
		String dn = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

	    // Values are concatenated without encoding, so a referrer with a character the URI
	    // constructor rejects, such as a space, makes it throw and no request is sent.
	    URI uri = new URI("http://yoz.io/a?ak="+APP_KEY+"&art="+referrer+"&dn="+dn);
		HttpGet get = new HttpGet(uri);

	    DefaultHttpClient httpClient = new DefaultHttpClient();
	    httpClient.execute(get);
	}
}
