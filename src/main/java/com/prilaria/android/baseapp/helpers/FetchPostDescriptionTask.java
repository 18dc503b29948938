/*
 * Fetches a post-description feed in the background and passes the parsed entries to a listener.
 * doInBackground downloads the URL given as the first argument, keeps the raw text, parses it with
 * SbdFeedParser and a post-description handler, and marks failures on the Response object the task
 * creates up front. onPostExecute hands that Response to the listener and sets done, so
 * setListener can replay the stored result to a listener attached after completion.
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

public class FetchPostDescriptionTask extends AsyncTask<String, Void, FetchPostDescriptionTask.Response> 
{
    private static final String LOGTAG = "EDH::BaseApplication::FetchPostDescriptionTask" ;
    private final HttpClient client = new DefaultHttpClient();
    /**
     * Becomes true only after onPostExecute has run.
     */
    private boolean done;
    private Listener listener;
    /**
     * Created in the constructor and filled in place. The same object is returned from
     * doInBackground and replayed by setListener.
     */
    private Response response;
    
    public FetchPostDescriptionTask( FetchPostDescriptionTask.Listener listener )
    {
        this.listener = listener;
        this.response = new Response();
    }

    /**
     * Used as the Content-Type header on the GET request.
     */
    private static final String URLENCODE = "application/x-www-form- urlencoded" ;

    public interface Listener {
        void setResponse( FetchPostDescriptionTask.Response response );
    }

    /**
     * If the task is already done, a non-null listener is called right away with the stored
     * Response. Before that, the listener is only stored for onPostExecute.
     */
    public void setListener( Listener listener ) 
    {
        this.listener = listener;
        if( this.done && this.listener != null ) {
            this.listener.setResponse( this.response );
        }
    }
    
    /**
     * error is set for every caught I/O failure, and networkError only for protocol and
     * unknown-host failures. After a failed request, rawResponse and listItems stay null.
     */
    public static class Response { // Struct
        public boolean networkError;
        
        public boolean error;

        public String rawResponse;
        
        public SbdFeedParserHandlerPostDescription.Entry[] listItems ;
    }
    
    @Override
    protected Response doInBackground( String... args ) 
    {
        try {
            // Only the first argument is read. With no arguments this line throws an exception
            // that none of the catch clauses below handle.
            String url = args[0];
            Log.i(LOGTAG, "URL="+args[0] + " link="+url) ;
            HttpGet get = new HttpGet( url );
            get.setHeader( "Content-Type", URLENCODE );

            // Request the feed
            ResponseHandler<String> responseHandler = new BasicResponseHandler();

            // BasicResponseHandler yields the body text for status codes below 300 and throws
            // HttpResponseException, a ClientProtocolException subclass, otherwise.
            this.response.rawResponse = this.client.execute( get,
                responseHandler );
            
            SbdFeedParserHandlerPostDescription handler = new SbdFeedParserHandlerPostDescription();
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
        // With no listener, only a warning holding the first 100 characters of the body is logged.
        // String.valueOf covers a null body. Either way, done is set afterwards.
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
