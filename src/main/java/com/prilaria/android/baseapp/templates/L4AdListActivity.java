/*
 * ListActivity counterpart of L4AdActivity with the same wiring. onCreate builds an L4AdHelpers
 * for this activity, and onStart, onResume, onPause and onStop each call the superclass before the
 * matching helper method. Subclasses implement showAds and getAdVariables, which the helper
 * reaches by casting the activity.
 */
package com.prilaria.android.baseapp.templates;

import android.app.ListActivity;
import android.os.Bundle;

import com.prilaria.android.baseapp.helpers.MultiversionAndroid;

public abstract class L4AdListActivity extends ListActivity implements L4AdActivityBaseInterface {
	private L4AdHelpers adHelpers;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		adHelpers = new L4AdHelpers(this);
		MultiversionAndroid.getInstance().activityOverridePendingTransition(this, 0, 0);
	}

	@Override
	public void onResume()
	{		
		super.onResume();
		adHelpers.handleActivityOnResume();		
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		adHelpers.handleActivityOnStart();
	}


	@Override
	public void onStop() {
		super.onStop();
		adHelpers.handleActivityOnStop();			
	}
	
	@Override
	public void onPause() {
		super.onPause();
		adHelpers.handleActivityOnPause();	
	
	}
	

	public boolean isModuleEnabled() {
		return true;
	}	
}
