package com.prilaria.android.mcc.sync;

import com.prilaria.android.mcc.database.MCCDBFoodHistoryRequest;
import com.prilaria.android.mcc.database.dbAdapter;
import com.prilaria.android.mcc.database.journal.MCCDBExerciseJournalRequest;
import com.prilaria.android.mcc.database.journal.MCCDBFoodJournalRequest;
import com.prilaria.android.mcc.database.journal.MCCDBJournalRequest;
import com.prilaria.android.mcc.model.MCCExerciseJournalEntry;
import com.prilaria.android.mcc.model.MCCFoodHistory;
import com.prilaria.android.mcc.model.MCCJournal;
import com.prilaria.android.mcc.model.MCCJournalEntry;
import com.prilaria.android.mcc.model.MCCUser;
import com.prilaria.android.mcc.model.sync.MCCJournalSyncDTO;
import com.prilaria.android.mcc.model.sync.MCCSyncDTO;
import com.prilaria.android.mcc.model.sync.NewUpdatesSyncDTO;
import com.prilaria.android.mcc.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

public class MCCDBJournalSyncWrapper {

	/**
	 * A null date means sync the last 14 days up to now.
	 */
	public static boolean syncInitialJournal(MCCUser user, Date when) {
		if (when == null) {
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DATE, -14);
			when = calendar.getTime();
		}
		when = DateUtil.tidyDate(when);

		// Let's go get some journals!
		MCCJournalSyncDTO syncDto = new MCCJournalSyncDTO();
		syncDto.setUser(user);
		syncDto.setStartJournalEntryDate(when);
		syncDto.setEndJournalEntryDate(new Date());

		// Returns whether the sync thread accepted the request; the sync itself runs later.
		return MCCBackgroundSyncThread.getInstance().addSyncToQueue(syncDto);

	}

	public static MCCJournal getJournal(MCCUser user, Date when, boolean sync) {
		when = DateUtil.tidyDate(when);

		MCCJournal journal = null;

		// Returns local data at once; when sync is true, fresh data arrives later through the
		// background queue.
		journal = MCCDBJournalRequest.getJournalForDate(dbAdapter.getDBAdapter(), user, when, false);

		if (sync) {
			MCCJournalSyncDTO syncDTO = new MCCJournalSyncDTO();
			syncDTO.setUser(user);
			syncDTO.setStartJournalEntryDate(when);
			syncDTO.setEndJournalEntryDate(when);

			MCCBackgroundSyncThread.getInstance().addSyncToQueue(syncDTO);
		}
		return journal;
	}

	/**
	 * Adds the given journal entry to the journal
	 * 
	 * @param journalEntry
	 */
	public static void addJournalEntry(MCCJournalEntry journalEntry, MCCJournal subJournal) {
		// Set some defaults
		journalEntry.setsJournalEntryId(0);
		// Sync status 1 marks a new entry, 2 an update and 3 a deletion, so the next
		// NewUpdatesSyncDTO knows what to send.
		journalEntry.setSyncStatusId(MCCSyncDTO.ActionAdd);

		// Insert the entry
		MCCDBFoodJournalRequest.addJournalEntry(dbAdapter.getDBAdapter(), subJournal, journalEntry);
		
		// Now start the sync process
		MCCBackgroundSyncThread.getInstance().addSyncToQueue(new NewUpdatesSyncDTO());

	}

	/**
	 * Updates the given journal entry
	 * 
	 * @param journalEntry
	 */
	public static void updateJournalEntry(MCCJournalEntry journalEntry) {
		// Set some defaults
		journalEntry.setSyncStatusId(MCCSyncDTO.ActionUpdate);

		// Update the entry
		MCCDBFoodJournalRequest.updateJournalEntry(dbAdapter.getDBAdapter(), journalEntry);
		
		// Now start the sync process
		MCCBackgroundSyncThread.getInstance().addSyncToQueue(new NewUpdatesSyncDTO());
	}

	/**
	 * Marks a journal entry for deletion
	 * @param journalEntry
	 */
	public static void removeJournalEntry(MCCJournalEntry journalEntry) {
		// Set some defaults
		journalEntry.setSyncStatusId(MCCSyncDTO.ActionDelete);

		// Update the entry
		MCCDBFoodJournalRequest.updateJournalEntry(dbAdapter.getDBAdapter(), journalEntry);
		
		// Now start the sync process
		MCCBackgroundSyncThread.getInstance().addSyncToQueue(new NewUpdatesSyncDTO());
	}

	/**
	 * Adds/Updates the given entry to the Food History table in the local database
	 * 
	 * @param foodHistory
	 * @param user
	 */
	public static void insertOrUpdateIfExistsFood(MCCFoodHistory foodHistory, MCCUser user) {
		// Update the entry
		MCCDBFoodHistoryRequest.insertOrUpdateIfExistsFood(dbAdapter.getDBAdapter(), foodHistory, user);
		
		// Now start the sync process
		MCCBackgroundSyncThread.getInstance().addSyncToQueue(new NewUpdatesSyncDTO());
	}

	/**
	 * Deletes the given food from the Food History
	 * 
	 * @param foodHistory
	 * @param user
	 */
	public static void deleteCustomFood(MCCFoodHistory foodHistory, MCCUser user) {
		// Update the entry
		MCCDBFoodHistoryRequest.deleteCustomFood(dbAdapter.getDBAdapter(), foodHistory, user);
		
		// Now start the sync process
		MCCBackgroundSyncThread.getInstance().addSyncToQueue(new NewUpdatesSyncDTO());
	}
	
	
	/**
	 * Adds the given journal entry to the journal
	 * 
	 * @param journalEntry
	 */
	public static void addExerciseJournalEntry(MCCExerciseJournalEntry journalEntry, MCCJournal subJournal) {
		// Set some defaults
		journalEntry.setsJournalEntryId(0);
		// Same status codes as food entries: 1 new, 2 updated, 3 deleted.
		journalEntry.setSyncStatusId(MCCSyncDTO.ActionAdd);

		// Insert the entry
		MCCDBExerciseJournalRequest.addJournalEntry(dbAdapter.getDBAdapter(), subJournal, journalEntry);
		
		// Now start the sync process
		MCCBackgroundSyncThread.getInstance().addSyncToQueue(new NewUpdatesSyncDTO());

	}

	/**
	 * Updates the given journal entry
	 * 
	 * @param journalEntry
	 */
	public static void updateExerciseJournalEntry(MCCExerciseJournalEntry journalEntry) {
		// Set some defaults
		journalEntry.setSyncStatusId(MCCSyncDTO.ActionUpdate);

		// Update the entry
		MCCDBExerciseJournalRequest.updateJournalEntry(dbAdapter.getDBAdapter(), journalEntry);
		
		// Now start the sync process
		MCCBackgroundSyncThread.getInstance().addSyncToQueue(new NewUpdatesSyncDTO());
	}

	/**
	 * Marks a journal entry for deletion
	 * @param journalEntry
	 */
	public static void removeExerciseJournalEntry(MCCExerciseJournalEntry journalEntry) {
		// Set some defaults
		journalEntry.setSyncStatusId(MCCSyncDTO.ActionDelete);

		// Update the entry
		MCCDBExerciseJournalRequest.updateJournalEntry(dbAdapter.getDBAdapter(), journalEntry);
		
		// Now start the sync process
		MCCBackgroundSyncThread.getInstance().addSyncToQueue(new NewUpdatesSyncDTO());
	}

}
