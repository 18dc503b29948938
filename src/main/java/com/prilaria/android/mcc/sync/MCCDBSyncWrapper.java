/*
 * Runs journal and user sync requests against the server, writes the returned DTOs into the local
 * database, then fires a success or failure notification for the matching type. The success path
 * returns right after its event. Being offline, getting a null reply or hitting any exception
 * falls through to the failure event. A user sync also reloads the logged-in user from the
 * database, so the application control center holds the synced data.
 */
package com.prilaria.android.mcc.sync;

import android.util.Log;

import com.prilaria.android.baseapp.BaseApplication;
import com.prilaria.android.mcc.MCCNotificationDispatch;
import com.prilaria.android.mcc.MCCNotificationDispatch.MCCNotificationType;
import com.prilaria.android.mcc.database.MCCDBUserRequest;
import com.prilaria.android.mcc.database.dbAdapter;
import com.prilaria.android.mcc.database.sync.MCCDBJournalSyncDTORequest;
import com.prilaria.android.mcc.database.sync.MCCDBUserSyncDTORequest;
import com.prilaria.android.mcc.model.MCCApplicationControlCenter;
import com.prilaria.android.mcc.model.MCCUser;
import com.prilaria.android.mcc.model.sync.MCCJournalSyncDTO;
import com.prilaria.android.mcc.model.sync.MCCUserSyncDTO;
import com.prilaria.android.mcc.request.MCCSyncRequest;

public class MCCDBSyncWrapper {
	private static final String TAG = "EDH::BaseApplication::MCC::MCCDBSyncWrapper";
	
	public static void sendJournalSyncRequest(dbAdapter dbAdapter, MCCJournalSyncDTO syncDTO) {
		try {
			MCCSyncRequest syncRequest = new MCCSyncRequest();

			// When offline, no request is sent and the failure event fires.
			if (MCCBackgroundSyncThread.getInstance().isOnline() == true) {
				MCCJournalSyncDTO journalDTO = syncRequest.sendJournalSyncRequest(syncDTO);

				if (journalDTO != null) {
					MCCDBJournalSyncDTORequest.updateDBWithSyncDTO(dbAdapter, journalDTO);
							
					MCCNotificationDispatch.getInstance().fireEvent(MCCNotificationType.MCCNotificationTypeJournal);
					return;
				}
			}
		} catch (Exception e) {
			// The exception is logged and swallowed; callers learn of the error only through the
			// failure event below.
			Log.e(TAG, "Exception in sync", e);
		}
		MCCNotificationDispatch.getInstance().fireEventFailure(MCCNotificationType.MCCNotificationTypeJournal);
	}


	public static void sendUserSyncRequest(dbAdapter dbAdapter, MCCUserSyncDTO syncDTO) {
		try {
			if (MCCBackgroundSyncThread.getInstance().isOnline() == true) {
				MCCSyncRequest syncRequest = new MCCSyncRequest();
				MCCUserSyncDTO userDTO = syncRequest.sendUserSyncRequest(syncDTO);

				if (userDTO != null) {
				
					MCCDBUserSyncDTORequest.updateDBWithSyncDTO(dbAdapter, userDTO);

					// This must follow the database update so the reloaded user holds the synced
					// values.
					updateLoggedInUser(dbAdapter);
							
					MCCNotificationDispatch.getInstance().fireEvent(MCCNotificationType.MCCNotificationTypeUser);
					return;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception in sync", e);
		}
		MCCNotificationDispatch.getInstance().fireEventFailure(MCCNotificationType.MCCNotificationTypeUser);
	}

	/**
	 * Looks the current user up again by email and stores the result on the application control
	 * center; nothing happens when no user is set.
	 */
	public static void updateLoggedInUser(dbAdapter dbAdapter) {
		MCCUser user = MCCApplicationControlCenter.getMCCUser();
		if (user != null) {
			user = MCCDBUserRequest.getUserByEmail(dbAdapter, user.getEmail());

			BaseApplication.getInstance().getApplicationControlCenter().setUser(user);
		}
	}


}
