/*
 * Reads exercises from the local database, joined to their category rows, for name search, for a
 * user's most-logged list and for single lookups. Every query selects nine exercise columns
 * followed by five category columns, which matches OFFSET_EXERCISECATEGORY. The inner JOIN leaves
 * out exercises whose category row is missing. The two list methods hand back open cursors.
 * getExerciseDetails reads one row into an MCCExercise and closes its own cursor, and
 * MCCDBExerciseHistoryRequest uses it to choose between insert and update.
 */
package com.prilaria.android.mcc.database;

import android.database.Cursor;
import android.util.Log;

import com.prilaria.android.mcc.model.MCCExercise;
import com.prilaria.android.mcc.model.MCCUser;

import java.util.Locale;

public class MCCDBExerciseRequest extends MCCDBRequestBase
{
	private static final String TAG = "EDH::BaseApplication::MCC::DBExerciseRequest";
	
	public static final int OFFSET_EXERCISENAME = 0;
	/**
	 * Column offsets into the search cursor; the category columns start at index 9, after the
	 * nine exercise columns.
	 */
	public static final int OFFSET_EXERCISECATEGORY = 9;
	
    /**
     * Keeps active exercises whose name contains every space-separated word of text. It ranks them
     * by how closely the whole name fits, highest score first with case-insensitive name as
     * tie-break, and caps the result at numRows rows.
     */
    public static Cursor searchForExercisesWithTerm(dbAdapter db, String text, MCCUser user, int numRows)
	{
		// A null text becomes empty so that the String.format calls below do not splice in the
		// word null, which would turn a null term into nulls for the plural.
		if (text == null ||
			text.length() == 0)
		{
			text = "";
		}
		
		String searchTerm = makeSQLString(text);
		String searchTermPlural = makeSQLString(String.format("%ss", text));
		String searchTermPluralEs = makeSQLString(String.format("%ses", text));
		// In String.format, %% becomes a literal %, the SQL LIKE wildcard. For text run this line
		// gives run,% and the next two give runs,% and runes,%.
		String searchTermWithComma = makeSQLString(String.format("%s,%%", text));
		String searchTermWithCommaPlural = makeSQLString(String.format("%ss,%%", text));
		String searchTermWithCommaPluralEs = makeSQLString(String.format("%ses,%%", text));
		// For text run, beginsWithTerm is the pattern run% and endsWithTerm is %run.
		String beginsWithTerm = makeSQLString(String.format("%s%%", text));
		String endsWithTerm = makeSQLString(String.format("%%%s", text));
		
		String[] searchArray = componentsSeparatedByString(text, " ");
		String searchTwoWordString = "";
		String beginsWithTermTwoWord = "";
		String endsWithTermTwoWord = "";
		String exercisesLikeString = "";
				
		// Each word adds a contains test, and the tests are joined with and. So bike ride gives
		// ExerciseName like %bike% and ExerciseName like %ride% (each pattern passed through
		// makeSQLString), and that text becomes the WHERE filter.
		for (String word : searchArray)
		{
			String likeString = "ExerciseName like ";
			likeString += makeSQLString(String.format("%%%s%%", word));
			
			if (exercisesLikeString == null ||
				exercisesLikeString.length() == 0)
			{
				exercisesLikeString = likeString;
			}
			else
			{
				exercisesLikeString = String.format("%s and %s", exercisesLikeString,likeString);
			}
		}
		
		// For exactly two words, names written with a comma in either order also score. For bike
		// ride the exact alternatives are ride, bike and bike, ride. The begins-with ones are
		// ride, bike% and bike, ride%, and the ends-with ones are %ride, %bike and %bike, %ride.
		// With any other word count these strings stay empty, and each CASE branch sees only its
		// single-term test.
		if (searchArray.length == 2)
		{
			String secondWord = searchArray[1];
			String firstWord = searchArray[0];
			
			String reversedTwoWordText = String.format("%s, %s", secondWord, firstWord);
			reversedTwoWordText = makeSQLString(reversedTwoWordText);
			
			String inOrderTwoWordText = String.format("%s, %s", firstWord, secondWord);
			inOrderTwoWordText = makeSQLString(inOrderTwoWordText);
			
			searchTwoWordString = String.format(" OR ExerciseName = %s OR ExerciseName = %s", reversedTwoWordText, inOrderTwoWordText);
			
			reversedTwoWordText = String.format("%s, %s%%", secondWord, firstWord);
			reversedTwoWordText = makeSQLString(reversedTwoWordText);
			
			inOrderTwoWordText = String.format("%s, %s%%", firstWord, secondWord);
			inOrderTwoWordText = makeSQLString(inOrderTwoWordText);
			
			beginsWithTermTwoWord = String.format(" OR ExerciseName LIKE %s OR ExerciseName LIKE %s", reversedTwoWordText, inOrderTwoWordText);
			
			reversedTwoWordText = String.format("%%%s, %%%s", secondWord, firstWord);
			reversedTwoWordText = makeSQLString(reversedTwoWordText);
			
			inOrderTwoWordText = String.format("%%%s, %%%s", firstWord, secondWord);
			inOrderTwoWordText = makeSQLString(inOrderTwoWordText);
			
			endsWithTermTwoWord = String.format(" OR ExerciseName LIKE %s OR ExerciseName LIKE %s", reversedTwoWordText, inOrderTwoWordText);
		}
		
		StringBuilder sql = new StringBuilder();
		
		sql.append("SELECT ");
		sql.append(" exercise.mExerciseId, ");
		sql.append(" exercise.sExerciseId, ");
		sql.append(" exercise.mExerciseCategoryId, ");
		sql.append(" exercise.ExerciseName, ");
		sql.append(" exercise.ExerciseDescription, ");
		sql.append(" exercise.METS, ");
		sql.append(" exercise.ExerciseIntensity, ");
		sql.append(" exercise.IsActive, ");
		sql.append(" exercise.Display, ");
        sql.append(" category.mExerciseCategoryId, ");
        sql.append(" category.sExerciseCategoryId, ");
        sql.append(" category.CategoryName, ");
        sql.append(" category.Description, ");
        sql.append(" category.IsActive, ");
    	
        // closer matches on ExerciseName get a higher score
    	sql.append("	CASE WHEN (ExerciseName like %s %s) THEN 9 ");
    	sql.append("			WHEN ExerciseName Like %s THEN 8 ");
        sql.append("			WHEN ExerciseName Like %s THEN 8 ");
        sql.append("			WHEN ExerciseName Like %s THEN 6 ");
        sql.append("			WHEN ExerciseName Like %s THEN 5 ");
        sql.append("			WHEN ExerciseName Like %s THEN 5 ");
    	sql.append("			WHEN (ExerciseName like %s %s) THEN 3 ");
    	sql.append("			WHEN (ExerciseName like %s %s) THEN 1 ");
    	sql.append("			ELSE 2 END as score ");
    	
		sql.append("FROM  ");
		sql.append("	mExercise exercise ");
		sql.append("	JOIN mExerciseCategory category");
		sql.append("		ON category.mExerciseCategoryId = exercise.mExerciseCategoryId ");
		sql.append("WHERE ");
		sql.append("	(%s)  ");	
		sql.append("	and exercise.IsActive=1 ORDER BY Score desc, ExerciseName COLLATE NOCASE ASC LIMIT %d");
		
		// The thirteen arguments must stay in placeholder order. Eleven fill the CASE, with each
		// two-word string right after its single-term pattern, then come the word filter and the
		// row limit.
		String sqlQuery = String.format(Locale.US, sql.toString(), searchTerm, searchTwoWordString, searchTermPlural, searchTermPluralEs, searchTermWithComma, searchTermWithCommaPlural, searchTermWithCommaPluralEs, beginsWithTerm, beginsWithTermTwoWord, endsWithTerm, endsWithTermTwoWord, exercisesLikeString, numRows);
		
		Log.v(TAG, "::searchForExercisesWithTerm() QUERY: " + sqlQuery);
		
		return db.rawQuery(sqlQuery, null);
	}
	
	/**
	 * Ranks exercises by how many journal entries the user has for them, across all of that user's
	 * journals, and returns the top numRows. Exercises the user never logged do not appear, and
	 * unlike the search, inactive ones are not filtered out.
	 */
	public static Cursor getFrequentExercisesForUser(dbAdapter db, MCCUser user, int numRows)
	{		
		StringBuilder sql = new StringBuilder();
		
    	sql.append("SELECT ");
    	sql.append(" exercise.mExerciseId, ");
    	sql.append(" sExerciseId, ");
    	sql.append(" exercise.mExerciseCategoryId, ");
    	sql.append(" ExerciseName, ");
    	sql.append(" ExerciseDescription, ");
    	sql.append(" METS, ");
    	sql.append(" ExerciseIntensity, ");
    	sql.append(" exercise.IsActive, ");
    	sql.append(" Display, ");
        sql.append(" category.mExerciseCategoryId, ");
        sql.append(" category.sExerciseCategoryId, ");
        sql.append(" category.CategoryName, ");
        sql.append(" category.Description, ");
        sql.append(" category.IsActive "); 
    	sql.append("FROM  ");
    	sql.append("	mExercise exercise ");
    	sql.append("	JOIN mExerciseCategory category");
		sql.append("		ON category.mExerciseCategoryId = exercise.mExerciseCategoryId ");
    	sql.append("	JOIN  ");
    	sql.append("	mExerciseJournalEntry journalEntry ");
    	sql.append("		on journalEntry.mExerciseId = exercise.mExerciseId ");
    	sql.append("	JOIN ");
    	sql.append("	mJournal journal ");
    	sql.append("		on journal.mJournalId = journalEntry.mJournalId ");
    	sql.append("WHERE  ");
    	sql.append("	journal.mUserId = %d ");
    	// Grouping on every selected column gives one row per exercise, so count(*) in ORDER BY is
    	// that exercise's number of journal entries.
    	sql.append("GROUP BY");
    	sql.append(" exercise.mExerciseId, ");
        sql.append(" exercise.sExerciseId, ");
        sql.append(" exercise.mExerciseCategoryId, ");
        sql.append(" exercise.ExerciseName, ");
        sql.append(" exercise.ExerciseDescription, ");
        sql.append(" exercise.METS, ");
        sql.append(" exercise.ExerciseIntensity, ");
        sql.append(" exercise.IsActive, ");
        sql.append(" exercise.Display, ");
        sql.append(" category.mExerciseCategoryId, ");
        sql.append(" category.sExerciseCategoryId, ");
        sql.append(" category.CategoryName, ");
        sql.append(" category.Description, ");
        sql.append(" category.IsActive ");    	
    	sql.append("ORDER BY count(*) desc ");
    	sql.append("LIMIT %d ");
    	
    	String sqlQuery = String.format(Locale.US, sql.toString(), user.getmUserId(), numRows);
		
		Log.v(TAG, "::getFrequentExercisesForUser() QUERY: " + sqlQuery);
		
		return db.rawQuery(sqlQuery, null);
	}
    
    /**
     * Matches by local id or by server id, each skipped when 0. An exercise that carries only one
     * of the two ids can still be found, and one with both at 0 finds nothing. Returns null when
     * no row matches.
     */
    public static MCCExercise getExerciseDetails(dbAdapter db, MCCExercise exercise)
    {
		StringBuilder sql =  new StringBuilder();
			
		sql.append("SELECT ");
		sql.append(" exercise.mExerciseId, ");
		sql.append(" exercise.sExerciseId, ");
		sql.append(" exercise.mExerciseCategoryId, ");
		sql.append(" exercise.ExerciseName, ");
		sql.append(" exercise.ExerciseDescription, ");
		sql.append(" exercise.METS, ");
		sql.append(" exercise.ExerciseIntensity, ");
		sql.append(" exercise.IsActive, ");
		sql.append(" exercise.Display, ");
        sql.append(" category.mExerciseCategoryId, ");
        sql.append(" category.sExerciseCategoryId, ");
        sql.append(" category.CategoryName, ");
        sql.append(" category.Description, ");
        sql.append(" category.IsActive ");            	
		sql.append("FROM  ");
		sql.append("	mExercise exercise ");
		sql.append("	JOIN mExerciseCategory category");
		sql.append("		ON category.mExerciseCategoryId = exercise.mExerciseCategoryId ");
		sql.append("WHERE (mExerciseId = %d AND mExerciseId != 0) or ");
		sql.append(" (sExerciseId = %d AND sExerciseId != 0) LIMIT 1;");
			
		String sqlQuery = String.format(Locale.US,
							sql.toString(),
							exercise.getmExerciseId(),
							exercise.getsExerciseId());
		
		Log.v(TAG, "::getExerciseDetails() QUERY: " + sqlQuery);
		
		Cursor cursor = db.rawQuery(sqlQuery, null);
		
		MCCExercise returnItem = null;
		
		if (cursor != null &&
			cursor.moveToFirst())
		{
			returnItem = new MCCExercise(cursor, 0);
		}
		else
		{
			Log.d(TAG, "::getExerciseById() Item Not Found in Database!");
		}
		
		// The cursor is closed whether or not a row was found; only the built MCCExercise leaves
		// this method.
		if (cursor != null)
		{
			cursor.close();
		}
				
		return returnItem;
    }
    
	/**
	 * Wraps the local id in a new MCCExercise so that getExerciseDetails can be reused. A local id
	 * of 0 is skipped by that query's WHERE clause.
	 */
	public static MCCExercise getExerciseBymExerciseId(dbAdapter db, int mExerciseId)
	{
		MCCExercise inItem = new MCCExercise();
		inItem.setmExerciseId(mExerciseId);
		
		return getExerciseDetails(db, inItem);
	}
}
