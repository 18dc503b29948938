/*
 * Shows a web page in a WebView. Its URL and window title come from the launching intent's
 * EXTRA_URL and EXTRA_TITLE extras, and the title falls back to a fixed label when that extra is
 * missing.
 */
package com.prilaria.android.baseapp;

import android.os.Bundle;
import android.webkit.WebView;

import com.prilaria.android.baseapp.templates.ModuleActivity;
import com.prilaria.android.mcc.R;

/**
 * 
 * WebBrowser Activity.  Shows the page at the given URL.
 */

public class WebBrowserActivity
		extends ModuleActivity
{

    //
    // CONTANTS
    //


	public static final String EXTRA_URL = "Url";
	/**
	 * Intent extra keys that callers use to pass the page address and the title text.
	 */
	public static final String EXTRA_TITLE = "Title";

    ////////////////////////////////////////////////////////////////////////////
    //
    // FIELDS
    //
    ////////////////////////////////////////////////////////////////////////////


	private String mTitle = null;


    ////////////////////////////////////////////////////////////////////////////
    //
    // LIFECYCLE EVENTS
    //
    ////////////////////////////////////////////////////////////////////////////

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate, which configures the window title through
        // getWindowTitleText.
        mTitle = getIntent().getStringExtra(EXTRA_TITLE);

        // A missing title extra falls back to a fixed label, so getWindowTitleText never returns
        // null once onCreate has run.
        if (mTitle == null) {
			mTitle = "Web Browser";
		}

        // No setting name is passed, unlike the module list screens.
        super.onCreate(savedInstanceState, getIntent(), R.layout.web_browser, null);

        final String url = getIntent().getStringExtra(EXTRA_URL);

        // The WebView is looked up only after super.onCreate has been given the web_browser
        // layout.
        WebView browser = (WebView) findViewById(R.id.web_view);
        browser.loadUrl(url);
    }


    ////////////////////////////////////////////////////////////////////////////
    //
    // ABSTRACT METHODS IMPLEMENTATIONS
    //
    ////////////////////////////////////////////////////////////////////////////

    @Override
	public boolean handleBackButton()
	{
		return false; // default behavior for back button.
	}

	@Override
	public boolean showAds()
	{
		// No ads are shown over the browser page.
		return false;
	}


	////////////////////////////////////////////////////////////////////////////
	//
	// OVERRIDDEN METHODS
	//
	////////////////////////////////////////////////////////////////////////////

	@Override
	public String getWindowTitleText()
	{
		// Returns the title resolved in onCreate; before onCreate runs, this field is still null.
		return this.mTitle;
	}

}
