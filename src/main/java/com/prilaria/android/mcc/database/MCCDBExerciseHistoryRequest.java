/*
 * Turns a server exercise record into at most one SQL statement for the local mExercise table,
 * without running it. getQueryForInsertOrUpdateForSync looks the exercise up by local or server id
 * through MCCDBExerciseRequest.getExerciseDetails. It then returns an INSERT when nothing matches,
 * an UPDATE when needToUpdate sees a difference, and null otherwise. Both builders look up the
 * category row inside the SQL by local or server category id, so the caller only has to run the
 * returned string.
 */
package com.prilaria.android.mcc.database;

import com.prilaria.android.mcc.model.MCCExercise;

import java.util.Locale;

public class MCCDBExerciseHistoryRequest extends MCCDBRequestBase
{	
	/**
	 * Callers must handle a null result, which means the stored row already agrees on every field
	 * that needToUpdate compares.
	 */
	public static String getQueryForInsertOrUpdateForSync(dbAdapter db, MCCExercise itemToAddIfNotPresent)
    {
		MCCExercise exercise = MCCDBExerciseRequest.getExerciseDetails(db, itemToAddIfNotPresent);
		if (exercise == null)
		{
			return getQueryForInsert(itemToAddIfNotPresent);
		}
		
		if (needToUpdate(exercise, itemToAddIfNotPresent))
		{
			return getQueryForUpdate(itemToAddIfNotPresent);
		}
		
		return null;		
    }
    
    /**
     * Only server id, category, name, METS and display flag are compared, METS exactly with !=. A
     * change in description, intensity or the active flag alone gives false, and no update is
     * issued.
     */
    private static boolean needToUpdate(MCCExercise exercise, MCCExercise syncExercise)
    {
        // Categories are compared by server id, the one a synced exercise carries. A sync category
        // of 0 never counts as a change, so an incoming exercise without a category does not
        // trigger an update.
        return (exercise == null ||
                exercise.getsExerciseId() != syncExercise.getsExerciseId() ||
                (exercise.getExerciseCategory().getsExerciseCategoryId() != syncExercise.getExerciseCategory().getsExerciseCategoryId() &&
                 syncExercise.getExerciseCategory().getsExerciseCategoryId() != 0) ||
                !(exercise.getExerciseName().equals(syncExercise.getExerciseName())) ||
                exercise.getMETS() != syncExercise.getMETS() ||
                exercise.getDisplayFlag() != syncExercise.getDisplayFlag());
    }    

	/**
	 * The row values come from a SELECT over mExerciseCategory, so the category id stored is the
	 * local id of the category row found by either id. When no category row matches, the SELECT
	 * yields nothing and no exercise is inserted.
	 */
	private static String getQueryForInsert(MCCExercise exercise)
   	{
   		StringBuilder sql = new StringBuilder();
   		sql.append("INSERT INTO mExercise ");
   		sql.append("(sExerciseId, mExerciseCategoryId, ExerciseName, ExerciseDescription, METS, ExerciseIntensity, IsActive, Display)");
   		sql.append(" SELECT ");
   		sql.append(" %d, mExerciseCategoryId, %s, %s, %f, %s, %d, %d FROM mExerciseCategory WHERE ");
   		sql.append("(mExerciseCategoryId = %d and mExerciseCategoryId != 0 ) or (sExerciseCategoryId = %d and sExerciseCategoryId != 0 ) ");
   		sql.append(" and NOT EXISTS (select mExerciseId from mExercise where (mExerciseId = %d and mExerciseId != 0) or");
   		sql.append(" (sExerciseId = %d and sExerciseId != 0)) limit 1;");
   		
   		// The eleven arguments fill the placeholders strictly in order: seven row values, then the
   		// local and server category ids, then the local and server exercise ids. Locale.US keeps a
   		// dot as the decimal mark, so METS 3.5 is written as 3.500000 whatever the device locale.
   		return String.format(Locale.US,
        						sql.toString(), 
        						exercise.getsExerciseId(),
        						makeSQLString(exercise.getExerciseName()),
        						makeSQLString(exercise.getExerciseDescription()),
        						exercise.getMETS(),
        						makeSQLString(exercise.getExerciseIntensity()),
        						exercise.isActive() ? 1 : 0,
        						exercise.getDisplayFlag() ? 1 : 0,
                                exercise.getExerciseCategory().getmExerciseCategoryId(),
        						exercise.getExerciseCategory().getsExerciseCategoryId(),
        						exercise.getmExerciseId(),
        						exercise.getsExerciseId());
   	}
	
	/**
	 * The row is found by server id or by local id, each ignored when 0. Because sExerciseId is
	 * also set, a row found only by its local id takes on the incoming server id.
	 */
	private static String getQueryForUpdate(MCCExercise exercise)
	{
		StringBuilder sql =  new StringBuilder();
		
		sql.append("UPDATE ");
		sql.append("	mExercise SET ");
		sql.append("		sExerciseId = %d, ");
		// The category is looked up as in the insert; with no matching category it stays as stored.
		sql.append("		mExerciseCategoryId = Coalesce((select mExerciseCategoryId from mExerciseCategory where (mExerciseCategoryId = %d and mExerciseCategoryId != 0) or (sExerciseCategoryId = %d and sExerciseCategoryId != 0) limit 1), mExerciseCategoryId), ");
		sql.append("		ExerciseName = %s, ");
		sql.append("		ExerciseDescription = %s, ");
		sql.append("		METS = %f, ");
		sql.append("		ExerciseIntensity = %s, ");
		sql.append("		IsActive = %d, ");
		sql.append("		Display = %d ");
		sql.append("WHERE ");
		sql.append("	(sExerciseId = %d and sExerciseId != 0) ");
		sql.append("	or (mExerciseId = %d and mExerciseId != 0);");
		
		 // The last two arguments feed the WHERE clause with the server id first, the reverse of
		 // the insert's final pair.
		 return String.format(Locale.US,
					sql.toString(), 
					exercise.getsExerciseId(),
					exercise.getExerciseCategory().getmExerciseCategoryId(),
					exercise.getExerciseCategory().getsExerciseCategoryId(),
					makeSQLString(exercise.getExerciseName()),
					makeSQLString(exercise.getExerciseDescription()),
					exercise.getMETS(),
					makeSQLString(exercise.getExerciseIntensity()),
					exercise.isActive() ? 1 : 0,
					exercise.getDisplayFlag() ? 1 : 0,
					exercise.getsExerciseId(),
				 	exercise.getmExerciseId());
	}
}
