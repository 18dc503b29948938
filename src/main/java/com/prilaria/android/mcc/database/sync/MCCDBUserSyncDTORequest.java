/*
 * Builds a user sync snapshot and writes a returned snapshot back. fetchDTOForSyncWithUser reloads
 * the user by email and adds weight entries flagged for sync. It adds the user's meal types only
 * when the caller's user is not marked ActionNone. updateDBWithSyncDTO stamps the weight sync time
 * and marks the user as synced, then runs the user, weight and meal type queries in one
 * transaction that is rolled back on any exception.
 */
package com.prilaria.android.mcc.database.sync;

import android.database.SQLException;
import android.util.Log;

import com.prilaria.android.mcc.database.MCCDBMealTypesRequest;
import com.prilaria.android.mcc.database.MCCDBUserRequest;
import com.prilaria.android.mcc.database.MCCDBUserWeightRequest;
import com.prilaria.android.mcc.database.dbAdapter;
import com.prilaria.android.mcc.model.MCCUser;
import com.prilaria.android.mcc.model.sync.MCCSyncDTO;
import com.prilaria.android.mcc.model.sync.MCCUserSyncDTO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MCCDBUserSyncDTORequest {

	private static final String TAG = "EDH::BaseApplicationMCC::MCCDBUserSyncDTORequest"; 

	
	//=============================================================
	//PUBLIC METHODS
	//=============================================================
	public static MCCUserSyncDTO fetchDTOForSyncWithUser(dbAdapter db, MCCUser user)
	{
		MCCUserSyncDTO userSyncDTO = new MCCUserSyncDTO();

		//fetch User Data
		userSyncDTO.setUser(MCCDBUserRequest.getUserByEmail(db, user.getEmail()));

		//fetch User Weight Data
		userSyncDTO.getUserWeightArray().addAll(MCCDBUserWeightRequest.getWeightEntriesForSync(db, userSyncDTO.getUser()));
		
		// The status check reads the user object passed in, not the row just reloaded by email.
		if(user.getSyncStatusId() != MCCSyncDTO.ActionNone){// When user is dirty only then meal types are sent for sync
			userSyncDTO.getMealTypes().addAll(MCCDBMealTypesRequest.getMealTypesForUser(db,user));
		}
		
		return userSyncDTO;
	}
	
	public static void updateDBWithSyncDTO(dbAdapter db, MCCUserSyncDTO userSyncDTO)
	{
		ArrayList<String> queryArray = new ArrayList<String>();

		//update user
		userSyncDTO.getUser().setLastWeightSyncDate(Calendar.getInstance().getTime());	// Store sync date for weights only
		// The user is reset to ActionNone before its update query is built, so the stored row is
		// marked as synced.
		userSyncDTO.getUser().setSyncStatusId(MCCSyncDTO.ActionNone);
		String query = MCCDBUserRequest.getUserUpdateQueryForSyncUser(userSyncDTO.getUser());
		addQuery(queryArray, query);
		
		//update user weight array
		queryArray.addAll(
				MCCDBUserWeightRequest.getQuerysForUpdateOfUser(userSyncDTO.getUser(), userSyncDTO.getUserWeightArray())
		);
		
		//update meal types
		List<String> mealTypeSyncQueries = MCCDBMealTypesRequest.getMealTypesQuerysForSync(userSyncDTO.getMealTypes(), userSyncDTO.getUser());
		queryArray.addAll(mealTypeSyncQueries);
	
		//execute the query array
		
		db.beginTransaction();
		// The transaction is opened even when no queries were gathered; failures are logged and
		// rolled back but not rethrown.
		try {
			for (String sql : queryArray)
			{
				db.execSQL(sql);
			}	
			//commit transaction
			
			db.commitTransaction();
		
		}catch(SQLException sqlE){
			Log.e(TAG, "Error in user sync", sqlE);
			db.rollback();
		}catch (Exception e) {
			Log.e(TAG, "Error in user sync", e);
			db.rollback();
		}
		
		
	}
	
	
	//=============================================================
	//PRIVATE METHODS
	//=============================================================
	private static void addQuery(ArrayList<String> queryArray, String query)
	{
		// Null queries are dropped so execSQL never receives one.
		if (query != null)
		{
			queryArray.add(query);
		}
	}
}
