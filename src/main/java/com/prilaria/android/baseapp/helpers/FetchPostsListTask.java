/*
 * Fetches a feed with an HTTP GET on a background thread, parses it with SbdFeedParser into list
 * entries and folder strings, and hands the result to a Listener on the main thread. One Response
 * object is made per task and filled in place, and failures only set its flags. The done flag lets
 * a listener attached later through setListener still get that same Response.
 */
package com.prilaria.android.baseapp.helpers;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class FetchPostsListTask extends  AsyncTask<String, Void, FetchPostsListTask.Response> {
	private static final String LOGTAG = "EDH::BaseApplication::FetchPostsListTask";

	private final HttpClient client;

    private Listener listener;
    private boolean done;
    private Response response;

	public FetchPostsListTask(Listener l) {
		client = new DefaultHttpClient();
        this.listener = l;
        this.response = new Response();
	}

    /**
     * Replaces the listener, for example after the caller is recreated. If onPostExecute already
     * ran, the stored response is delivered at once, so a result is not lost while no listener was
     * attached.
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
		public String folderids;
		public String folderdisplaynames;
        public String foldernames;
		public SbdFeedParserHandlerPosts.Entry[] listItems;
		// flags to help with error handling and user feedback for msgs
		public boolean error;
		public boolean networkError;
	}

	@Override
	protected Response doInBackground(String... urls) {
		try {
			// Only the first URL is used. With no arguments this line throws, and the general
			// catch sets error.
			String link = urls[0];
			Log.i(LOGTAG, "URL="+urls[0] + " link=" + link);
			
			HttpGet getRequest = new HttpGet(link);
	        getRequest.setHeader("Content-Type","application/x-www-form- urlencoded");
	        
	        ResponseHandler<String> responseHandler = new BasicResponseHandler();
            // BasicResponseHandler returns the body only for 2xx statuses. Any other status throws
            // a ClientProtocolException subclass, which lands in the first catch below.
            response.rawResponse = client.execute(getRequest, responseHandler);
	        
	        SbdFeedParserHandlerPosts sbdFeedParserHandler = new SbdFeedParserHandlerPosts();
			SbdFeedParser sbdFeedParser = new SbdFeedParser(response.rawResponse, sbdFeedParserHandler);
			
			sbdFeedParser.parse();
			
			// These are read only after parse() returns, so if parsing throws, rawResponse is kept
			// but these fields stay null.
			response.listItems = sbdFeedParserHandler.getListItems();
			response.folderids = sbdFeedParserHandler.getFolderIds();
            response.foldernames = sbdFeedParserHandler.getFolderNames();
			response.folderdisplaynames = sbdFeedParserHandler.getFolderDisplayNames();
			
		} catch (ClientProtocolException e) {
			response.error = true;
            response.networkError = true;
        } catch (UnknownHostException e) {
            response.error = true;
            response.networkError = true;
        }catch (IOException e) {
            response.error = true;
        }
        catch (Exception e) {
            response.error = true;
        }	
		
		return response;
	}

	@Override
	protected void onPostExecute(Response result) {
        // Without a listener, only a preview is logged: a 250-character body logs its first 100
        // characters, and a null body logs the text null.
        if (listener != null) {
            listener.setResponse(result);
        } else if (result != null) {
            String raw = String.valueOf(result.rawResponse);
            Log.w(LOGTAG, "unable to set listener error=" + result.error + " response=" + raw.substring(0, Math.min(100, raw.length())) +"...");
        }
		done = true;
	}
}
