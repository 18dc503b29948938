/*
 * Downloads a forums feed in the background and hands the parsed entries to a listener.
 * doInBackground fetches the URL passed as the first argument, keeps the raw body, parses it with
 * SbdFeedParser and a forums handler, and records failures in a Response that the task creates in
 * its constructor. onPostExecute passes that Response to the listener and then sets done. After
 * that, setListener delivers the stored Response at once to any listener attached later.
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

public class FetchForumsListTask extends AsyncTask<String, Void, FetchForumsListTask.Response> 
{
    private static final String LOGTAG = "EDH::BaseApplication::FetchForumsListTask" ;
    private final HttpClient client = new DefaultHttpClient();
    /**
     * Set only at the end of onPostExecute.
     */
    private boolean done;
    private Listener listener;
    /**
     * One instance per task, filled in place by doInBackground and returned from it.
     */
    private Response response;
    
    public FetchForumsListTask( FetchForumsListTask.Listener listener )
    {
        this.listener = listener;
        this.response = new Response();
    }

    /**
     * Sent as the Content-Type header of the GET request.
     */
    private static final String URLENCODE = "application/x-www-form- urlencoded" ;

    public interface Listener {
        void setResponse( FetchForumsListTask.Response response );
    }

    /**
     * Passing null just detaches the listener. If the task has already finished, the new listener
     * gets the result immediately; otherwise it waits for onPostExecute.
     */
    public void setListener( Listener listener ) 
    {
        this.listener = listener;
        if( this.done && this.listener != null ) {
            this.listener.setResponse( this.response );
        }
    }
    
    /**
     * error marks any I/O failure, and networkError also marks protocol and unknown-host failures.
     * rawResponse and listItems stay null when the request fails.
     */
    public static class Response { // Struct
        public boolean networkError;
        
        public boolean error;

        public String rawResponse;
        
        public SbdFeedParserHandlerForums.Entry[] listItems ;
    }
    
    @Override
    protected Response doInBackground( String... args ) 
    {
        try {
            // args must hold at least one URL, and only args[0] is used. An empty array throws
            // ArrayIndexOutOfBoundsException, which none of the catch clauses handle.
            String url = args[0];
            Log.i(LOGTAG, "URL="+args[0] + " link="+url) ;
            HttpGet get = new HttpGet( url );
            get.setHeader( "Content-Type", URLENCODE );

            // Request the feed
            ResponseHandler<String> responseHandler = new BasicResponseHandler();

            // BasicResponseHandler returns the body as a String and throws HttpResponseException,
            // a ClientProtocolException, for status codes of 300 and above.
            this.response.rawResponse = this.client.execute( get,
                responseHandler );
            
            SbdFeedParserHandlerForums handler = new SbdFeedParserHandlerForums();
            SbdFeedParser parser = new SbdFeedParser(this.response.rawResponse, handler);
            parser.parse() ;
            this.response.listItems = handler.getListItems() ;
        } catch( ClientProtocolException cpe ) {
            this.response.error = true;
            this.response.networkError = true;
        } catch( UnknownHostException e ) {
            this.response.error = true;
            this.response.networkError = true;
            // unknown host, probably no network connection
        } catch( IOException e ) {
            this.response.error = true;
        }
        return this.response;
    }

    @Override
    protected void onPostExecute( Response response ) 
    {
        // Without a listener the result is only logged, cut to its first 100 characters.
        // String.valueOf turns a null body into "null", so substring still works. done is set in
        // both cases.
        if( this.listener != null ) {
            this.listener.setResponse( response );
        } else {
            if( response != null ) {
                String raw = String.valueOf(response.rawResponse);
                Log.w(LOGTAG, "unable to set listener error="+response.error+" response="
                    + raw.substring( 0, Math.min( 100, raw.length() ) )
                    + "..." );
            }
        }

        this.done = true;
    }
}
