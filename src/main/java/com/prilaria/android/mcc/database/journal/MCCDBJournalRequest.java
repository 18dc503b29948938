/*
 * Builds and runs raw SQL against the local journal tables for one user: it reads journals by
 * date, by date range, by id or by pending sync status, and it inserts a journal row when a date
 * has none. Every read is a UNION of two SELECTs over the same chain of left joins. One half joins
 * food entries and forces the exercise join to match nothing, and the other half does the reverse.
 * As a result, each row carries the journal plus either one food entry or one exercise entry, in a
 * fixed column order. getJournalForDate creates a missing journal through createJournal and then
 * queries again. The sync helpers load the stored journal and hand the comparison to the food and
 * exercise journal request classes.
 */
package com.prilaria.android.mcc.database.journal;

import android.database.Cursor;
import android.util.Log;

import com.prilaria.android.mcc.database.MCCDBRequestBase;
import com.prilaria.android.mcc.database.dbAdapter;
import com.prilaria.android.mcc.model.MCCJournal;
import com.prilaria.android.mcc.model.MCCUser;
import com.prilaria.android.mcc.model.sync.MCCSyncDTO;
import com.prilaria.android.mcc.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MCCDBJournalRequest extends MCCDBRequestBase {
	private static final String TAG = "EDH::BaseApplication::MCC::DBJournalRequest";

	/**
	 * Start columns of each table inside a SELECT * row, in join order: mJournal, mJournalEntry,
	 * mMealType, mFoodHistory, mExerciseJournalEntry, mExercise, mExerciseCategory. Each offset
	 * adds the previous table's width, so OFFSET_MEALTYPE = 5 + 10 = 15, food history starts at
	 * 20, exercise entries at 39, exercise at 46 and category at 55. If a table's column count
	 * changes, every later offset must shift.
	 */
	public static final int OFFSET_JOURNAL = 0;
	public static final int OFFSET_JOURNALENTRY = 5;
	public static final int OFFSET_MEALTYPE = OFFSET_JOURNALENTRY + 10;
	public static final int OFFSET_FOODHISTORY = OFFSET_MEALTYPE + 5;
	public static final int OFFSET_EXERCISEJOURNALENTRY = OFFSET_FOODHISTORY + 19;
	public static final int OFFSET_EXERCISE = OFFSET_EXERCISEJOURNALENTRY + 7;	
	public static final int OFFSET_EXERCISECATEGORY = OFFSET_EXERCISE + 9;

	public MCCDBJournalRequest() {
		super();
	}

	/**
	 * Creates a list of queries to be sent to the server given a journal and a user object
	 */
	public static List<String> getQueriesForSync(dbAdapter db,
			MCCJournal journalToSync, MCCUser user) {
		List<String> queryList = new ArrayList<String>();
		// Loads the stored journal with fetchDeleted true, so entries already marked deleted take
		// part in the comparison. If no journal exists for that date yet, getJournalForDate
		// inserts an empty one first.
		MCCJournal journalInDatabase = MCCDBJournalRequest.getJournalForDate(db, user, journalToSync.getJournalDate(), true);
		queryList.addAll(MCCDBFoodJournalRequest.getQueriesForSyncWithNewJournal(journalToSync, journalInDatabase));
		queryList.addAll(MCCDBExerciseJournalRequest.getQueriesForSyncWithNewJournal(journalToSync, journalInDatabase));
		return queryList;
	}

	/**
	 * Creates a journallist out of the rows given to create objects
	 */
	public static List<MCCJournal> getJournalListForSync(dbAdapter db,
			MCCUser user) {
		List<MCCJournal> journalList = new ArrayList<MCCJournal>();
		Cursor cur = MCCDBJournalRequest.getJournalsForSync(db, user);
		// An empty cursor yields an empty list. The cursor is closed on both paths.
		if(cur.moveToFirst()){
			while(!cur.isAfterLast()){
				// Each call builds a journal from the row at the current cursor position, reading
				// journal columns from OFFSET_JOURNAL.
				MCCJournal journal = new MCCJournal(cur, OFFSET_JOURNAL);
				journalList.add(journal);
				cur.moveToNext();
			}
		}
		else{
			//There are noJournals to add
			Log.d(TAG, "NO JOURNALS TO SYNC");
		}
		cur.close();
		return journalList;
	}
	
	public static Cursor getJournalsForUser(dbAdapter db,
			MCCUser user, Date fromDate, Date toDate, boolean showHidden) {
		return getJournalsForUserInternal(db, user, fromDate, toDate, showHidden);
	}	
	

	/**
	 * 	Gets or creates a journal based on a selected date.  Always is built with the selected date
	 */
	public static MCCJournal getJournalForDate(dbAdapter db, MCCUser user, Date selectedDate) {
		return getJournalForDate(db, user, selectedDate, false);
	}
		
	/**
	 * 	Gets a journal by its id, or null if there is none
	 */
	public static MCCJournal getJournalById(dbAdapter db, int journalId) {
		MCCJournal selectedJournal = null;
		Log.d(TAG, "::getJournalById()");
		String sqlQueryFormat = new StringBuilder()
		.append("%s %s")
		.append("UNION %s %s")
		.append("order by journal.JournalDate desc, foodHistory.FoodName asc; ")
		.toString();	
	
		// Filters by journal id alone, with no user condition. The same clause is placed after
		// both halves of the UNION.
		String whereClauseFormat = new StringBuilder()
			.append(" WHERE  ")
			.append("\t1=1")
			.append("\tAND journal.mJournalId = %d ")
			.toString();
		
		// Locale.US keeps the %d digits ASCII regardless of the device locale.
		String whereClause = String.format(Locale.US, whereClauseFormat,journalId);
		// Passing false hides entries whose sync status is the delete action. That filter sits in
		// the join's ON clause, so the journal row is still returned with null entry columns.
		String sqlQuery = String.format(sqlQueryFormat,getJournalFetchJoinClauseForFoods(false) ,
													   whereClause, 
													   getJournalFetchJoinClauseForExercises(false), 
													   whereClause);
		Log.v(TAG, "::getJournalsForUserInternal() QUERY: " + sqlQuery);
		Cursor cur = db.rawQuery(sqlQuery, null);
		// Only the first row is turned into a journal. A journal with several entries returns
		// several rows, and the rest are not read.
		if(cur != null && cur.getCount() != 0){
			cur.moveToFirst();		
			selectedJournal = new MCCJournal(cur, OFFSET_JOURNAL);
			cur.close();
		}else if(cur != null){
			cur.close();
		}
		return selectedJournal;
	}	
	
	/**
	 * 	Gets or creates a journal based on a selected date.  Always is built with the selected date
	 */
	public static MCCJournal getJournalForDate(dbAdapter db, MCCUser user, Date selectedDate, boolean fetchDeleted) {
		Log.d(TAG, "::getJournalForDate()");
		//Get the journal information at the date selected
		MCCJournal selectedJournal = null;
		Cursor cur = MCCDBJournalRequest.getJournalCursorForDate(db,user,selectedDate, fetchDeleted);
		// No row means no journal for this user and date. A new one is built for the date and
		// inserted, then the same query runs again to read it back with its database values.
		if(cur == null || cur.getCount() == 0){
			MCCJournal insertJournal = new MCCJournal(user, selectedDate);
			MCCDBJournalRequest.createJournal(db, user, insertJournal);
			if(cur != null){
				cur.close();
			}
			cur = MCCDBJournalRequest.getJournalCursorForDate(db,user,selectedDate, fetchDeleted);
		}
		if(cur != null && cur.getCount() != 0){
			// More than one row only produces a log message, and the first row is still used. For
			// example, a journal with no entries gives a food half and an exercise half that are
			// both the journal columns plus nulls, so UNION merges them into one row. Any entry
			// makes the count above 1.
			if(cur.getCount() > 1){
				Log.d(TAG, "getJournalForDate() ASSERT! count > 1");
			}
			cur.moveToFirst();		
			selectedJournal = new MCCJournal(cur, OFFSET_JOURNAL);
			cur.close();
		}else{
			if(cur != null){
				cur.close();
			}
		}
		return selectedJournal;
	}	
	
	public static Cursor getJournalCursorForDate(dbAdapter db, MCCUser user, Date selectedDate, boolean fetchDeleted) {
		// Using the same date as both bounds selects exactly that day, because the range test
		// includes both ends.
		return MCCDBJournalRequest.getJournalsForUserInternal(db,user,selectedDate,selectedDate, fetchDeleted);
	}
	
	public static Cursor getJournalCursorForDateRange(dbAdapter db, MCCUser user, Date fromDate, Date toDate, boolean fetchDeleted) {
		return MCCDBJournalRequest.getJournalsForUserInternal(db,user,fromDate, toDate, fetchDeleted);
	}	
	
	public static List<MCCJournal> getJournalsForDateRange(dbAdapter db,
			MCCUser user, Date fromDate, Date toDate, boolean fetchDeleted) {
		List<MCCJournal> journalList = new ArrayList<MCCJournal>();
		Cursor cur = MCCDBJournalRequest.getJournalCursorForDateRange(db, user, fromDate, toDate, fetchDeleted);	
		
		// Returns one list element per result row. An empty range gives an empty list; the log
		// text is shared with the sync path.
		if(cur.moveToFirst()){
			while(!cur.isAfterLast()){
				MCCJournal journal = new MCCJournal(cur, OFFSET_JOURNAL);
				journalList.add(journal);
				cur.moveToNext();
			}
		}
		else{
			//There are noJournals to add
			Log.d(TAG, "NO JOURNALS TO SYNC");
		}
		cur.close();
		return journalList;
	}	
	
	private static Cursor getJournalsForUserInternal(dbAdapter db,
			MCCUser user, Date fromDate, Date toDate, boolean showDeleted) {		
		String sqlQueryFormat = new StringBuilder()
			.append("%s %s")
			.append("UNION %s %s")
			.append("order by journal.JournalDate desc, foodHistory.FoodName asc; ")
			.toString();		
		
		String whereClauseFormat = new StringBuilder()
			.append(" WHERE  ")
			.append("\t1=1")
			.append("\tAND mUserId = %d ")
			.append("\tAND journal.JournalDate >= %s AND journal.JournalDate <= %s ")
			.toString();
		
		String sqlFromDate = DateUtil.getDatabaseDateFormatter().format(fromDate);
		String sqlToDate = DateUtil.getDatabaseDateFormatter().format(toDate);	
		// mUserId is left unqualified because only mJournal is expected to carry that column among
		// the joined tables.
		String whereClause = String.format(Locale.US, whereClauseFormat, user.getmUserId(), makeSQLString(sqlFromDate), makeSQLString(sqlToDate));		
		// The same where clause follows each half of the UNION. The closing ORDER BY sorts the
		// combined rows by date, newest first, then by food name.
		String sqlQuery = String.format(sqlQueryFormat,getJournalFetchJoinClauseForFoods(showDeleted) ,
													   whereClause, 
													   getJournalFetchJoinClauseForExercises(showDeleted), 
													   whereClause);
		return db.rawQuery(sqlQuery, null);
	}		

	
	public static Cursor getJournalsForSync(dbAdapter db,
			MCCUser user) {
		String sqlQueryFormat = new StringBuilder()
			.append("%s %s")
			.append("UNION %s %s")
			.append("order by journal.JournalDate desc;")
			.toString();		

		// Selects a journal for sync when the journal itself, or any of its food entries, has a
		// non-zero sync status.
		String foodWhereClauseFormat = new StringBuilder()
			.append("WHERE  ")
			.append("\tmUserId = %d ")
			.append("\tand (journal.mJournalId in (select mJournalId from mJournalEntry where mSyncStatusId != 0) or ")
			.append("\tjournal.mJournalId in (select mJournalId from mJournal where mSyncStatusId != 0)) ")
			.toString();			
		
		// The exercise half checks the journal and its exercise entries instead of food entries. A
		// journal with only exercise changes is therefore found through this half.
		String exerciseWhereClauseFormat = new StringBuilder()
			.append("WHERE  ")
			.append("\tmUserId = %d ")
			.append("\tand (journal.mJournalId in (select mJournalId from mJournal where mSyncStatusId != 0) or ")
			.append("\tjournal.mJournalId in (select mJournalId from mExerciseJournalEntry where mSyncStatusId != 0)) ")
			.toString();				

		String foodWhereClause = String.format(Locale.US, foodWhereClauseFormat, user.getmUserId());
		String exerciseWhereClause = String.format(Locale.US, exerciseWhereClauseFormat, user.getmUserId());
		// Passing true keeps entries marked for deletion, so those deletions can be included in
		// the sync.
		String sqlQuery = String.format(sqlQueryFormat,getJournalFetchJoinClauseForFoods(true) ,
													   		foodWhereClause, 
															getJournalFetchJoinClauseForExercises(true), 
													   		exerciseWhereClause,
													   		user.getmUserId());
		
		Log.v(TAG, "::getJournalsForSync() QUERY: " + sqlQuery);
		return db.rawQuery(sqlQuery, null);
	}		

	private static String getJournalFetchJoinClauseForFoods(boolean fetchDeleted){
		String template = new StringBuilder()
			.append("SELECT * ")
			.append("FROM ")
			.append("\tmJournal journal ")
			.append("\tLEFT JOIN ")
			.append("\tmJournalEntry journalEntry ")
			.append("\t\tON journalEntry.mJournalId = journal.mJournalId %s")
			.append("\tLEFT JOIN ")
			.append("\tmMealType mealType ")
			.append("\t\tON mealType.mMealTypeId = journalEntry.mMealTypeId ")
			.append("\tLEFT JOIN ")
			.append("\tmFoodHistory foodHistory ")
			.append("\t\tON foodHistory.mFoodHistoryId = journalEntry.mFoodHistoryId ")
			.append("\tLEFT JOIN mExerciseJournalEntry exerciseJournalEntry ")
			.append("\t\tON 1=2 %s ")//This is to trick the query into joining with nothing.  It wont affect a left join		
			.append("\tLEFT JOIN mExercise exercise ")
			.append("\t\tON exerciseJournalEntry.mExerciseId = exercise.mExerciseId ")
			.append("\tLEFT JOIN mExerciseCategory category ")
			.append("\t\tON exercise.mExerciseCategoryId = category.mExerciseCategoryId ")
			.toString();	
		
		// When fetchDeleted is true, both placeholders become empty, so no delete filter is
		// applied.
		String foodWhereClause = new String();
		String exerciseWhereClause = new String();		
		//If we are not fetching deleted queries remove them from the queries
		if(fetchDeleted == false){
			foodWhereClause = String.format(Locale.US, " AND journalEntry.mSyncStatusId != %d ", MCCSyncDTO.ActionDelete);
			exerciseWhereClause = String.format(Locale.US, " AND exerciseJournalEntry.mSyncStatusId != %d ", MCCSyncDTO.ActionDelete);
		}
		
		String sqlQuery = String.format(template,foodWhereClause, exerciseWhereClause);
		Log.v(TAG, "::getJournalFetchJoinClauseForFoods() SQL STATEMENT: " + sqlQuery);
		return sqlQuery;
	}	
	
	private static String getJournalFetchJoinClauseForExercises(boolean fetchDeleted){
		String template = new StringBuilder()
			.append("SELECT * ")
			.append("FROM ")
			.append("\tmJournal journal ")
			.append("\tLEFT JOIN ")
			.append("\tmJournalEntry journalEntry ")
			.append("\t\tON 1=2 %s")//This is to trick the query into joining with nothing.  It wont affect a left join
			.append("\tLEFT JOIN ")
			.append("\tmMealType mealType ")
			.append("\t\tON mealType.mMealTypeId = journalEntry.mMealTypeId ")
			.append("\tLEFT JOIN ")
			.append("\tmFoodHistory foodHistory ")
			.append("\t\tON foodHistory.mFoodHistoryId = journalEntry.mFoodHistoryId ")
			.append("\tLEFT JOIN mExerciseJournalEntry exerciseJournalEntry ")
			.append("\t\tON journal.mJournalId = exerciseJournalEntry.mJournalId %s ")
			.append("\tLEFT JOIN mExercise exercise ")
			.append("\t\tON exerciseJournalEntry.mExerciseId = exercise.mExerciseId ")
			.append("\tLEFT JOIN mExerciseCategory category ")
			.append("\t\tON exercise.mExerciseCategoryId = category.mExerciseCategoryId ")
			.toString();	
		
		String foodWhereClause = new String();	
		String exerciseWhereClause = new String();
		//If we are not fetching deleted queries remove them from the queries
		if(fetchDeleted == false){
			foodWhereClause = String.format(Locale.US, " AND journalEntry.mSyncStatusId != %d ", MCCSyncDTO.ActionDelete);
			exerciseWhereClause = String.format(Locale.US, " AND exerciseJournalEntry.mSyncStatusId != %d ", MCCSyncDTO.ActionDelete);
		}
		
		// The template's two %s slots are filled in order: the food filter first, then the
		// exercise filter.
		String sqlQuery = String.format(template,foodWhereClause, exerciseWhereClause);
		Log.v(TAG, "::getJournalFetchJoinClauseForExercises() SQL STATEMENT: " + sqlQuery);
		return sqlQuery;
	}	
		
	
	public static void createJournal(dbAdapter db, MCCUser user,
			MCCJournal filledJournal) {
		String sqlQueryFormat = new StringBuilder()
			.append("INSERT INTO ")
			.append("\tmJournal (mUserId,JournalDate,sJournalId, mSyncStatusId) ")
			.append("SELECT %d, %s, %d, %d WHERE NOT EXISTS ")
			.append(" (SELECT 1 FROM mJournal where mUserId = %d and JournalDate = %s)")
			.toString();
			
		String sqlDate = DateUtil.getDatabaseDateFormatter().format(filledJournal.getJournalDate());
		// The date appears twice, once as the inserted value and once in the existence check. Both
		// copies must use the same formatted text for the check to match.
		String sqlQuery = String.format(Locale.US, sqlQueryFormat, 
										user.getmUserId(), 
										makeSQLString(sqlDate), 
										filledJournal.getsJournalId(), 
										filledJournal.getSyncStatusId(),
										user.getmUserId(),
										makeSQLString(sqlDate));
		
		Log.v(TAG, "::createJournal() SQL STATEMENT: " + sqlQuery);
		db.execSQL(sqlQuery);
	}

	public static Cursor getQueryForSync(dbAdapter db, MCCUser user,
			MCCJournal selectedJournal) {
		Log.d(TAG, "::getQueryForSync()");
		// Returns an open cursor with deleted entries included for the journal's date. The caller
		// must close it.
		return MCCDBJournalRequest.getJournalCursorForDate(db,user,selectedJournal.getJournalDate(), true);
	}

}
