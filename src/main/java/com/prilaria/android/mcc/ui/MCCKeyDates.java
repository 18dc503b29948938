/*
 * Routing screen that never stays shown: on creation it opens either the registration activity
 * supplied by the application control center, when registration is enabled, or the journal
 * activity with the mcc module's pname, then finishes itself.
 */
package com.prilaria.android.mcc.ui;

import android.content.Intent;
import android.os.Bundle;

import com.prilaria.android.baseapp.BaseApplication;
import com.prilaria.android.baseapp.templates.ModuleActivity;
import com.prilaria.android.mcc.R;

public class MCCKeyDates extends ModuleActivity{
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state, getIntent(), R.layout.mcc_key_dates, "");
		setContentView(R.layout.mcc_key_dates);
		Intent intent;
		// Skip straight past key dates.
		if (BaseApplication.getInstance().getApplicationControlCenter().isRegistrationEnabled()) {
			intent = new Intent(MCCKeyDates.this, BaseApplication.getInstance().getApplicationControlCenter().getRegistrationActivityClass());
			startActivity(intent);
		} else {
			intent = new Intent(MCCKeyDates.this, MCCJournalActivity.class);
			intent.putExtra("module_pname", getSbdSettings().getModulePnameFromMainSettingName("mcc"));
			startActivity(intent);
		}
		// Finishing removes this screen from the back stack, so going back from the next screen
		// skips it.
		finish();
	}
	
	@Override
	public boolean showAds() {
		return false;
	}
	@Override
	public boolean handleBackButton() {
		return false;
	}
	
}
