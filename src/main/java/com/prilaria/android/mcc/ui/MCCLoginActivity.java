/*
 * Extends the base login flow so that a successful server login first syncs the local user record,
 * and only then runs the base success handling. loginUserWithModelSuccess keeps the result value,
 * shows a non-cancelable progress dialog, registers for user notifications, then inserts a new
 * local user or updates the existing one through the sync wrapper. Both notification handlers post
 * through the Handler created in that method, so it must run before any notification arrives.
 * Success re-reads the user and, for web users, sends completion to the need-more wizard before
 * the base success; failure calls the base loginFailed.
 */
package com.prilaria.android.mcc.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.prilaria.android.baseapp.BaseApplication;
import com.prilaria.android.baseapp.login.LoginActivity;
import com.prilaria.android.mcc.MCCNotificationDispatch;
import com.prilaria.android.mcc.database.MCCDBUserRequest;
import com.prilaria.android.mcc.database.dbAdapter;
import com.prilaria.android.mcc.model.MCCUser;
import com.prilaria.android.mcc.model.sync.MCCSyncDTO;
import com.prilaria.android.mcc.sync.MCCDBUserSyncWrapper;

/**
 * Implementation of LoginActivity
 * 
 */
public class MCCLoginActivity extends LoginActivity implements MCCNotificationDispatch.MCCNotificationDispatchHandler {
	
	private static final int DIALOG_SYNC = 500;
	
	private Handler mHandler = null;
	private dbAdapter mDb = null;
	private int mResultValue = RESULT_OK;
	private MCCUser mUser = null;
	private static final String TAG = "EDH::BaseApplication::MCC::LoginActivity";
	
	@Override
	protected void loginUserWithModelSuccess(int resultValue) {
		
		try {
			mHandler = new Handler();
			// Kept because the base success call is deferred until the sync notification comes
			// back.
			mResultValue = resultValue;
			mDb = dbAdapter.getDBAdapter(this);
			// TODO: Re-factor.
			mUser = MCCDBUserRequest.getUserByEmail(mDb, mModel.getEmailAddress());
			showDialog(DIALOG_SYNC);
			// Registration happens before the insert or update call that starts the sync.
			MCCNotificationDispatch.getInstance().register(this, MCCNotificationDispatch.MCCNotificationType.MCCNotificationTypeUser);
			if (mUser == null) {
				// Insert user currently logged in to the database.
				mUser = (MCCUser) BaseApplication.getInstance().getApplicationControlCenter().getNewUser(mModel.getEmailAddress());
				// The login result value becomes the user's server id, in both the insert and
				// update branches.
				mUser.setsUserId(resultValue);

				MCCDBUserSyncWrapper.insertUser(mUser, false);
			} else {
				mUser.setsUserId(resultValue);
				// Marks the existing local user with sync status ActionUpdate before the update is sent.
				mUser.setSyncStatusId(MCCSyncDTO.ActionUpdate);
				BaseApplication.getInstance().getApplicationControlCenter().setUser(mUser);
				MCCDBUserSyncWrapper.updateUser(mUser);
			}
			
		} catch (Exception e) {
			Log.e(TAG, "registerUserWithModelSuccess failed", e);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case DIALOG_SYNC: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage("Sync'ing... this may take a moment");
			progressDialog.setCancelable(false);
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	@Override
	public void onPause() {
		// Leaving the screen drops the progress dialog and stops listening, so a sync result
		// arriving while paused is not handled here.
		super.onPause();
		unRegisterNotifications();
	}
	
	@Override
	public void handleNotification(MCCNotificationDispatch.MCCNotificationType notificationType) {
		// run the post back onto the UI thread to allow dialogs to manage correctly
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				unRegisterNotifications();
				// TODO: Re-factor.
				mUser = MCCDBUserRequest.getUserByEmail(mDb, mModel.getEmailAddress());
				if (mUser != null && mUser.isWebUser()) {
					// Set the current user and send them on to the need-more wizard.
					BaseApplication.getInstance().getApplicationControlCenter().setUser(mUser);
					Intent intent = new Intent(MCCLoginActivity.this, MCCWizardNeedMoreActivity.class);
					intent.putExtra(MCCWizardNeedMoreActivity.EXTRA_UPDATE, true);
					intent.putExtra(MCCWizardNeedMoreActivity.EXTRA_GOHOME, true);
					setCompleteIntent(intent);
				}
				// Calls the base implementation directly; calling this class's override would
				// start another sync.
				MCCLoginActivity.super.loginUserWithModelSuccess(mResultValue);
			}
		});
	}
	
	@Override
	public void handleNotificationFailure(MCCNotificationDispatch.MCCNotificationType notificationType) {
		// run the post back onto the UI thread to allow dialogs to manage correctly
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				unRegisterNotifications();
				MCCLoginActivity.super.loginFailed(false);
			}
		});
	}
	
	private void unRegisterNotifications() {
		// removeDialog discards the cached dialog, so the next showDialog builds a fresh one.
		removeDialog(DIALOG_SYNC);
		MCCNotificationDispatch.getInstance().unRegister(this, MCCNotificationDispatch.MCCNotificationType.MCCNotificationTypeUser);
	}
	
}
