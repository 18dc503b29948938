package com.prilaria.android.mcc.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import com.prilaria.android.mcc.model.sync.MCCSyncDTO;
import com.prilaria.android.mcc.model.sync.MCCUserSyncDTO;
import com.prilaria.android.mcc.model.sync.NewUpdatesSyncDTO;

import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One worker thread, started on first use, that runs queued syncs in order through
 * MCCDBSyncWrapper, which fires the success or failure notifications (on this thread).
 * A NewUpdatesSyncDTO sends the current user's pending changes: user settings first, then journals.
 */
public class MCCBackgroundSyncThread extends Thread {
	private static final String TAG = "EDH::BaseApplication::MCC::MCCBackgroundSyncThread";

	private static MCCBackgroundSyncThread s_instance = null;

	private final LinkedBlockingQueue<MCCSyncDTO> m_queue = new LinkedBlockingQueue<MCCSyncDTO>();

	private MCCBackgroundSyncThread() {
		super("MCCBackgroundSyncThread");
		// As a daemon thread it does not keep the process from exiting.
		setDaemon(true);
	}

	/**
	 * Synchronized so two first callers cannot create and start two threads.
	 */
	public static synchronized MCCBackgroundSyncThread getInstance() {
		if (s_instance == null) {
			s_instance = new MCCBackgroundSyncThread();
			s_instance.start();
		}
		return s_instance;
	}

	/**
	 * Returns whether the sync was queued; it runs later on this thread.
	 */
	public boolean addSyncToQueue(MCCSyncDTO syncDTO) {
		// A null sync is refused instead of reaching offer, which throws on null. The queue is
		// unbounded, so offer otherwise succeeds.
		return (syncDTO != null) && m_queue.offer(syncDTO);
	}

	/**
	 * No ConnectivityManager or no active network counts as offline.
	 */
	public boolean isOnline() {
		ConnectivityManager connectivityManager = (ConnectivityManager) BaseApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = (connectivityManager == null) ? null : connectivityManager.getActiveNetworkInfo();
		return (networkInfo != null) && networkInfo.isConnected();
	}

	@Override
	public void run() {
		while (true) {
			MCCSyncDTO syncDTO;
			try {
				syncDTO = m_queue.take();
			} catch (InterruptedException e) {
				// Interrupting the thread ends it; syncs still queued are never sent.
				return;
			}
			try {
				runSync(syncDTO);
			} catch (Exception e) {
				// E.g. a notification handler throwing; the thread goes on with the next sync.
				Log.e(TAG, "Exception in sync", e);
			}
		}
	}

	private void runSync(MCCSyncDTO syncDTO) {
		dbAdapter db = dbAdapter.getDBAdapter();

		// Sync types other than these three are taken off the queue and dropped.
		if (syncDTO instanceof MCCUserSyncDTO) {
			MCCDBSyncWrapper.sendUserSyncRequest(db, (MCCUserSyncDTO) syncDTO);
		} else if (syncDTO instanceof MCCJournalSyncDTO) {
			MCCJournalSyncDTO journalDTO = (MCCJournalSyncDTO) syncDTO;
			syncJournal(db, journalDTO.getUser(), journalDTO.getStartJournalEntryDate(), journalDTO.getEndJournalEntryDate());
		} else if (syncDTO instanceof NewUpdatesSyncDTO) {
			MCCUser user = MCCApplicationControlCenter.getMCCUser();
			// Without a current user nothing is sent and no notification fires.
			if (user == null) {
				Log.d(TAG, "No current user, nothing to sync");
				return;
			}

			// The in-memory user is passed on purpose: its sync status decides whether meal types go along.
			MCCUserSyncDTO userDTO = null;
			try {
				userDTO = MCCDBUserSyncDTORequest.fetchDTOForSyncWithUser(db, user);
			} catch (Exception e) {
				Log.e(TAG, "Could not build the user sync", e);
			}
			if (userDTO != null) {
				// A user sync that cannot be built fires the user failure notification; journals
				// are still sent after it.
				MCCDBSyncWrapper.sendUserSyncRequest(db, userDTO);
			} else {
				MCCNotificationDispatch.getInstance().fireEventFailure(MCCNotificationType.MCCNotificationTypeUser);
			}

			// A successful user sync replaces the current user object.
			user = MCCApplicationControlCenter.getMCCUser();
			if (user != null) {
				// Null dates send the pending journal changes without a date range.
				syncJournal(db, user, null, null);
			}
		}
	}

	/**
	 * Sends the user's pending journal changes together with a request for the given date range.
	 */
	private void syncJournal(dbAdapter db, MCCUser user, Date startDate, Date endDate) {
		MCCJournalSyncDTO journalDTO = null;
		try {
			// The pending journals are looked up by the stored user's local id.
			MCCUser storedUser = MCCDBUserRequest.getUserByEmail(db, user.getEmail());
			// If no user is stored under that email, the given user is used as it is.
			journalDTO = MCCDBJournalSyncDTORequest.fetchDTOForUser(db, (storedUser != null) ? storedUser : user, startDate, endDate);
		} catch (Exception e) {
			Log.e(TAG, "Could not build the journal sync", e);
			// When the journal sync cannot be built, no request is sent; only the failure
			// notification fires.
			MCCNotificationDispatch.getInstance().fireEventFailure(MCCNotificationType.MCCNotificationTypeJournal);
			return;
		}
		MCCDBSyncWrapper.sendJournalSyncRequest(db, journalDTO);
	}
}
