/*
 * Reconciles a journal received for sync with the journal already stored, and builds the SQL for
 * the local mJournalEntry table. getQueriesForSyncWithNewJournal copies both entry lists, and
 * consolidateSyncEntries tags each entry with an add, update, delete or none action.
 * performOpForEntry then turns each tagged entry into one SQL string, in the order the entries
 * were tagged. Tagging changes the entry objects themselves and removes claimed items from the
 * copied current list, so later matching passes only see entries not yet claimed. The public add
 * and update methods run their statement at once on a dbAdapter; the protected helpers only return
 * strings.
 */
package com.prilaria.android.mcc.database.journal;

import android.util.Log;

import com.prilaria.android.mcc.database.MCCDBRequestBase;
import com.prilaria.android.mcc.database.dbAdapter;
import com.prilaria.android.mcc.model.MCCJournal;
import com.prilaria.android.mcc.model.MCCJournalEntry;
import com.prilaria.android.mcc.model.MCCJournalEntryBase;
import com.prilaria.android.mcc.model.sync.MCCSyncDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MCCDBFoodJournalRequest extends MCCDBRequestBase{

	private static final String TAG = "EDH::BaseApplication::MCC::DBFoodJournalRequest";	
	
	
	//JOURNAL SYNC

	public static void addJournalEntry(dbAdapter db, MCCJournal journal,
			MCCJournalEntry journalEntry) {

		db.execSQL(getAddJournalEntryQuery( journal,
				 journalEntry));
	}

	public static String getAddJournalEntryQuery(MCCJournal journal,
			MCCJournalEntry journalEntry) 
	{

		// The insert takes its meal type and food history ids from the database rather than from
		// the entry. It selects one mMealType row whose server or local id matches, left-joined to
		// the mFoodHistory row matching either food history id; zero ids never match. With no
		// matching meal type nothing is inserted, and with no matching food history mfoodHistoryId
		// comes out NULL.
		final String INSERT_FOOD_JOURNAL_ENTRY = new StringBuilder()
		.append("INSERT INTO mJournalEntry ")
		.append("\t(mFoodHistoryId, mJournalId, Calories, Servings, mMealTypeId, sJournalEntryId, IsActive, DateCreated, mSyncStatusId) ")
		.append("SELECT ")
		.append("\tmfoodHistoryId, %d, %f, %f, mMealTypeId, %d, 1, CURRENT_DATE, %d ")
		.append("FROM mMealType mealType left join mFoodHistory foodHistory ")
		.append(" ON ((mFoodHistoryId != 0 and mFoodhistoryId = %d) or (sFoodHistoryId != 0 and sFoodHistoryId = %d))")
		.append("WHERE ")
		.append("\t(sMealTypeId = %d and sMealTypeId != 0) or (mMealTypeId != 0 and mMealTypeId = %d) ")
		.append("\tLIMIT 1;")
		.toString();
		
		// Locale.US keeps %f writing a decimal point, so 2.5 servings becomes 2.500000 and not
		// 2,500000. Arguments must follow placeholder order: journal id, calories, servings,
		// server entry id, sync status, both food history ids, then both meal type ids.
		// getFoodHistory and getMealType must be non-null.
		String sqlStatement = String.format(Locale.US, INSERT_FOOD_JOURNAL_ENTRY, 
											journal.getmJournalId(), 
											journalEntry.getCalories(), 
											journalEntry.getServings(),
											journalEntry.getsJournalEntryId(),
											journalEntry.getSyncStatusId(),
											journalEntry.getFoodHistory().getmFoodHistoryId(),
											journalEntry.getFoodHistory().getsFoodHistoryId(),
											journalEntry.getMealType().getsMealTypeId(), 
											journalEntry.getMealType().getmMealTypeId());
		
		Log.d(TAG, "::addJournalEntry() SQL STATEMENT: " + sqlStatement);
		return sqlStatement;
	}

	public static void updateJournalEntry(dbAdapter db, 
			MCCJournalEntry journalEntry) 
	{

		db.execSQL(getUpdateJournalEntryQuery(journalEntry));
	}	
	
	public static String getUpdateJournalEntryQuery(MCCJournalEntry journalEntry) 
	{			
		// The server entry id is written only when non-zero, so an update never overwrites a
		// stored id with 0; for id 42 the %s slot receives ", sJournalEntryId = 42 ".
		String sJournalEntryString = "";
		
		if(journalEntry.getsJournalEntryId() != 0)
		{
			sJournalEntryString = String.format(Locale.US, ", sJournalEntryId = %d ", journalEntry.getsJournalEntryId());
		}
		// The row is chosen by local mJournalEntryId, and the local food history id is written
		// directly. The meal type is resolved by subquery as in the insert; if no mMealType row
		// matches, the subquery yields NULL and mMealTypeId becomes NULL.
		final String UPDATE_FOOD_JOURNAL_ENTRY = new StringBuilder()
		.append("UPDATE mJournalEntry ")
		.append("SET ")
		.append("\tmFoodHistoryId = %d,  ")	
		.append("\tCalories = %f,  ")
		.append("\tServings = %f, ")
		.append("\tmMealTypeId = ")
		.append("(SELECT mMealTypeId from mMealType where (sMealTypeId = %d and sMealTypeId != 0) or ")
		.append("\t\t(mMealTypeId = %d and mMealTypeId != 0) Limit 1), ")
		.append("\tmSyncStatusId = %d ")
		.append("\t%s ")
		.append("WHERE mJournalEntryId = %d;")
		.toString();
		

		String sqlStatement = String.format(Locale.US, UPDATE_FOOD_JOURNAL_ENTRY, 
											journalEntry.getFoodHistory().getmFoodHistoryId(), 
											journalEntry.getCalories(), 
											journalEntry.getServings(),
											journalEntry.getMealType().getsMealTypeId(),
											journalEntry.getMealType().getmMealTypeId(),
											journalEntry.getSyncStatusId(),
											sJournalEntryString,
											journalEntry.getmJournalEntryId());
		
		Log.d(TAG, "::updateJournalEntry() SQL STATEMENT: " + sqlStatement);
		return sqlStatement;
	}

	public static List<String> getQueriesForSyncWithNewJournal(MCCJournal newJournal, MCCJournal dbJournal) 
	{
		ArrayList<String> foodUpdateQueries = new ArrayList<String>();
		// The lists are copied so that removals during matching leave the journals' own lists
		// intact; the entry objects are shared, so their status and id changes stay visible
		// through both journals.
		List<MCCJournalEntryBase> updateEntries = new ArrayList<MCCJournalEntryBase>(newJournal.getJournalEntries()); 
		List<MCCJournalEntryBase> currentEntries = new ArrayList<MCCJournalEntryBase>(dbJournal.getJournalEntries());
		
		// Determine Entries to Sync
		List<MCCJournalEntryBase> syncEntries = consolidateSyncEntries(updateEntries, currentEntries);
		
		// Add appropriate sync statements to string list
		for(MCCJournalEntryBase updateEntry: syncEntries)
		{
			foodUpdateQueries.add(performOpForEntry(updateEntry, dbJournal));
		}		
		
		return foodUpdateQueries;
	}

	/**
	 * Second-pass matching by content: returns the first current entry whose local or server food
	 * history id equals the incoming entry's, ignoring zero ids and entries without a food
	 * history. Both lists must hold MCCJournalEntry objects because of the casts.
	 */
	protected static MCCJournalEntryBase findMatchingItemContents(MCCJournalEntryBase inEntry, List<MCCJournalEntryBase> entries)
	{
		MCCJournalEntry entry = (MCCJournalEntry)inEntry;
		MCCJournalEntry currentJournalEntry;
		for(MCCJournalEntryBase currentEntry : entries)
		{
			currentJournalEntry = (MCCJournalEntry)currentEntry;
			if(currentJournalEntry.getFoodHistory() != null && entry.getFoodHistory() != null)
			{
				if(( currentJournalEntry.getFoodHistory().getmFoodHistoryId() == entry.getFoodHistory().getmFoodHistoryId() && currentJournalEntry.getFoodHistory().getmFoodHistoryId() != 0 )||
				   ( currentJournalEntry.getFoodHistory().getsFoodHistoryId() == entry.getFoodHistory().getsFoodHistoryId() && currentJournalEntry.getFoodHistory().getsFoodHistoryId() != 0))
				{
					return currentJournalEntry;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns false only when no current entry was matched, leaving both lists untouched;
	 * otherwise it decides whether and how the matched entry is queued and claims it.
	 */
	protected static boolean setActionForCurrentJournalEntry(MCCJournalEntryBase inUpdate, MCCJournalEntryBase inItemToUpdate, List<MCCJournalEntryBase> currentEntries, List<MCCJournalEntryBase> syncEntries)
	{
		MCCJournalEntry itemToUpdate = (MCCJournalEntry) inItemToUpdate;
		MCCJournalEntry update= (MCCJournalEntry)inUpdate;
		if(itemToUpdate != null)
		{
			
			//if it has not been changed on device
			if(itemToUpdate.getSyncStatusId()==MCCSyncDTO.ActionNone &&
					(!itemToUpdate.getMealType().equals(update.getMealType()) ||
					itemToUpdate.getCalories() != update.getCalories() || itemToUpdate.getsJournalEntryId() != update.getsJournalEntryId() ||
					itemToUpdate.getServings() != update.getServings()))
			{
					itemToUpdate.setMealType( update.getMealType());
					itemToUpdate.setCalories(update.getCalories());
					itemToUpdate.setsJournalEntryId(update.getsJournalEntryId());
					itemToUpdate.setSyncStatusId(MCCSyncDTO.ActionUpdate);
					itemToUpdate.setServings(update.getServings());
					syncEntries.add(itemToUpdate);
			}
			//added or updated on device AND same meal type AND (same non-zero calories OR 0 cal with same servings)
			else if((itemToUpdate.getSyncStatusId()==MCCSyncDTO.ActionAdd || itemToUpdate.getSyncStatusId()==MCCSyncDTO.ActionUpdate) && itemToUpdate.getMealType().equals(update.getMealType()) &&
					(itemToUpdate.getCalories() == 0 || itemToUpdate.getCalories() == update.getCalories()) &&
					(itemToUpdate.getCalories() != 0 || itemToUpdate.getServings() == update.getServings()))
			{
				// Keeps the existing server id unless the server supplied a non-zero one.
				if(update.getsJournalEntryId() != 0)
					itemToUpdate.setsJournalEntryId(update.getsJournalEntryId());
				
				itemToUpdate.setSyncStatusId(MCCSyncDTO.ActionUpdate);
				syncEntries.add(itemToUpdate);
			}
			else
			{
				// Here the local change disagrees with the server, or nothing differs. A pending
				// local change is set to ActionNone and queued, which makes performOpForEntry emit
				// only an id update. An entry that was already ActionNone and matches the server
				// is not queued.
				if(itemToUpdate.getSyncStatusId()!= MCCSyncDTO.ActionNone)
				{
					itemToUpdate.setSyncStatusId(MCCSyncDTO.ActionNone);
					if(update.getsJournalEntryId() != 0)
						itemToUpdate.setsJournalEntryId(update.getsJournalEntryId());
					syncEntries.add(itemToUpdate);
				}
			}
			
			// Claiming the match prevents a second update from reusing it and keeps it out of the
			// final delete pass.
			currentEntries.remove(itemToUpdate);
			
			return true;
		}
		else
		{
			return false;
		}
	}
	
	protected static String addJournalEntry(MCCJournalEntryBase entry, MCCJournal journal) 
	{
		return getAddJournalEntryQuery(journal, (MCCJournalEntry)entry);
	}

	protected static String deleteJournalEntry(MCCJournalEntryBase entry) 
	{			
		return String.format(Locale.US, " DELETE from mJournalEntry where mJournalEntryId = %d;",
				entry.getmJournalEntryId());
	}

	protected static String updateJournalEntry(MCCJournalEntryBase entry) {
		return getUpdateJournalEntryQuery((MCCJournalEntry)entry);
	}

	/**
	 * Sets mJournalEntryId to its own value, so the statement changes the row only when a non-zero
	 * server id fragment is appended; for local id 7 and server id 42 it reads UPDATE
	 * mJournalEntry SET mJournalEntryId = 7 , sJournalEntryId = 42 WHERE mJournalEntryId = 7.
	 */
	protected static String updateJournalEntryIds(MCCJournalEntryBase entry) 
	{
		StringBuilder sqlBuilder = new StringBuilder()
		.append("UPDATE mJournalEntry ")
		.append("SET ")
		.append("\tmJournalEntryId = %d  ");
		
		if( entry.getsJournalEntryId() != 0 )
		{
			sqlBuilder.append(String.format(Locale.US, ", sJournalEntryId = %d ", entry.getsJournalEntryId() ));
		}
		
		sqlBuilder.append("WHERE mJournalEntryId = %d");
		
		

		return String.format(Locale.US, sqlBuilder.toString(), 
											entry.getmJournalEntryId(), 
											entry.getmJournalEntryId());
	}

	protected static List<MCCJournalEntryBase> consolidateSyncEntries(List<MCCJournalEntryBase> updateEntries, List<MCCJournalEntryBase> currentEntries) {

		// Entries marked as deleted are synced as deletes and removed from
		// currentEntries; the others are matched against currentEntries
		List<MCCJournalEntryBase> uniqueUpdateEntries = checkAndDeleteDups(updateEntries);
		MCCJournalEntryBase itemToUpdate = null;
		ArrayList<MCCJournalEntryBase> unknownEntries = new ArrayList<MCCJournalEntryBase>();
		ArrayList<MCCJournalEntryBase> syncEntries = new ArrayList<MCCJournalEntryBase>();

		for (MCCJournalEntryBase update : uniqueUpdateEntries) 
		{
			
			// determine action for remaining entries
			MCCJournalEntryBase delete = getCurrentForDelete(update, currentEntries);
			if (delete != null) 
			{
				delete.setSyncStatusId(MCCSyncDTO.ActionDelete);
				syncEntries.add(delete);
				currentEntries.remove(delete);
			} 
			else 
			{
				
				// A deleted update with no current counterpart is dropped without any statement.
				if (update.getSyncStatusId() != MCCSyncDTO.ActionDelete) 
				{
					// First pass matches by identity; updates with no identity match wait for the
					// content-based pass.
					itemToUpdate = findItemForUpdate(update, currentEntries);
					if(!setActionForCurrentJournalEntry(update, itemToUpdate, currentEntries, syncEntries))
					{
						unknownEntries.add(update);
					}
				}
			}
		}
		
		// Second pass tries food history matching for leftovers; anything still unmatched is a new
		// server entry and is queued as an add.
		List<MCCJournalEntryBase> unmatchedEntries = new ArrayList<MCCJournalEntryBase>(unknownEntries);
		for (MCCJournalEntryBase update : unmatchedEntries) 
		{
			itemToUpdate = findMatchingItemContents(update, currentEntries);
			if(!setActionForCurrentJournalEntry(update, itemToUpdate, currentEntries, syncEntries))
			{
				update.setSyncStatusId(MCCSyncDTO.ActionAdd);
				syncEntries.add(update);
			}
			
		}

		// Current entries nobody claimed are deleted, except ones added locally and still pending
		// as ActionAdd, which are kept.
		for (MCCJournalEntryBase delete : currentEntries) 
		{
			if(delete.getSyncStatusId() != MCCSyncDTO.ActionAdd) 
			{
				delete.setSyncStatusId(MCCSyncDTO.ActionDelete);
				syncEntries.add(delete);
			}
		}
		return syncEntries;
	}

	/*keeps only the first entry for each sJournalEntryId*/
	private static List<MCCJournalEntryBase> checkAndDeleteDups(List<MCCJournalEntryBase> updateEntries) 
	{
		List<MCCJournalEntryBase> output = new ArrayList<MCCJournalEntryBase>();
		for(MCCJournalEntryBase jEntry : updateEntries)
		{
			// The check also covers id 0, so among several entries without a server id only the
			// first is kept.
			int sJournalEntryId = jEntry.getsJournalEntryId();
			boolean alreadyEntered = false;
			for(MCCJournalEntryBase outputEntry: output)
			{
				if(sJournalEntryId == outputEntry.getsJournalEntryId())
				{
					alreadyEntered = true;
				}	
			}
			if(!alreadyEntered)
			{
				output.add(jEntry);
			}
		}
		return output;
	}

	// Finds the current entry with the same sJournalEntryId when the update is marked as deleted
	private static MCCJournalEntryBase getCurrentForDelete(MCCJournalEntryBase update, List<MCCJournalEntryBase> currentEntries) 
	{
		if (update.getSyncStatusId() == MCCSyncDTO.ActionDelete) 
		{
			for (MCCJournalEntryBase current : currentEntries) 
			{
				// The comparison does not skip zero ids, so a deleted update with id 0 matches the
				// first current entry whose server id is 0.
				if (current.getsJournalEntryId() == update.getsJournalEntryId()) 
				{
					return current;
				}
			}
		}

		return null;
	}

	
	
	private static MCCJournalEntryBase findItemForUpdate(MCCJournalEntryBase entry, List<MCCJournalEntryBase> entries)
	{
		for(MCCJournalEntryBase currentJournalEntry : entries)
		{
			// Matches on a shared non-zero server id, or on the local id when the current entry
			// has no server id yet.
			if((currentJournalEntry.getsJournalEntryId() == entry.getsJournalEntryId() && entry.getsJournalEntryId() != 0)
					||(currentJournalEntry.getsJournalEntryId() == 0 && currentJournalEntry.getmJournalEntryId() == entry.getmJournalEntryId() ) )
			{
				return currentJournalEntry;
			}
		}
		return null;
	}

	/**
	 * Maps the tagged action to SQL: add and update reset the status to ActionNone before building
	 * the statement, so the stored row is written with ActionNone; delete removes the row; any
	 * other status yields the id-only update.
	 */
	protected static String performOpForEntry(MCCJournalEntryBase entry, MCCJournal journal) 
	{
		String newQuery = "";
		if (entry.getSyncStatusId() == MCCSyncDTO.ActionAdd) 
		{
			entry.setSyncStatusId(MCCSyncDTO.ActionNone);
			newQuery = addJournalEntry(entry, journal);
		} 
		else if (entry.getSyncStatusId() == MCCSyncDTO.ActionDelete) 
		{
			newQuery = deleteJournalEntry(entry);
		} 
		else if (entry.getSyncStatusId() == MCCSyncDTO.ActionUpdate) 
		{
			entry.setSyncStatusId(MCCSyncDTO.ActionNone);
			newQuery = updateJournalEntry(entry);
		} 
		else 
		{
			newQuery = updateJournalEntryIds(entry);
		}
		
		return newQuery;
	}
	
	
}
