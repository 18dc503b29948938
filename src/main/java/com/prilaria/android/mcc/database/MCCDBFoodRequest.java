/*
 * Builds raw SQLite SELECT statements over the food table and runs them through the db adapter.
 * Some methods return the open Cursor and leave closing it to the caller; others turn rows into
 * MCCFoodHistory objects and close the cursor themselves. Every query starts with
 * getFoodSelectClause, so all results share one column layout read from OFFSET_FOODHISTORY. Text
 * search takes one of two paths: terms under three characters get a plain prefix match, and longer
 * ones get a word-by-word filter plus a CASE score for ranking.
 */
package com.prilaria.android.mcc.database;

import android.database.Cursor;
import android.util.Log;

import com.prilaria.android.mcc.model.MCCFoodHistory;
import com.prilaria.android.mcc.model.MCCUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

//
// Class Name: MCCDBFoodRequest.java
// Description: This class contains the food database queries.
//
public class MCCDBFoodRequest extends MCCDBRequestBase {
	private static final String TAG = "EDH::BaseApplication::MCC::DBFoodRequest";
	/**
	 * Column index at which MCCFoodHistory starts reading a row; 0 fits because every query here
	 * puts the food columns first, in getFoodSelectClause order.
	 */
	public static final int OFFSET_FOODHISTORY = 0;	
	
	// 
	// Description: smart search
	//
	public static Cursor smartSearchForFoodsWithTerm(dbAdapter db, String inTerm, MCCUser user, int numSearchResults) {
		
		Cursor returnValue = null;
		// A null or empty term only logs and returns null instead of a cursor, so callers must
		// handle a null result.
		if(inTerm == null || inTerm.length() == 0) {
			Log.d(TAG, "::smartSearchForFoodsWithTerm() -- ASSERT(invalid term)");
		} else if(inTerm.length() < 3) {
			returnValue = smartSearchForFoodsStartsWithTerm(db, inTerm, user, numSearchResults);
		} else {
		
			String matchString = "";
	
			// makeSQLString quotes each pattern and doubles single quotes, so O'Brien becomes
			// 'O''Brien' inside the SQL.
			String matchEquality = MCCDBRequestBase.makeSQLString(inTerm);
			// Plural variants append s or es, so "apple" gives 'apples' and 'applees'; the
			// delimiter variants below add ",%" to catch names such as "apple, raw".
			String matchEqualityPlural = MCCDBRequestBase.makeSQLString(String.format("%ss", inTerm));
			String matchEqualityPluralEs = MCCDBRequestBase.makeSQLString(String.format("%ses", inTerm));
			String matchStartsWithDelim = MCCDBRequestBase.makeSQLString(String.format("%s,%%", inTerm));
			String matchStartsWithDelimPlural = MCCDBRequestBase.makeSQLString(String.format("%ss,%%", inTerm));
			String matchStartsWithDelimPluralEs = MCCDBRequestBase.makeSQLString(String.format("%ses,%%", inTerm));
			String matchStartsWith = MCCDBRequestBase.makeSQLString(String.format("%s%%", inTerm));
			String matchEndsWith = MCCDBRequestBase.makeSQLString(String.format("%%%s", inTerm));
			
			String matchEqualitySwap = "";
			String matchStartsWithSwap = "";
			String matchEndsWithSwap = "";
			
			// Splits on single whitespace characters, so two spaces in a row yield an empty term
			// whose pattern '%%' matches any name.
			String[] terms = componentsSeparatedByString(inTerm, " ");
			// Each word must appear somewhere in the name: "chicken breast" becomes FoodName like
			// '%chicken%' and FoodName like '%breast%'. This is the WHERE filter; the score only
			// orders what passes it.
			for(String term : terms) {
				String inTermFormatted = String.format("%%%s%%", term);
				inTermFormatted = MCCDBRequestBase.makeSQLString(inTermFormatted);
				
				if(matchString == null || matchString.length() == 0) {
					matchString = String.format("FoodName like %s", inTermFormatted);				
				} else {
					matchString = String.format("%s and FoodName like %s", matchString, inTermFormatted);
				}
				
			}	
			
			// With exactly two words, both comma-joined orders are tried too: "chicken breast"
			// also scores 9 for 'breast, chicken' or 'chicken, breast', and the starts-with and
			// ends-with tiers widen the same way. For any other word count these strings stay
			// empty.
			if(terms.length == 2) {
				
				matchEqualitySwap = String.format(
						" OR FoodName = %s OR FoodName = %s",
						MCCDBRequestBase.makeSQLString(String.format("%s, %s", terms[1], terms[0])),
						MCCDBRequestBase.makeSQLString(String.format("%s, %s", terms[0], terms[1]))
					);				

				matchStartsWithSwap = String.format(
						" OR FoodName LIKE %s OR FoodName LIKE %s",
						MCCDBRequestBase.makeSQLString(String.format("%s, %s%%", terms[1], terms[0])),
						MCCDBRequestBase.makeSQLString(String.format("%s, %s%%", terms[0], terms[1]))
					);
				
				matchEndsWithSwap = String.format(
						" OR FoodName LIKE %s OR FoodName LIKE %s",
						MCCDBRequestBase.makeSQLString(String.format("%%%s, %%%s", terms[1], terms[0])),
						MCCDBRequestBase.makeSQLString(String.format("%%%s, %%%s", terms[0], terms[1]))
					);
			}
			
			// CASE takes the first WHEN that matches. For "apple", an exact name scores 9,
			// 'apples' 8, 'apple, raw' 6, 'apple pie' 3 and 'green apple' 1. Any other hit, such
			// as 'pineapple juice', gets the ELSE value 2 and so ranks above the ends-with
			// matches. The patterns are format arguments, so their % signs are not read as
			// specifiers.
			String sqlString = String.format(Locale.US,
					getFoodSelectClause() +
						"	,CASE WHEN (FoodName like %s %s) THEN 9 " +
						"			WHEN FoodName Like %s THEN 8 " + 
						"			WHEN FoodName Like %s THEN 8 " + 
						"			WHEN FoodName Like %s THEN 6 " + 
						"			WHEN FoodName Like %s THEN 5 " + 
						"			WHEN FoodName Like %s THEN 5 " + 
						"			WHEN (FoodName like %s %s) THEN 3 " +
						"			WHEN (FoodName like %s %s) THEN 1 " +
						"			ELSE 2 END as score " +
						"FROM  " +
						"	mFoodHistory foodHistory " +
						"	LEFT JOIN mCustomFood customFood  " +
						"		on foodHistory.IsUserFood = 1 and foodHistory.mFoodHistoryId =  customFood.mFoodHistoryId and customFood.mUserId = %d WHERE " +
						"	(%s)  " +
						"	and IsActive=1 ORDER BY Score desc, foodHistory.IsUserFood desc, foodHistory.IsGeneric desc, foodHistory.IsStore desc, FoodName COLLATE NOCASE ASC LIMIT %d",
						matchEquality, matchEqualitySwap,
						matchEqualityPlural,
						matchEqualityPluralEs,
						matchStartsWithDelim,
						matchStartsWithDelimPlural,
						matchStartsWithDelimPluralEs,
						matchStartsWith, matchStartsWithSwap,
						matchEndsWith, matchEndsWithSwap,
						user.getmUserId(),
						matchString,
						numSearchResults);
	    	
			Log.v(TAG, "::smartSearchForFoodsWithTerm() QUERY: " + sqlString);
	    	    	
			returnValue = db.rawQuery(sqlString, null);
		}
		
		return returnValue;
			
	}
	
	// 
	// Description: smart search starts with term
	//
	private static Cursor smartSearchForFoodsStartsWithTerm(dbAdapter db, String inTerm, MCCUser user, int numSearchResults) {
		Cursor returnValue = null;
		
		if(inTerm == null || inTerm.length() == 0) {
				Log.d(TAG, "::smartSearchForFoodsStartsWithTerm() -- ASSERT(invalid term)");
		} else {

			String matchStartsWith = MCCDBRequestBase.makeSQLString(String.format("%s%%", inTerm));
			
			String matchString = String.format("FoodName like %s", matchStartsWith);				
			
			// Uses the same join and ordering as the scored search, minus the score. The user id
			// sits in the LEFT JOIN's ON clause, so it decides which custom-food rows attach but
			// removes no food rows.
			String sqlString = String.format(Locale.US,
					getFoodSelectClause() +
						"FROM  " +
						"	mFoodHistory foodHistory " +
						"	LEFT JOIN mCustomFood customFood  " +
						"		on foodHistory.IsUserFood = 1 and foodHistory.mFoodHistoryId =  customFood.mFoodHistoryId and customFood.mUserId = %d WHERE " +
						"	(%s)  " +
						"	and IsActive=1 ORDER BY foodHistory.IsUserFood desc, foodHistory.IsGeneric desc, foodHistory.IsStore desc, FoodName COLLATE NOCASE ASC LIMIT %d",
						user.getmUserId(),
						matchString,
						numSearchResults);
					    	
			Log.v(TAG, "::smartSearchForFoodsStartsWithTerm() QUERY: " + sqlString);
	    	
			returnValue = db.rawQuery(sqlString, null);
		}
	
		return returnValue;
	}	
	
	//
	// Description: get frequent foods for user ids
	//
	public static Cursor getFrequentFoodsForUser(dbAdapter db, MCCUser user, int numResults) {
		
		// The inner joins keep only foods logged in this user's active journal entries. GROUP BY
		// lists every selected column, so each food forms one group, and count(*) puts the
		// most-logged foods first. A column added to getFoodSelectClause must also be added here.
		String sqlString = String.format(Locale.US,
				getFoodSelectClause() +
					"FROM  " +
					"	mFoodHistory foodHistory " +
					"	JOIN  " +
					"	mJournalEntry journalEntry " +
					"		on journalEntry.mFoodHistoryId = foodHistory.mFoodHistoryId " +
					"	JOIN " +
					"	mJournal journal " +
					"		on journal.mJournalId = journalEntry.mJournalId " +
					"	LEFT JOIN " +
					"	mCustomFood customFood  " +
					"		on foodHistory.IsUserFood = 1  and foodHistory.mFoodHistoryId =  customFood.mFoodHistoryId and customFood.mUserId = %d " + 
					" WHERE  " +
					"	journal.mUserId = %d " +
					"	and journalEntry.IsActive = 1  " +
					"GROUP BY" +
					"	foodHistory.mFoodHistoryId, " +
					"	foodHistory.sFoodHistoryId, " +
					"	foodHistory.FoodName, " +
					"	foodHistory.ServingSize, " +
					"	foodHistory.ServingUnit, " +
					"	foodHistory.Calories, " +
					"	foodHistory.TotalFat, " +
					"	foodHistory.SaturatedFat, " +
					"	foodHistory.Cholesterol, " +
					"	foodHistory.Sodium, " +
					"	foodHistory.Carbs, " +
					"	foodHistory.Protein, " +
					"	foodHistory.IsActive, " +
					"	foodHistory.IsUserFood, " +
					"	foodHistory.IsGeneric, " +
					"	foodHistory.IsRestaurant, " +
					"	foodHistory.IsStore, " +
					"	foodHistory.mSyncStatusId " +
					"ORDER BY count(*) desc LIMIT %d ",
					user.getmUserId(),
					user.getmUserId(),
					numResults);
		
		Log.v(TAG, "::getFrequentFoodsForUser() QUERY: " + sqlString);

		return db.rawQuery(sqlString, null);
		
	}
	
	//
	// Description: get custom foods
	//
	public static Cursor getCustomFoodsForUser(dbAdapter db, MCCUser user, int numResults) {
		
		// Testing customFood.mUserId in WHERE drops rows that have no custom-food match. The left
		// join therefore acts as an inner join, and only this user's active custom foods come
		// back, in name order.
		String sqlString = String.format(Locale.US,
				getFoodSelectClause() +
					"FROM  " +
					"	mFoodHistory foodHistory " +
					"	left join mCustomFood customFood  " +
					"		on foodHistory.mFoodHistoryId =  customFood.mFoodHistoryId WHERE " +
					" customFood.mUserId = %d and " +
					" IsActive=1 and foodHistory.IsUserFood = 1 ORDER BY FoodName LIMIT %d",
					user.getmUserId(),
					numResults);
		
		Log.v(TAG, "::getCustomFoodsForUser() QUERY: " + sqlString);
		
		return db.rawQuery(sqlString, null);
		
	}

	//
	// Description: get custom foods that need to be synced
	//
	public static List<MCCFoodHistory> getFoodsForSync(dbAdapter db, MCCUser user) {
		
		// Selects this user's custom foods with a nonzero mSyncStatusId, whether active or not;
		// getFoodsFromCursor then reads and closes the cursor.
		String sqlString = String.format(Locale.US,
				getFoodSelectClause() +
				"FROM  " +
				"	mFoodHistory foodHistory " +
				"	left join mCustomFood customFood  " +
				"		on foodHistory.mFoodHistoryId =  customFood.mFoodHistoryId WHERE " +
				" customFood.mUserId = %d and " +
				" foodHistory.IsUserFood = 1 and foodHistory.mSyncStatusId != 0; " ,
				user.getmUserId());
		
		Log.v(TAG, "::getFoodsForSync() QUERY: " + sqlString);
		
		// execute query and get results
		Cursor cursor = db.rawQuery(sqlString, null);
			
		return getFoodsFromCursor(cursor);
		
	}	

	// 
	// Description: get the food by its mFoodHistoryId
	//
	public static MCCFoodHistory getFoodBymFoodHistoryId(dbAdapter db, int mFoodHistoryId) {
	
		MCCFoodHistory inItem = new MCCFoodHistory();
		inItem.setmFoodHistoryId(mFoodHistoryId);
		
		return getFoodDetails(db, inItem);
		
	}
	
	// 
	// Description: get the food entry details
	//
	public static MCCFoodHistory getFoodDetails(dbAdapter db, MCCFoodHistory food) {
	
		// Matches on the server id or the local id, each only when it is nonzero, so a food whose
		// ids are both zero finds no row and null is returned.
		String sqlString = String.format(Locale.US,
				getFoodSelectClause() +
				"FROM " +
				" 	mFoodHistory foodHistory " +
				"WHERE " +
				"  (foodHistory.sFoodHistoryId = %d and foodHistory.sFoodHistoryId != 0) " +
				" or (foodHistory.mFoodHistoryId = %d and foodHistory.mFoodHistoryId != 0) LIMIT 1",
				food.getsFoodHistoryId(), food.getmFoodHistoryId());
			
		Log.v(TAG, "::getFoodDetails() QUERY: " + sqlString);
					
		MCCFoodHistory item = null;
		Cursor cursor = db.rawQuery(sqlString, null);
		// A null cursor or no row gives null; otherwise the first row is converted. In both cases
		// the cursor is then closed.
		if(cursor != null && cursor.moveToFirst()) {
			item = new MCCFoodHistory(cursor, OFFSET_FOODHISTORY);
		} else {
			Log.d(TAG, "::getFoodById() Item Not Found in Database!");
		}
		
		if(cursor != null) cursor.close();
		
		return item;
	
	}
	
	//
	// Description: get last food created by the user
	//
	public static Cursor getLastCustomFoodForUser(dbAdapter db, MCCUser user) {
		
		// Uses the same filter as getCustomFoodsForUser, but sorts by local id descending and
		// keeps one row: the custom food with the largest mFoodHistoryId.
		String sqlString = String.format(Locale.US,
				getFoodSelectClause() +
					"FROM  " +
					"	mFoodHistory foodHistory " +
					"	left join mCustomFood customFood  " +
					"		on foodHistory.mFoodHistoryId =  customFood.mFoodHistoryId WHERE " +
					" customFood.mUserId = %d and " +
					" IsActive=1 and foodHistory.IsUserFood = 1 ORDER BY foodHistory.mFoodHistoryId desc LIMIT 1",
					user.getmUserId());
		
		Log.v(TAG, "::getLastCustomFoodForUser() QUERY: " + sqlString);
		
		return db.rawQuery(sqlString, null);
		
	}	
	
	//
	// Description: get food select clause
	//
	private static String getFoodSelectClause() {
		
		// The last column has no trailing comma and the text ends with a space, so callers can
		// append either ",CASE ..." as another column or "FROM ..." directly.
		StringBuilder returnValue = new StringBuilder();
		
		returnValue.append(	"SELECT ");
		returnValue.append(	"	foodHistory.mFoodHistoryId, ");
		returnValue.append(	"	foodHistory.sFoodHistoryId, ");
		returnValue.append(	"	foodHistory.FoodName, ");
		returnValue.append(	"	foodHistory.ServingSize, ");
		returnValue.append(	"	foodHistory.ServingUnit, ");
		returnValue.append(	"	foodHistory.Calories, ");
		returnValue.append(	"	foodHistory.TotalFat, ");
		returnValue.append(	"	foodHistory.SaturatedFat, ");
		returnValue.append(	"	foodHistory.Cholesterol, ");
		returnValue.append(	"	foodHistory.Sodium, ");
		returnValue.append(	"	foodHistory.Carbs, ");
		returnValue.append(	"	foodHistory.Protein, ");
		returnValue.append(	"	foodHistory.IsActive, ");
		returnValue.append(	"	foodHistory.IsUserFood, ");
		returnValue.append(	"	foodHistory.IsGeneric, ");
		returnValue.append(	"	foodHistory.IsRestaurant, ");
		returnValue.append(	"	foodHistory.IsStore, ");
		returnValue.append( "	foodHistory.mSyncStatusId ");
	
		return returnValue.toString();
		
	}
	
	//
	// Description: get foods from cursor
	//
	private static List<MCCFoodHistory> getFoodsFromCursor(Cursor cursor) {
		
		List<MCCFoodHistory> foods = new ArrayList<MCCFoodHistory>();
		// An empty cursor fails moveToFirst and yields an empty list. The cursor is closed either
		// way, so it must not be used afterwards.
		if(cursor.moveToFirst()) {
			
			while (!cursor.isAfterLast()) {
				MCCFoodHistory newFood = new MCCFoodHistory(cursor, OFFSET_FOODHISTORY);
				foods.add(newFood);
				cursor.moveToNext();
			}  
		
		}
		
		cursor.close();
		
		return foods;
		
	}	
	
}
