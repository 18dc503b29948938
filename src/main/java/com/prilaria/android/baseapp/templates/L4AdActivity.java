/*
 * Base Activity that hands its ad handling to an L4AdHelpers created in onCreate. Each of onStart,
 * onResume, onPause and onStop calls the superclass first and then the matching helper method.
 * Subclasses supply showAds and getAdVariables, which the helper reaches by casting the activity.
 */
package com.prilaria.android.baseapp.templates;

import android.app.Activity;
import android.os.Bundle;

import com.prilaria.android.baseapp.helpers.MultiversionAndroid;

public abstract class L4AdActivity extends Activity implements L4AdActivityBaseInterface {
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
