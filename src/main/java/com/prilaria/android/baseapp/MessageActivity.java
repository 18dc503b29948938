/*
 * Shows a fixed launch-error message using the "Application" module pref set and the message
 * layout, with ads turned off and handleBackButton returning false.
 */
package com.prilaria.android.baseapp;

import android.os.Bundle;
import android.widget.TextView;

import com.prilaria.android.baseapp.templates.ModuleActivity;
import com.prilaria.android.mcc.R;

public class MessageActivity extends ModuleActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.setModulePrefSetName("Application");
		
		super.onCreate(savedInstanceState, R.layout.message, "newsletter_setting_name");
		
		TextView textView = (TextView)findViewById(R.id.message_text);
		textView.setText("An error has occured launching this app.");
	}
	
	@Override
	public boolean handleBackButton() {
		return false;
	}

	@Override
	public boolean showAds() {
		return false;
	}	
}
