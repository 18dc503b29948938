/*
 * Builds a journal sync snapshot from the local database and writes a returned snapshot back.
 * fetchDTOForUser loads the user row by email, copies custom foods and journals flagged for sync
 * into the DTO, and tracks the earliest and latest journal dates as the entry range. Optional
 * caller dates then widen that range. updateDBWithSyncDTO stamps the user's sync time and marks
 * custom foods as synced. It then gathers SQL from the user, food, exercise and journal helpers in
 * that order and runs it all in one transaction that is rolled back on any exception.
 */
package com.prilaria.android.mcc.database.sync;

import android.database.SQLException;
import android.util.Log;

import com.prilaria.android.mcc.database.MCCDBExerciseHistoryRequest;
import com.prilaria.android.mcc.database.MCCDBFoodHistoryRequest;
import com.prilaria.android.mcc.database.MCCDBFoodRequest;
import com.prilaria.android.mcc.database.MCCDBUserRequest;
import com.prilaria.android.mcc.database.dbAdapter;
import com.prilaria.android.mcc.database.journal.MCCDBJournalRequest;
import com.prilaria.android.mcc.model.MCCExercise;
import com.prilaria.android.mcc.model.MCCFoodHistory;
import com.prilaria.android.mcc.model.MCCJournal;
import com.prilaria.android.mcc.model.MCCUser;
import com.prilaria.android.mcc.model.sync.MCCJournalSyncDTO;
import com.prilaria.android.mcc.model.sync.MCCSyncDTO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MCCDBJournalSyncDTORequest {

	private static final String TAG = "EDH::BaseApplicationMCC::MCCDBJournalSyncDTORequest"; 

	
	//=============================================================
	//PUBLIC METHODS
	//=============================================================
	public static MCCJournalSyncDTO fetchDTOForSyncWithUser(dbAdapter db, MCCUser user)
	{
		// Passing null dates leaves the range as the earliest and latest journal dates, or both
		// null when no journals are returned.
		return fetchDTOForUser(db, user, null, null);
	}
	
	/**
	 * The user row is reloaded by email, so the caller's user object only needs a valid email.
	 */
	public static MCCJournalSyncDTO fetchDTOForUser(dbAdapter db, MCCUser user, Date startDate, Date endDate)
	{
		MCCJournalSyncDTO journalSyncDTO = new MCCJournalSyncDTO();

		//fetch Journal User Data
		journalSyncDTO.setUser(MCCDBUserRequest.getUserByEmail(db, user.getEmail()));

		//fetch custom foods
		List<MCCFoodHistory> foodHistoryArray = MCCDBFoodRequest.getFoodsForSync(db, journalSyncDTO.getUser());
		for (MCCFoodHistory foodHistory : foodHistoryArray)
		{
			journalSyncDTO.getCustomFoods().add(foodHistory);
		}
		
		//fetch Journals, determine start and end dates
		List<MCCJournal> journalArray = MCCDBJournalRequest.getJournalListForSync(db, user);
		// The first journal sets both ends because both are still null; later ones only move an
		// end outward. Journals dated the 3rd, 1st and 5th give a start of the 1st and an end of
		// the 5th.
		for (MCCJournal journal : journalArray)
		{
			journalSyncDTO.getJournals().add(journal);
			
			//for convenience, set the journal dto's journal entry range
			if (journalSyncDTO.getStartJournalEntryDate() == null || 
				journal.getJournalDate().before(journalSyncDTO.getStartJournalEntryDate()))
			{
				journalSyncDTO.setStartJournalEntryDate(journal.getJournalDate());
			}
			if (journalSyncDTO.getEndJournalEntryDate() == null ||
				journal.getJournalDate().after(journalSyncDTO.getEndJournalEntryDate()))
			{
				journalSyncDTO.setEndJournalEntryDate(journal.getJournalDate());
			}
		}

			//if a start or end date was specified, put it in the journal dto.
			//Note that is may be earlier or later than what was entered above.
			if (startDate != null)
			{
				// Caller dates can only widen the range. With journals from the 1st to the 5th, a
				// startDate of the 10th is ignored and the start stays the 1st; with no journals
				// the startDate is used as is.
				if (journalSyncDTO.getStartJournalEntryDate() == null ||
					startDate.before(journalSyncDTO.getStartJournalEntryDate()))
				{
					journalSyncDTO.setStartJournalEntryDate(startDate);
				}
			}
			if (endDate != null)
			{
				if (journalSyncDTO.getEndJournalEntryDate() == null ||
						endDate.after(journalSyncDTO.getEndJournalEntryDate()))
				{
					journalSyncDTO.setEndJournalEntryDate(endDate);
				}
			}
			
			
		
		return journalSyncDTO;
	}
	
	public static void updateDBWithSyncDTO(dbAdapter db, MCCJournalSyncDTO journalSyncDTO)
	{
		// All statements are collected before any runs so that the whole write-back can be
		// executed inside a single transaction.
		ArrayList<String> queryArray = new ArrayList<String>();

		//update user
		journalSyncDTO.getUser().setLastSyncDate(new Date());
		// The sync date is set on the user before its query is built, so the query carries the new
		// time.
		String query = MCCDBUserRequest.getQueryForSyncTimeUpdate(journalSyncDTO.getUser());
		queryArray.add(query);
		
		//update customFoods		
		for (MCCFoodHistory customFood : journalSyncDTO.getCustomFoods())
		{
			//mark as clean (synced)
			customFood.setSyncStatusId(MCCSyncDTO.ActionNone);
			// The query list is built after the status change, so every row it writes carries
			// ActionNone; the helper returns a list that is appended whole.
			queryArray.addAll(MCCDBFoodHistoryRequest.getQueryListForInsertOrUpdateForSync(db, customFood,journalSyncDTO.getUser()));
		}
		
		//update exercises		
		for (MCCExercise exercise : journalSyncDTO.getExercises())
		{
			// This helper can return null, which addQuery drops instead of adding.
			query = MCCDBExerciseHistoryRequest.getQueryForInsertOrUpdateForSync(db, exercise);
			addQuery(queryArray, query);
		}
		
		//update journals
		for (MCCJournal journal : journalSyncDTO.getJournals())
		{
			List<String> journalSyncQueryArray = MCCDBJournalRequest.getQueriesForSync(db, journal, journalSyncDTO.getUser());
			queryArray.addAll(journalSyncQueryArray);
		}
		
		//execute the query array

		if (queryArray.size() > 0)
		{
			//begin transaction
			db.beginTransaction();
			// Both catch branches log and roll back, so a failing statement leaves none of the
			// batch applied; the exception is not rethrown, so the caller gets no failure signal.
			try {
				for (String sql : queryArray)
				{
					db.execSQL(sql);
				}
		
				//commit transaction
				db.commitTransaction();
			} catch (SQLException sqlE) {
				Log.e(TAG, "Error in user sync", sqlE);
				db.rollback();
			}catch (Exception e) {
				Log.e(TAG, "Error in user sync", e);
				db.rollback();
			}
		}
	}
	
	
	//=============================================================
	//PRIVATE METHODS
	//=============================================================
	private static void addQuery(ArrayList<String> queryArray, String query)
	{
		// Skipping null keeps execSQL from ever receiving a null statement.
		if (query != null)
		{
			queryArray.add(query);
		}
	}
}
