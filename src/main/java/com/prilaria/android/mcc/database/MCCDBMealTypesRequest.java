/*
 * Builds and runs the SQL that decides which meal types a user sees: mMealTypeId 1, 3, 5 and 6 are
 * shown to everyone, and the rest come from per-user rows in mUserMealType. Saving is a fixed
 * sequence of statements that getMealTypesQuerysForSync produces and setMealTypesForUser executes
 * in order. Reads go through createMealTypeList, which turns each row into an MCCMealType.
 */
package com.prilaria.android.mcc.database;

import android.database.Cursor;
import android.util.Log;

import com.prilaria.android.mcc.model.MCCMealType;
import com.prilaria.android.mcc.model.MCCUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

//
// Class Name: MCCDBMealTypesRequest.java
// Description: This class contains the meal type database queries.
//
public class MCCDBMealTypesRequest extends MCCDBRequestBase {
	private static final String TAG = "EDH::BaseApplication::MCC::DBFoodRequest";

	//
	// Description: returns a list of meals to sync
	//
	public static List<String> getMealTypesQuerysForSync(List<MCCMealType> mealTypes, MCCUser inUser) {
		
		// Order matters: the user's sync status is written first, then all of the user's rows are
		// deleted, then the new set is inserted. The list therefore replaces the old set rather
		// than adding to it, and an empty list leaves only the delete.
		List<String> returnValue = new ArrayList<String>();
				
		String updateSQLTemplate = "UPDATE mUser SET mSyncStatusId = '%d' WHERE mUserId = '%d'";
		returnValue.add(String.format(Locale.US, updateSQLTemplate, 
				inUser.getSyncStatusId(), 
				inUser.getmUserId()));
		
		String deleteSQLTemplate = "DELETE from mUserMealType WHERE mUserId = '%d'";
		returnValue.add(String.format(Locale.US, deleteSQLTemplate, 
				inUser.getmUserId()));
		
		if(mealTypes.size() > 0) {
		
			String sMealTypeIds = null;
			String mMealTypeIds = null;
			
			String insertSQLTemplate = "INSERT into mUserMealType(mUserId,mMealTypeId) " + 
				"SELECT %d, mMealTypeId from mMealType where " +
				"((sMealTypeId != 0 and sMealTypeId in (%s)) or  " +
				"(mMealTypeId != 0 and mMealTypeId in (%s))) and sMealTypeId not in (1,3,5,6)";
			
			// Builds two parallel comma lists; types (s=2,m=2) and (s=0,m=7) give "2,0" and "2,7".
			// The != 0 checks in the INSERT stop a zero id from matching, and rows whose
			// sMealTypeId is 1, 3, 5 or 6 are never inserted.
			for(MCCMealType meal : mealTypes) {
				if(sMealTypeIds == null || mMealTypeIds == null) {
					sMealTypeIds = meal.getsMealTypeId() + "";
					mMealTypeIds = meal.getmMealTypeId() + "";
				} else {
					sMealTypeIds += "," + meal.getsMealTypeId();
					mMealTypeIds += "," + meal.getmMealTypeId();
				}
			}
			
			if(sMealTypeIds != null && mMealTypeIds != null) {
				returnValue.add(String.format(Locale.US, insertSQLTemplate, 
						inUser.getmUserId(),
						sMealTypeIds,
						mMealTypeIds));
			}

		}
		
		return returnValue;
		
	}	
	
	// 
	// Description: gets a list of meal types used by the user in the app
	//
	public static List<MCCMealType> getMealTypesForUser(dbAdapter db, MCCUser user) {
		
		// Returns the user's chosen types plus mMealTypeId 1, 3, 5 and 6, which appear for every
		// user. DISTINCT removes duplicates when the join reaches one type more than once.
		StringBuilder sqlStringBuilder = new StringBuilder();
		
		sqlStringBuilder.append("SELECT");
		sqlStringBuilder.append("	DISTINCT mealtype.* ");
		sqlStringBuilder.append("FROM ");
		sqlStringBuilder.append("	mMealType mealtype ");
		sqlStringBuilder.append("	LEFT JOIN ");
		sqlStringBuilder.append("		mUserMealType userMealType ");
		sqlStringBuilder.append("			on userMealType.mMealTypeId = mealType.mMealTypeId ");
		sqlStringBuilder.append("WHERE ");
		sqlStringBuilder.append("(userMealType.mUserId = %d and ");
		sqlStringBuilder.append("	userMealType.mMealTypeId is not null)");
		sqlStringBuilder.append("	OR ");
		sqlStringBuilder.append("	mealType.mMealTypeId IN (1,3,5,6) ");
		sqlStringBuilder.append("ORDER BY SortOrder");
		
		String sqlString = String.format(Locale.US,
				sqlStringBuilder.toString(),
				user.getmUserId()
				);
		
		return createMealTypeList(db, sqlString);
		
	}
	
	// 
	// Description: used to update mealtypes for user
	//
	public static void setMealTypesForUser(dbAdapter db, List<MCCMealType> mealTypes, MCCUser inUser) {
		
		List<String> queries = getMealTypesQuerysForSync(mealTypes, inUser);
		
		// Runs each statement in list order, so the delete always lands before the insert.
		for(String query : queries) {
			
			db.execSQL(query);
			
		}
		
	}	
	
	// 
	// Description: creates a list of meal types
	//
	private static List<MCCMealType> createMealTypeList(dbAdapter db, String sqlString) {
		
		List<MCCMealType> returnValue = new ArrayList<MCCMealType>();
		
		Cursor cursor = db.rawQuery(sqlString, null);
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop never
		// runs and an empty list is returned.
		cursor.moveToFirst();

		while(!cursor.isAfterLast()) {

			MCCMealType mealType = new MCCMealType(cursor, 0);
			returnValue.add(mealType);
			
			cursor.moveToNext();
			
		}
		
		cursor.close();	
			
		return returnValue;
		
	}

	// 
	// Description: used to get all meal types
	//
	public static List<MCCMealType> getMealTypes(dbAdapter db) {
		
		Log.d(TAG, "::getMealTypes()");
		
		String sqlString = "select * from mMealType order by SortOrder";
		
		return createMealTypeList(db, sqlString);
		
	}
	
	// 
	// Description: used to get optional meal types
	//
	public static Cursor getOptionalMealTypes(dbAdapter db) {
		
		Log.d(TAG, "::getMealTypes()");
		
		String sqlString = "select * from mMealType where sMealTypeId NOT IN (1,3,5,6) order by SortOrder";
		
		// The caller owns the returned cursor and must close it.
		return db.rawQuery(sqlString, null);
		
	}
	
	// 
	// Description: meal type lookup by app meal id
	//
	public static MCCMealType getMealTypeById(dbAdapter db, int appMealTypeId) {
		Log.d(TAG, "::getMealTypeById()");
		
		MCCMealType mealType = null;
		
		// Loads every meal type and scans for a matching local id; returns null if none matches.
		List<MCCMealType> mealTypes = MCCDBMealTypesRequest.getMealTypes(db);
		
		for(MCCMealType candidateMealType : mealTypes) {
			
			if(candidateMealType.getmMealTypeId() == appMealTypeId) {
				mealType = candidateMealType;
				break;
			}
			
		}
		
		return mealType;
		
	}
}
