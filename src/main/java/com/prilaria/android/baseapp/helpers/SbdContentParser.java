/*
 * Reads an XML file bundled in the app's assets and streams it as UTF-8 through a caller-supplied
 * SAX handler, which receives the parse events and keeps any result. The constants name
 * property-list tags a handler can match against. Read and parse errors are logged with the asset
 * path, not thrown, so parse always returns normally.
 */
package com.prilaria.android.baseapp.helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SbdContentParser {
  private static final String LOGTAG = "EDH::BaseApplication::ContentParser";

  public static final String KEY = "key";
  public static final String STRING = "string";
  public static final String DICT = "dict";
  public static final String ARRAY = "array";
  public static final String PLIST = "plist";
  public static final String TRUE = "true";
  public static final String FALSE = "false";

  private Context applicationContext;
  private String assetPath;
  private DefaultHandler parserHandler;

  public SbdContentParser(Context applicationContext, String assetPath, DefaultHandler parserHandler) {
    // Keeps the application context rather than the one passed in, so a short-lived context is not
    // retained.
    this.applicationContext = applicationContext.getApplicationContext();
    this.assetPath = assetPath;
    this.parserHandler = parserHandler;
  }

  public void parse() {
    AssetManager assetManager = applicationContext.getAssets();
    InputStream sbdData = null;
    try {
      sbdData = assetManager.open(assetPath);
      Xml.parse(sbdData, Xml.Encoding.UTF_8, parserHandler);
    } catch (IOException e) {
      Log.e(LOGTAG, assetPath, e);
    } catch (SAXException e) {
      Log.e(LOGTAG, assetPath, e);
    } finally {
      // The stream stays null if open failed, so only an opened asset gets closed.
      if (sbdData != null) {
        try {
          sbdData.close();
        } catch (IOException e) {
          Log.e(LOGTAG, assetPath, e);
        }
      }
    }
  }
}
