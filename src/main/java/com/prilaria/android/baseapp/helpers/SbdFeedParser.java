/*
 * Encodes the XML string as UTF-8 bytes and runs Android's SAX parser over them, passing every
 * event to the handler it was given. Results are read from that handler afterwards. IO and SAX
 * errors are logged and not rethrown, so after a failed parse the handler keeps whatever it had
 * collected before the error.
 */
package com.prilaria.android.baseapp.helpers;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SbdFeedParser {
    private static final String LOGTAG = "EDH::BaseApplication::FeedParser";
    private String feedXml;
    private DefaultHandler parserHandler;

    public SbdFeedParser(String feed, DefaultHandler parserHandler) {
        this.feedXml = feed;
        this.parserHandler = parserHandler;
    }

    public void parse() {
        ByteArrayInputStream s = null;
        try {
            // The bytes are produced in UTF-8 and the parser is told UTF-8, so the two encodings
            // agree.
            s = new ByteArrayInputStream(feedXml.getBytes("UTF-8"));
            Xml.parse(s, Xml.Encoding.UTF_8, parserHandler);
        } catch (IOException e) {
            Log.e(LOGTAG, "", e);
        } catch (SAXException e) {
            Log.e(LOGTAG, "", e);
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e) {
                    Log.e(LOGTAG, "", e);
                }
            }
        }
    }
}
