/*
 * Shows an about screen. On its first resume it sets a styled title and fills a transparent
 * WebView with HTML copy from the module settings. Each "%@" placeholder in that copy is replaced
 * by an image tag that points at a bundled asset. Links tapped in the page open in an outside
 * viewer instead of the WebView. Page views are logged through BaseApplication once when the
 * activity is created and again on every resume.
 */
package com.prilaria.android.baseapp;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prilaria.android.baseapp.templates.ModuleActivity;
import com.prilaria.android.mcc.R;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AboutActivity extends ModuleActivity {
	/**
	 * Set to false after the first init(), so later resumes do not rebuild the page.
	 */
	boolean firstLaunch = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getIntent(), R.layout.about, "main_setting_name");
		BaseApplication.setCurrentActivity(this, getModulePrefSetName());		
		BaseApplication.getInstance().logPage(getModulePrefSet().getString("omniture", ""), getModulePrefSet().getString("channel", ""));
	}

    @Override
    public void onResume() {
    	super.onResume();
		BaseApplication.getInstance().logPage(getSbdSettings().getString(getActivityPrefSet(), "omniture", ""),
				getSbdSettings().getString(getActivityPrefSet(), "channel", ""));    	
		if(firstLaunch)
		{
		    init();
		    firstLaunch = false;
		}
    }

	private void init() {
        getHelper().setTextViewStyledText(R.id.title, getSbdSettings().getString(getActivityPrefSet(), "title", "South Beach Diet"),
				"title_font", "title_font_color", "title_font_size");
		WebView webView =  (WebView)findViewById(R.id.webview);
		webView.setBackgroundColor(Color.TRANSPARENT); // Actually trasparent, just any transparent color will work
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserIntent);
				return true;
			}

		});

		String copyFormat = getHelper().getString("copy", "<p>About South Beach Diet.</p>");
		String resourceName = getHelper().getString("about_content_image", null);
		int resId = BaseApplication.getResourceFromDrawableName(resourceName, this);
		// The image path is the asset folder that SbdSettings gives for this drawable id, followed
		// by the resource name.
		String aboutContentImageAssetFilepath = getSbdSettings().getAssetFilepathForResourceId(resId) + resourceName;
		StringBuffer copy = new IosStringFormatFilter(copyFormat, new String[]{
				"<img style=\"margin-left : 8px;padding:2px;\"src=\"file:///android_asset/" + aboutContentImageAssetFilepath + "\"/>"
		}).filter();

		copy.insert(0, "<style> a { text-decoration: none; } </style>");

		webView.loadDataWithBaseURL("dummyscheme://dummypath", copy.toString(), "text/html", "utf-8", "");
	}

	/**
	 * Each "%@" is replaced, in order, by the next replacement string. Once the list runs out, the
	 * remaining placeholders stay as written, so "a %@ b %@" with ["X"] gives "a X b %@".
	 * Replacements go through Matcher.appendReplacement, so "$" and "\" in them are read as group
	 * references and escapes.
	 */
	public static class IosStringFormatFilter {
		private static final String PATTERN_STR = "%@";
		private static final Pattern PATTERN = Pattern.compile(PATTERN_STR);
		private StringBuffer buffer;
		private Matcher matcher;
		private List<String> replacements;

		public IosStringFormatFilter(String format, List<String> replacements) {
			buffer = new StringBuffer();
			matcher = PATTERN.matcher(format);
			this.replacements = replacements;
		}

		public IosStringFormatFilter(String format, String[] replacements) {
			this(format, Arrays.asList(replacements));
		}

		public StringBuffer filter() {
			int idx = 0;
			// find() runs before the size test. The extra "%@" it finds is then not passed to
			// appendReplacement, so appendTail copies it unchanged.
			while (matcher.find() && idx < replacements.size()) {
				String replacement = replacements.get(idx);
				matcher.appendReplacement(buffer, replacement);
				idx++;
			}

			return matcher.appendTail(buffer);
		}

	}

	@Override
	public boolean handleBackButton() {
		return false;
	}
	
	@Override
	public boolean showAds() {
		return true;
	}
}
