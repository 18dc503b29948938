/*
 * Welcome screen of the setup wizard: it shows a background image and two buttons, one opening the
 * login screen chosen by the application control center and one opening the BMI screen. A true
 * "StartImmediately" extra skips the screen by opening the BMI screen and finishing at once. On
 * every resume after the first, the screen closes itself unless an unregistered current user
 * exists. In landscape the image is hidden.
 */
package com.prilaria.android.mcc.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.prilaria.android.baseapp.BaseApplication;
import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.baseapp.templates.ModuleActivity;
import com.prilaria.android.mcc.R;
import com.prilaria.android.mcc.model.MCCUser;

/**
 * Welcome screen of the setup wizard. The welcome screen starts the BMI screen.
 */
public class MCCWizardWelcomeActivity extends ModuleActivity {

	private static final String TAG = "EDH::BaseApplication::MCC::WizardWelcomeActivity";

	/**
	 * The first onResume comes right after onCreate, so this flag lets only later resumes check
	 * the user.
	 */
	private boolean mFirstLaunch = true;
	private ImageView mAppleImageView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getIntent(), R.layout.mcc_wizard_welcome, "mcc_welcome");
		
		BaseApplication.getInstance().logPageForKeys(this, "omniture", "channel");
		
		
		// The image view may be absent from the layout, so the bitmap is only loaded when it is
		// found.
		mAppleImageView = (ImageView) findViewById(R.id.apple_image);
		if (mAppleImageView != null) {
			Bitmap bitmap = SbdActivityHelper.getAssetContentBitmap(this, "apple_background.png");
			mAppleImageView.setImageBitmap(bitmap);
		}
		
		Button alreadyMemberButton = (Button)findViewById(R.id.already_member_button);
		Drawable drawable = BaseApplication.getDrawableFromResourceName("already_a_member_btn.png", this);
		Log.v(TAG, String.format("already_a_member_btn.png: width=%d height=%d", drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
		alreadyMemberButton.setBackgroundDrawable(drawable);
		SbdActivityHelper.configureHighlighButton(alreadyMemberButton);
		alreadyMemberButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view ) {
				// The login activity class is supplied by the application control center rather
				// than fixed here.
				Intent intent = new Intent(MCCWizardWelcomeActivity.this, BaseApplication.getInstance().getApplicationControlCenter().getLoginActivityClass());
				MCCWizardWelcomeActivity.this.startActivity(intent);
			}
		});
		
		Button getStartedButton = (Button) findViewById(R.id.get_started_button);
		drawable = BaseApplication.getDrawableFromResourceName("start_now_btn.png", this);
		getStartedButton.setBackgroundDrawable(drawable);
		SbdActivityHelper.configureHighlighButton(getStartedButton);
		getStartedButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startBmiScreen();
			}
		});
		
		// With this extra set, the BMI screen opens and this activity finishes during onCreate, so
		// the buttons set up above are never shown.
		if (getIntent().getBooleanExtra("StartImmediately", false)) {
			startBmiScreen();
			finish();
		}
		
	}
	
	/**
	 * Starts the BMI screen
	 */
	private void startBmiScreen() {
		Intent intent = new Intent(MCCWizardWelcomeActivity.this, MCCWizardCalculateBMIActivity.class);
		startActivity(intent);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        // Landscape hides the image with GONE, which also frees its layout space; any other
        // orientation shows it again.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	mAppleImageView.setVisibility(View.GONE);
        }
        else {
        	mAppleImageView.setVisibility(View.VISIBLE);
        }
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		if (mFirstLaunch) {
			mFirstLaunch = false;
		}
		else {
			MCCUser mccUser = (MCCUser) BaseApplication.getInstance().getCurrentUser();
			// A missing user or a registered user both close the screen, so it stays only while an
			// unregistered user exists.
			if (mccUser == null || BaseApplication.getInstance().isUserRegistered()) {
				finish();
			}
		}
	}
	
	@Override
	public boolean handleBackButton() {
		return false;
	}
	
	@Override
	public String getWindowTitleText() {
		return "Choose Your Calorie Budget";
	}
	
	@Override
	public boolean showAds() {
		return false;
	}
	
	@Override
	public boolean isModuleEnabled() {
		return false;
	}
	
}
