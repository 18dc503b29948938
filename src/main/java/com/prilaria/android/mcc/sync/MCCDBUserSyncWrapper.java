package com.prilaria.android.mcc.sync;

import com.prilaria.android.mcc.database.MCCDBMealTypesRequest;
import com.prilaria.android.mcc.database.MCCDBUserRequest;
import com.prilaria.android.mcc.database.MCCDBUserWeightRequest;
import com.prilaria.android.mcc.database.dbAdapter;
import com.prilaria.android.mcc.database.sync.MCCDBUserSyncDTORequest;
import com.prilaria.android.mcc.model.MCCMealType;
import com.prilaria.android.mcc.model.MCCUser;
import com.prilaria.android.mcc.model.MCCUserWeightHistory;
import com.prilaria.android.mcc.model.sync.MCCSyncDTO;
import com.prilaria.android.mcc.model.sync.MCCUserSyncDTO;
import com.prilaria.android.mcc.model.sync.NewUpdatesSyncDTO;

import java.util.Date;
import java.util.List;

public class MCCDBUserSyncWrapper {

	public static void insertUser(MCCUser user, boolean insertWeight) {
		MCCDBUserRequest.insertUser(dbAdapter.getDBAdapter(), user);
		if (insertWeight) {
			// Re-read so the weight row gets the database-assigned user id.
			user = MCCDBUserRequest.getUserByEmail(dbAdapter.getDBAdapter(), user.getEmail());
			MCCUserWeightHistory userWeightHistory = new MCCUserWeightHistory(user.getmUserId(), user.getCurrentWeight(), new Date());
			userWeightHistory.setSyncStatusId(MCCSyncDTO.ActionAdd);
			MCCDBUserWeightRequest.addWeightForUser(dbAdapter.getDBAdapter(), userWeightHistory, user);
		}
		MCCBackgroundSyncThread.getInstance().addSyncToQueue(new NewUpdatesSyncDTO());
	}


	public static void updateUser(MCCUser user) {
		MCCDBUserRequest.updateUser(dbAdapter.getDBAdapter(), user);
		MCCBackgroundSyncThread.getInstance().addSyncToQueue(new NewUpdatesSyncDTO());
	}

	public static void setMealTypes(List<MCCMealType> mealTypes, MCCUser user) {
		// Status 0 means never synced; switching to 2 marks the user for upload with the meal
		// types.
		if (user.getSyncStatusId() == MCCSyncDTO.ActionNone) {
			// See if we haven't been updated with a sync yet. 
			// We only do this if we're putting meals in. This way
			// adding a set of meals will initialize us if we
			// need to, but if no one puts ANY in, we're all default
			user.setSyncStatusId(MCCSyncDTO.ActionUpdate);
		}
		MCCDBMealTypesRequest.setMealTypesForUser(dbAdapter.getDBAdapter(), mealTypes, user);
		MCCBackgroundSyncThread.getInstance().addSyncToQueue(new NewUpdatesSyncDTO());
	}

	/**
	 * Returns the meal types associated with a given user
	 * @param user
	 * @param sync
	 */
	public static List<MCCMealType> getMealTypesForUser(MCCUser user, boolean sync) {
		List<MCCMealType> mealTypes = MCCDBMealTypesRequest.getMealTypesForUser(dbAdapter.getDBAdapter(), user);
		
		if (sync == true) {
			// The returned list is local data; the sync result is not waited for.
			sendUserSync(user);
		}
		return mealTypes;
	}

	public static boolean sendUserSync(MCCUser user) {
		MCCUserSyncDTO userSync = MCCDBUserSyncDTORequest.fetchDTOForSyncWithUser(dbAdapter.getDBAdapter(), user);
		return MCCBackgroundSyncThread.getInstance().addSyncToQueue(userSync);
	}

	public static void setWeightForUser(MCCUserWeightHistory userWeightHistory, MCCUser user) {
		userWeightHistory.setSyncStatusId(MCCSyncDTO.ActionAdd);
		MCCDBUserWeightRequest.addWeightForUser(dbAdapter.getDBAdapter(), userWeightHistory, user);		
		MCCBackgroundSyncThread.getInstance().addSyncToQueue(new NewUpdatesSyncDTO());
	}

}
