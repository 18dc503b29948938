/*
 * Shows a welcome screen whose start button opens the BMI step of the wizard, passing on the
 * Update and GoHome extras it was started with. On any resume after the first, it finishes itself
 * once the current user is registered and is not a web user, so it does not linger behind a
 * completed registration.
 */
package com.prilaria.android.mcc.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.prilaria.android.baseapp.BaseApplication;
import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.baseapp.templates.ModuleActivity;
import com.prilaria.android.mcc.R;
import com.prilaria.android.mcc.model.MCCUser;

public class MCCWizardNeedMoreActivity extends ModuleActivity {
	
	public final static String EXTRA_UPDATE = "Update";
	public final static String EXTRA_GOHOME = "GoHome";
	/**
	 * Lets onResume skip the first resume, which comes right after onCreate.
	 */
	private boolean mFirstLaunch = true;
		
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState, getIntent(), R.layout.mcc_wizard_need_more, "mcc_welcome");
	BaseApplication.getInstance().logPageForKeys(this, "omniture", "channel");

	Button getStartedButton = (Button) findViewById(R.id.get_started_button);
	Drawable drawable = BaseApplication.getDrawableFromResourceName("start_now_btn.png", this);
	getStartedButton.setBackgroundDrawable(drawable);
	SbdActivityHelper.configureHighlighButton(getStartedButton);
	getStartedButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(MCCWizardNeedMoreActivity.this, MCCWizardCalculateBMIActivity.class);
			// Both flags default to false when absent and are copied forward so later wizard
			// screens see the same mode.
			intent.putExtra(EXTRA_UPDATE, getIntent().getBooleanExtra(EXTRA_UPDATE, false));
			intent.putExtra(EXTRA_GOHOME, getIntent().getBooleanExtra(EXTRA_GOHOME, false));
			startActivity(intent);
		}
	});
}

@Override
public void onResume()
{
	super.onResume();
	if (mFirstLaunch)
		mFirstLaunch = false;
	else
	{
		MCCUser user = (MCCUser) BaseApplication.getInstance().getCurrentUser();
		// Only checked on later resumes, meaning after returning from a screen this one started.
		if(BaseApplication.getInstance().isUserRegistered() && !user.isWebUser())
			finish();
	}
}

@Override
public boolean handleBackButton() {
	return false;
}


@Override
public boolean showAds() {
	return false;
}

@Override
public String getWindowTitleText()
{
	return "Welcome Back!";
}

@Override
public boolean isModuleEnabled() {
	return false;
}
	
}
