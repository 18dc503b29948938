package com.prilaria.android.mcc.ui;

import android.app.Activity;
import android.os.Bundle;

import com.prilaria.android.baseapp.BaseApplication;
import com.prilaria.android.mcc.MCCNotificationDispatch;
import com.prilaria.android.mcc.R;
import com.prilaria.android.mcc.model.MCCApplicationControlCenter;
import com.prilaria.android.mcc.model.MCCUser;
import com.prilaria.android.mcc.sync.MCCDBJournalSyncWrapper;

/** Activity that "waits" for the inital journal sync to finish */
public class MCCInitialSyncProgressDialog extends Activity implements MCCNotificationDispatch.MCCNotificationDispatchHandler {
	
	MCCUser myUser;
	MCCApplicationControlCenter myControlCenter;
	boolean mySyncStarted = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// TODO: Shouldn't this get passed in and/or automatically set someplace else??
		myUser = MCCApplicationControlCenter.getMCCUser();
		myControlCenter = (MCCApplicationControlCenter) BaseApplication.getInstance().getApplicationControlCenter();
		// A screen rebuilt after a rotation goes on waiting for the sync its predecessor started.
		mySyncStarted = savedInstanceState != null && savedInstanceState.getBoolean("mySyncStarted");
		
		// The sync flag is checked first so a user who is already synced never starts a sync
		// again; the parent is told the sync succeeded.
		boolean userSyncStatus = myControlCenter.getUserSyncStatus(myUser);
		if (userSyncStatus) {
			setResult(Activity.RESULT_OK);
			finish();
		} else {
			setContentView(R.layout.progress);
			// TODO: strings.xml??
			setTitle("Sync'ing Initial Journal...");
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Register before starting the sync so a fast completion notification is not missed.
		MCCNotificationDispatch.getInstance().register(this, MCCNotificationDispatch.MCCNotificationType.MCCNotificationTypeJournal);
		// Started once: returning to this screen before the sync finishes waits for that sync,
		// whose result is heard until the screen is destroyed.
		if (!mySyncStarted)
			mySyncStarted = MCCDBJournalSyncWrapper.syncInitialJournal(myUser, null);
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("mySyncStarted", mySyncStarted);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		MCCNotificationDispatch.getInstance().unRegister(this, MCCNotificationDispatch.MCCNotificationType.MCCNotificationTypeJournal);
	}
	
	@Override
	public void handleNotification(MCCNotificationDispatch.MCCNotificationType notificationType) {
		// Sync is successful - set user's sync status
		myControlCenter.setUserSyncStatus(myUser, true);
		// notify parent we're finished
		finishOnUIThread(Activity.RESULT_OK);
	}
	
	@Override
	public void handleNotificationFailure(MCCNotificationDispatch.MCCNotificationType notificationType) {
		finishOnUIThread(Activity.RESULT_CANCELED);
	}
	
	private void finishOnUIThread(final int resultCode) {
		// Notifications may arrive off the UI thread, and finish and setResult are posted to it.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// notify parent we're finished
				setResult(resultCode);
				finish();
			}
		});
	}
	
}
