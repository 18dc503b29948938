/*
 * Builds SQLite statements for rows of mExerciseJournalEntry and reconciles an incoming exercise
 * journal with the stored one. The public add and update methods each format one statement, and
 * either run it through the dbAdapter or return it. For a sync, both entry lists are copied, and
 * consolidateSyncEntries pairs incoming entries with stored ones, first by journal-entry ids and
 * then by exercise. It marks each result through its sync status, and performOpForEntry turns each
 * marked entry into one statement, in list order. Pairing mutates the stored entry objects and
 * removes them from the working list, so whatever stays unpaired there is treated as deleted.
 */
package com.prilaria.android.mcc.database.journal;

import android.util.Log;

import com.prilaria.android.mcc.database.MCCDBRequestBase;
import com.prilaria.android.mcc.database.dbAdapter;
import com.prilaria.android.mcc.model.MCCExerciseJournalEntry;
import com.prilaria.android.mcc.model.MCCJournal;
import com.prilaria.android.mcc.model.MCCJournalEntryBase;
import com.prilaria.android.mcc.model.sync.MCCSyncDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

//  <Purpose>
//  -- Class for SQL methods for journal update or insert
//  -- methods to edit journal data in database
//  </Purpose>
public class MCCDBExerciseJournalRequest extends MCCDBRequestBase {
	
	/**
	 * Tag used by the debug logging of each generated statement.
	 */
	private static final String TAG = "EDH::BaseApplication::MCC::DBExerciseJournalRequest";

	// <Purpose>
	// adds exercise journal entry into database
	// </Purpose>
	public static void addJournalEntry(dbAdapter dba, MCCJournal journal, MCCExerciseJournalEntry journalEntry) {
		
		// The insert comes from a SELECT, so no row is written when no mExercise row matches the
		// entry's exercise.
		dba.execSQL(getAddJournalEntryQuery(journal, journalEntry));
	}
	
	/**
	 * The local exercise id is looked up from mExercise by a non-zero local id or a non-zero
	 * server id, and Limit 1 keeps a single row. Locale.US keeps the decimal point of the %f
	 * weight a dot, whatever the device locale. Every value given for a %d slot must be integral,
	 * or String.format throws.
	 */
	public static String getAddJournalEntryQuery(MCCJournal journal, MCCExerciseJournalEntry journalEntry) {
	
		//  sql statement
		StringBuilder sqlStringBuilder = new StringBuilder();
		sqlStringBuilder.append("INSERT INTO mExerciseJournalEntry ");
		sqlStringBuilder.append("	(sExerciseJournalEntryId, mExerciseId, mJournalId, DurationMins, CurrentWeightLbs, mSyncStatusId) ");
		sqlStringBuilder.append(" SELECT %d, mExerciseId, %d, %d, %f, %d ");
		sqlStringBuilder.append(" FROM mExercise ");
		sqlStringBuilder.append(" WHERE ");
		sqlStringBuilder.append("	(mExerciseId = %d and mExerciseId != 0) ");
		sqlStringBuilder.append(" OR	(sExerciseId = %d and sExerciseId != 0) ");
		sqlStringBuilder.append("	Limit 1");
		
		String sqlString = String.format(Locale.US, sqlStringBuilder.toString(),
				journalEntry.getsJournalEntryId(),
				journal.getmJournalId() ,
				journalEntry.getDuration(),
				journalEntry.getCurrentWeight(),
				journalEntry.getSyncStatusId(),
				journalEntry.getExercise().getmExerciseId(),
				journalEntry.getExercise().getsExerciseId());
		Log.d(TAG, "::addJournalEntry() SQL STATEMENT: " + sqlString);
		
		return sqlString;
	}
	
	// <Purpose>
	// updates exercise journal entry in database
	// </Purpose>
	public static void updateJournalEntry(dbAdapter dba, MCCExerciseJournalEntry journalEntry) {
		
		dba.execSQL(getUpdateJournalEntryQuery(journalEntry));
	}
	
	/**
	 * Both optional clauses start with a comma, so they chain after mSyncStatusId, and a zero id
	 * leaves that column untouched. For example, with duration 30, weight 180.5, exercise 12, no
	 * server entry id and local id 5, this yields "SET DurationMins = 30, CurrentWeightLbs =
	 * 180.500000, mSyncStatusId = …, mExerciseId = 12 WHERE mExerciseJournalEntryId = 5;".
	 */
	public static String getUpdateJournalEntryQuery(MCCExerciseJournalEntry journalEntry) {
		
		//  sql statement
		String sJournalEntryString = "";
		if(journalEntry.getsJournalEntryId() != 0) {
			sJournalEntryString = String.format(Locale.US, ", sExerciseJournalEntryId = %d ",
					journalEntry.getsJournalEntryId());
		}
		
		String mExerciseIdString = "";
		if(journalEntry.getExercise().getmExerciseId() != 0) {
			mExerciseIdString = String.format(Locale.US, ",	mExerciseId = %d ",
					journalEntry.getExercise().getmExerciseId());
		}
		
		String sqlString;
		StringBuilder sqlStringBuilder = new StringBuilder();
		sqlStringBuilder.append("UPDATE mExerciseJournalEntry ");
		sqlStringBuilder.append("SET ");
		sqlStringBuilder.append("	DurationMins = %d, ");
		sqlStringBuilder.append("	CurrentWeightLbs = %f, ");
		sqlStringBuilder.append("	mSyncStatusId = %d ");
		sqlStringBuilder.append("	%s ");
		sqlStringBuilder.append("	%s ");
		sqlStringBuilder.append("WHERE mExerciseJournalEntryId = %d;");
		
		sqlString = String.format(Locale.US, sqlStringBuilder.toString(),
				journalEntry.getDuration(),
				journalEntry.getCurrentWeight(),
				journalEntry.getSyncStatusId(),
				mExerciseIdString,
				sJournalEntryString,
				journalEntry.getmJournalEntryId());
		Log.d(TAG, "::updateJournalEntry() SQL STATEMENT: " + sqlString);
		
		return sqlString;
	}
	
	// <Purpose>
	// organizes queries to sync incoming journal with current journal
	// </Purpose>
	public static List<String> getQueriesForSyncWithNewJournal(MCCJournal newJournal, MCCJournal dbJournal) {
		List<String> queryList = new ArrayList<String>();
		
		// Copies are needed because consolidation removes items from these lists; the entry
		// objects themselves are shared and get their sync status and values changed.
		List<MCCJournalEntryBase> newEntries = new ArrayList<MCCJournalEntryBase>(newJournal.getExerciseJournalEntries());
		List<MCCJournalEntryBase> dbEntries = new ArrayList<MCCJournalEntryBase>(dbJournal.getExerciseJournalEntries());
		
		List<MCCJournalEntryBase> syncEntries = consolidateSyncEntries(newEntries, dbEntries);
		
		for(MCCJournalEntryBase entry : syncEntries) {
			// One statement is made for each consolidated entry, including entries left at
			// ActionNone, which get an id-only update.
			String newQuery = MCCDBExerciseJournalRequest.performOpForEntry(entry, dbJournal);
			queryList.add(newQuery);
		}
		
		return queryList;
	}
	
	/**
	 * This is a fallback match by exercise rather than by journal-entry id. It returns the first
	 * stored entry whose non-zero local or server exercise id equals the incoming one, or null.
	 * Every list element must be an MCCExerciseJournalEntry, or the cast throws.
	 */
	protected static MCCJournalEntryBase findMatchingItemContents(MCCJournalEntryBase inEntry, List<MCCJournalEntryBase> entries) {
		MCCExerciseJournalEntry entry = (MCCExerciseJournalEntry)inEntry;
		
		for(MCCJournalEntryBase baseEntry : entries) {
			MCCExerciseJournalEntry currentJournalEntry = (MCCExerciseJournalEntry)baseEntry;
			if((currentJournalEntry.getExercise().getmExerciseId() == entry.getExercise().getmExerciseId() && currentJournalEntry.getExercise().getmExerciseId() != 0) ||
			   (currentJournalEntry.getExercise().getsExerciseId() == entry.getExercise().getsExerciseId() && currentJournalEntry.getExercise().getsExerciseId() != 0)) {
				return currentJournalEntry;
			}
		}
		
		return null;
	}
	
	/**
	 * This returns false only when no stored entry was found. Otherwise the stored entry is
	 * removed from currentEntries, so it is neither paired again nor deleted at the end, and true
	 * is returned even when no branch applies, for example a synced entry with identical values.
	 * Duration and weight are compared exactly.
	 */
	protected static boolean setActionForCurrentJournalEntry(MCCJournalEntryBase inUpdate, MCCJournalEntryBase inItemToUpdate, List<MCCJournalEntryBase> currentEntries, List<MCCJournalEntryBase> syncEntries) {
		
		MCCExerciseJournalEntry itemToUpdate = (MCCExerciseJournalEntry)inItemToUpdate;
		MCCExerciseJournalEntry update = (MCCExerciseJournalEntry)inUpdate;
		
		if(itemToUpdate != null) {
			// Branch for a stored entry that is already synced but differs. For example, stored
			// duration 30 and incoming 45 gives a stored duration of 45, marked ActionUpdate.
			if(itemToUpdate.getSyncStatusId() == MCCSyncDTO.ActionNone && (itemToUpdate.getsJournalEntryId() != update.getsJournalEntryId() ||
					itemToUpdate.getDuration() != update.getDuration() ||
					itemToUpdate.getCurrentWeight() != update.getCurrentWeight())) {
				
				itemToUpdate.setsJournalEntryId(update.getsJournalEntryId());
				itemToUpdate.setSyncStatusId(MCCSyncDTO.ActionUpdate);
				itemToUpdate.setDuration(update.getDuration());
				itemToUpdate.setCurrentWeight(update.getCurrentWeight());
				syncEntries.add(itemToUpdate);
			}
			else if((itemToUpdate.getSyncStatusId() == MCCSyncDTO.ActionAdd || itemToUpdate.getSyncStatusId() == MCCSyncDTO.ActionUpdate) &&
					itemToUpdate.getDuration() == update.getDuration() &&
					itemToUpdate.getCurrentWeight() == update.getCurrentWeight()) {
				
				if(update.getsJournalEntryId() != 0) {
					itemToUpdate.setsJournalEntryId(update.getsJournalEntryId());
				}
				itemToUpdate.setSyncStatusId(MCCSyncDTO.ActionUpdate);
				syncEntries.add(itemToUpdate);
			}
			else if(itemToUpdate.getSyncStatusId() != MCCSyncDTO.ActionNone) {
			
				itemToUpdate.setSyncStatusId(MCCSyncDTO.ActionNone);
				if(update.getsJournalEntryId() != 0) {
					itemToUpdate.setsJournalEntryId(update.getsJournalEntryId());
				}
				syncEntries.add(itemToUpdate);
			}
			
			currentEntries.remove(itemToUpdate);
			return true;
		}
		
		return false;
	}
	
	protected static String addJournalEntry(MCCJournalEntryBase entry, MCCJournal journal) {
		return MCCDBExerciseJournalRequest.getAddJournalEntryQuery(journal, (MCCExerciseJournalEntry)entry); 
	}
	
	protected static String deleteJournalEntry(MCCJournalEntryBase entry) {
		// The row is picked by local id only.
		return String.format(Locale.US, "DELETE from mExerciseJournalEntry where mExerciseJournalEntryId = %d", entry.getmJournalEntryId());
	}
	
	protected static String updateJournalEntry(MCCJournalEntryBase entry) {
		return MCCDBExerciseJournalRequest.getUpdateJournalEntryQuery((MCCExerciseJournalEntry)entry);
	}

	/**
	 * The local id is written back to itself; only the server-id clause, when it is non-zero,
	 * changes the row. With local id 7 and no server id, this gives "SET mExerciseJournalEntryId =
	 * 7 WHERE mExerciseJournalEntryId = 7;". The sync status column is not written.
	 */
	protected static String updateJournalEntryIds(MCCJournalEntryBase entry) {
		String sJournalEntryString = "";
		if(entry.getsJournalEntryId() != 0) {
			sJournalEntryString = String.format(Locale.US, ", sExerciseJournalEntryId = %d ",
					entry.getsJournalEntryId());
		}
		
		StringBuilder sqlStringBuilder = new StringBuilder();
		sqlStringBuilder.append("UPDATE mExerciseJournalEntry ");
		sqlStringBuilder.append("SET ");
		sqlStringBuilder.append("	mExerciseJournalEntryId = %d  ");
		sqlStringBuilder.append("	%s ");
		sqlStringBuilder.append("WHERE mExerciseJournalEntryId = %d;");
		
		return String.format(Locale.US, sqlStringBuilder.toString(),
				entry.getmJournalEntryId(),
				sJournalEntryString,
				entry.getmJournalEntryId());
	}
	
	protected static List<MCCJournalEntryBase> consolidateSyncEntries(List<MCCJournalEntryBase> updateEntries, List<MCCJournalEntryBase> currentEntries) {
		
		// Duplicates by server id are dropped before any pairing, so one incoming entry cannot
		// claim two stored rows.
		updateEntries = checkAndDeleteDups(updateEntries);
		List<MCCJournalEntryBase> unknownEntries = new ArrayList<MCCJournalEntryBase>();
		List<MCCJournalEntryBase> entriesToSync = new ArrayList<MCCJournalEntryBase>();
		
		//match entries based on sExerciseJournalEntryId and mExerciseJournalEntryId
		for(MCCJournalEntryBase update : updateEntries) {
			
			MCCJournalEntryBase delete = MCCDBExerciseJournalRequest.getCurrentForDelete(update, currentEntries);
			
			// An incoming delete with no stored counterpart is neither paired nor added, so it
			// yields no statement.
			if(delete != null) {
				delete.setSyncStatusId(MCCSyncDTO.ActionDelete);
				entriesToSync.add(delete);
				currentEntries.remove(delete);
			}
			else if(update.getSyncStatusId() != MCCSyncDTO.ActionDelete) {
				MCCJournalEntryBase itemToUpdate = findItemForUpdate(update, currentEntries);
					
				if(!setActionForCurrentJournalEntry(update, itemToUpdate, currentEntries, entriesToSync)) {
					unknownEntries.add(update);
				}
			}
		}
		
		//match entries based on contents
		List<MCCJournalEntryBase> unmatchedEntries = new ArrayList<MCCJournalEntryBase>(unknownEntries);
		// The second pass runs only after every id match, so a stored entry already claimed by id
		// cannot also be claimed by exercise.
		for(MCCJournalEntryBase update : unmatchedEntries) {
			
			MCCJournalEntryBase itemToUpdate = MCCDBExerciseJournalRequest.findMatchingItemContents(update, currentEntries);
			if(!setActionForCurrentJournalEntry(update, itemToUpdate, currentEntries, entriesToSync)) {
				// Anything still unpaired is new to the store and becomes an insert.
				update.setSyncStatusId(MCCSyncDTO.ActionAdd);
				entriesToSync.add(update);
			}
		}
		
		// Stored entries absent from the incoming journal are deleted. Local entries still pending
		// an add are kept and get no statement.
		for(MCCJournalEntryBase delete : currentEntries) {
			if(delete.getSyncStatusId() != MCCSyncDTO.ActionAdd) {
				delete.setSyncStatusId(MCCSyncDTO.ActionDelete);
				entriesToSync.add(delete);
			}
		}
		
		return entriesToSync;
	}
	
	/**
	 * Keeps the first entry for each server id, in order. Zero counts as an id too, so ids [5, 0,
	 * 5, 0] leave [5, 0].
	 */
	private static List<MCCJournalEntryBase> checkAndDeleteDups(List<MCCJournalEntryBase> entries) {
		
		List<MCCJournalEntryBase> output = new ArrayList<MCCJournalEntryBase>();
		
		for(MCCJournalEntryBase entry : entries) {
			int sJournalEntryId = entry.getsJournalEntryId();
			boolean alreadyEntered = false;
			
			for(MCCJournalEntryBase outputEntry : output) {
				if(sJournalEntryId == outputEntry.getsJournalEntryId()) {
					alreadyEntered = true;
				}
			}
			
			if(!alreadyEntered) {
				output.add(entry);
			}
		}
		
		return output;
	}
	
	private static MCCJournalEntryBase getCurrentForDelete(MCCJournalEntryBase update, List<MCCJournalEntryBase> currentEntries) {
		
		// Only incoming deletes are looked up, by equal server id, with no check for zero.
		if(update.getSyncStatusId() == MCCSyncDTO.ActionDelete) {
			for(MCCJournalEntryBase testEntry : currentEntries) {
				if(testEntry.getsJournalEntryId() == update.getsJournalEntryId()) {
					return testEntry;
				}
			}
		}
		
		return null;
	}
	
	private static MCCJournalEntryBase findItemForUpdate(MCCJournalEntryBase entry, List<MCCJournalEntryBase> entries) {
		for(MCCJournalEntryBase currentJournalEntry : entries) {
			// Matches a non-zero equal server id, or, when the stored entry has no server id yet,
			// an equal local id. The first match wins.
			if((currentJournalEntry.getsJournalEntryId() == entry.getsJournalEntryId() && entry.getsJournalEntryId()!= 0) ||
			   (currentJournalEntry.getsJournalEntryId() == 0 && currentJournalEntry.getmJournalEntryId() == entry.getmJournalEntryId())) {
				return currentJournalEntry;
			}
		}
		return null;
	}
	
	protected static String performOpForEntry(MCCJournalEntryBase entry, MCCJournal journal) {
		String queryString;
		
		if(entry.getSyncStatusId() == MCCSyncDTO.ActionAdd) {
			// The status is reset before the statement is built, because the insert writes
			// getSyncStatusId into mSyncStatusId, so the row is stored as synced.
			entry.setSyncStatusId(MCCSyncDTO.ActionNone);
			queryString = MCCDBExerciseJournalRequest.addJournalEntry(entry, journal);
		}
		else if(entry.getSyncStatusId() == MCCSyncDTO.ActionDelete) {
			queryString = MCCDBExerciseJournalRequest.deleteJournalEntry(entry);
		}
		else if(entry.getSyncStatusId() == MCCSyncDTO.ActionUpdate) {
			// Same reason as for adds: the update writes the already reset ActionNone status.
			entry.setSyncStatusId(MCCSyncDTO.ActionNone);
			queryString = MCCDBExerciseJournalRequest.updateJournalEntry(entry);
		}
		else {
			// ActionNone, and any other status, yields only an id update.
			queryString = MCCDBExerciseJournalRequest.updateJournalEntryIds(entry);	
		}
		
		return queryString;
	}
	
}
