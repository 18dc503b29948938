/*
 * Writes food records to the local mFoodHistory table and, for user-created foods, also to
 * mCustomFood. insertOrUpdateIfExistsFood runs the statements at once, and deleteCustomFood uses
 * it for soft deletion; the sync path returns the same statements as a list for the caller to run.
 * Both paths ask MCCDBFoodRequest.getFoodDetails whether the food is already stored, inserting
 * when it is not and updating otherwise. The sync path skips the update when needsToUpdate finds
 * no difference. The statements from getInsertFoodQueries must run in order, because the
 * mCustomFood insert can find the new food row through last_insert_rowid().
 */
package com.prilaria.android.mcc.database;

import android.database.Cursor;
import android.util.Log;

import com.prilaria.android.mcc.model.MCCFoodHistory;
import com.prilaria.android.mcc.model.MCCUser;
import com.prilaria.android.mcc.model.sync.MCCSyncDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MCCDBFoodHistoryRequest extends MCCDBRequestBase
{	
	private static final String TAG = "EDH::BaseApplication::MCC::DBFoodHistoryRequest";
   
    /**
     * Unlike the sync path, an existing food is rewritten every time, even when nothing changed.
     */
    public static void insertOrUpdateIfExistsFood(dbAdapter db, MCCFoodHistory itemToAddIfNotPresent, MCCUser user)
    {
		MCCFoodHistory foodHistory = MCCDBFoodRequest.getFoodDetails(db, itemToAddIfNotPresent);
		if (foodHistory == null)
		{
			insertFoodInternal(db, itemToAddIfNotPresent, user);
		}
		else
		{
			updateFoodInternal(db, itemToAddIfNotPresent);
		}
    }

    /**
     * Soft deletion: the passed object is changed in place to inactive, user food and ActionDelete
     * sync status, then written back. The row stays in the table and carries the delete for a
     * later sync.
     */
    public static void deleteCustomFood(dbAdapter db, MCCFoodHistory foodToDelete, MCCUser user)
    {
    	foodToDelete.setIsActive(false);
    	foodToDelete.setSyncStatusId(MCCSyncDTO.ActionDelete);
    	foodToDelete.setIsUserFood(true);
    	
    	insertOrUpdateIfExistsFood(db, foodToDelete, user);
    }
    
	public static Cursor getDistinctServingUnits(dbAdapter db)
	{
		Log.d(TAG, "::getDistinctServingUnits()");
		
		// Grouping on ServingUnit gives one row per distinct unit, and SQLite fills mFoodHistoryId
		// from one of the rows in each group.
		String sqlString = "select mFoodHistoryId, ServingUnit from mFoodHistory group by ServingUnit";
		
		return db.rawQuery(sqlString, null);
	}
	    
	/**
	 * The list is empty when the stored food already matches, holds one UPDATE when it differs,
	 * and holds one or two INSERTs for a food not yet stored.
	 */
	public static List<String> getQueryListForInsertOrUpdateForSync(dbAdapter db, MCCFoodHistory foodToSync, MCCUser user)
    {
		List<String> queryList = new ArrayList<String>();
		
        MCCFoodHistory food = MCCDBFoodRequest.getFoodDetails(db, foodToSync);
        if (food == null)
        {
            queryList.addAll(getInsertFoodQueries(foodToSync, user));
        }       
        else if (needsToUpdate(food, foodToSync))
        {
        	queryList.add(getUpdateFoodQuery(foodToSync));
        }        
        
        return queryList;		
    }

   	private static void updateFoodInternal(dbAdapter db, MCCFoodHistory food)
   	{
   		String updateString = getUpdateFoodQuery(food);
   		 
   		db.execSQL(updateString);
   	}

	/**
	 * Every listed column is overwritten from the given object. The row is found by server id or
	 * local id, each ignored when 0, and because sFoodHistoryId is set too, a row found by its
	 * local id takes the incoming server id.
	 */
	private static String getUpdateFoodQuery(MCCFoodHistory food)
	{
		StringBuilder sql =  new StringBuilder();
			
		sql.append("UPDATE ");
		sql.append("	mFoodHistory SET ");
		sql.append("		sFoodHistoryId = %d, ");
		sql.append("		FoodName = %s, ");
		sql.append("		ServingSize = %f, ");
		sql.append("		ServingUnit = %s, ");
		sql.append("		Calories = %f, ");
		sql.append("		TotalFat = %f, ");
		sql.append("		SaturatedFat = %f, ");
		sql.append("		Cholesterol = %f, ");
		sql.append("		Sodium = %f,  ");
		sql.append("		Carbs = %f, ");
		sql.append("		Protein = %f, ");
		sql.append("		IsActive = %d, ");
		sql.append("		IsUserFood = %d, ");
		sql.append("		mSyncStatusId = %d ");
		sql.append("WHERE ");
		sql.append("	(sFoodHistoryId = %d and sFoodHistoryId != 0) ");
		sql.append("	or (mFoodHistoryId = %d and mFoodHistoryId != 0); \n");
			
		// Locale.US keeps a dot as the decimal mark in the %f values, which are written with six
		// decimals, so a serving size of 1.5 becomes 1.500000.
		String updateString = String.format(Locale.US,
									sql.toString(), 
									food.getsFoodHistoryId(),
									makeSQLString(food.getFoodName()),
									food.getServingSize(),
									makeSQLString(food.getServingUnit()),
									food.getCalories(),
									food.getTotalFat(),
									food.getSaturatedFat(),
									food.getCholesterol(),
									food.getSodium(),
									food.getCarbs(),
									food.getProtein(),
									food.isActive() ? 1 : 0,
									food.isUserFood() ? 1 : 0,
									food.getSyncStatusId(),
									food.getsFoodHistoryId(),
								 	food.getmFoodHistoryId());

		Log.d(TAG, "::updateFoodInternal() SQL STATEMENT: " + updateString);
		return updateString;
	}
	
   	private static void insertFoodInternal(dbAdapter db, MCCFoodHistory item, MCCUser user)
   	{
   		List<String> sqlQueries = getInsertFoodQueries(item, user);
   		
   		// Statements run in list order, because the custom-food insert relies on the food insert
   		// having just run.
   		for (String sqlQuery : sqlQueries)
   		{
   			db.execSQL(sqlQuery);
   		}
   	}
	
   	/**
   	 * The food insert is an INSERT ... SELECT guarded by NOT EXISTS on a non-zero server or local
   	 * id, so running it for a food that is already stored adds nothing.
   	 */
   	private static List<String> getInsertFoodQueries(MCCFoodHistory item, MCCUser user)
   	{
		List<String> queryList = new ArrayList<String>();
   		StringBuilder sql = new StringBuilder();
   		
   		sql.append("INSERT INTO ");
   		sql.append("	mFoodHistory ( ");
   		sql.append("		sFoodHistoryId, ");
   		sql.append("		FoodName, ");
   		sql.append("		ServingSize, ");
   		sql.append("		ServingUnit, ");
   		sql.append("		Calories, ");
   		sql.append("		TotalFat, ");
   		sql.append("		SaturatedFat, ");
   		sql.append("		Cholesterol, ");
   		sql.append("		Sodium,  ");
   		sql.append("		Carbs, ");
   		sql.append("		Protein, ");
   		sql.append("		IsActive, ");
   		sql.append("		IsUserFood, ");
   		sql.append("		mSyncStatusId");
   		sql.append(") ");
   		sql.append("SELECT ");
   		sql.append("		%d, ");
   		sql.append("		%s, ");
   		sql.append("		%f, ");
   		sql.append("		%s, ");
   		sql.append("		%f, ");
   		sql.append("		%f, ");
   		sql.append("		%f, ");
   		sql.append("		%f, ");
   		sql.append("		%f, ");
   		sql.append("		%f, ");
   		sql.append("		%f, ");
   		sql.append("		%d, ");
   		sql.append("		%d,  ");
   		sql.append("		%d ");
   		sql.append(" WHERE NOT EXISTS ");
   		sql.append(" (SELECT 1 FROM mFoodHistory where (sFoodHistoryId = %d and sFoodHistoryId != 0) ");
   		sql.append("	or (mFoodHistoryId = %d and mFoodHistoryId != 0));");
	    
   		
        String sqlQuery = String.format(Locale.US,
        						sql.toString(), 
        					 	item.getsFoodHistoryId(),
        					 	makeSQLString(item.getFoodName()),
        					 	item.getServingSize(),
        					 	makeSQLString(item.getServingUnit()),
        					 	item.getCalories(),
        					 	item.getTotalFat(),
        					 	item.getSaturatedFat(),
        					 	item.getCholesterol(),
        					 	item.getSodium(),
        					 	item.getCarbs(),
        					 	item.getProtein(),
        					 	item.isActive() ? 1 : 0,
        					 	item.isUserFood() ? 1 : 0,
        					 	item.getSyncStatusId(),
        					 	item.getsFoodHistoryId(),
        					 	item.getmFoodHistoryId());
        
        queryList.add(sqlQuery);
        
        // now copy it into mCustomFood if its a user food
        if (item.isUserFood())
        {
        	
        	// The new mCustomFood row points at the food row by its ROWID. A food with a server id
        	// gets sync status 1 and finds its row by that id. A food with server id 0 gets status
        	// 0 and is found as the last inserted row; the trailing %d makes that branch apply
        	// only when the incoming server id is also 0. For server id 42 this picks the stored
        	// row with sFoodHistoryId 42, and for 0 it picks the row the preceding statement just
        	// added.
        	sql = new StringBuilder();
        	sql.append("INSERT INTO ");
        	sql.append("	mCustomFood (mFoodHistoryId, sCustomFoodId, mSyncStatusId, mUserId) ");
        	sql.append("SELECT foodhistory.ROWID, foodhistory.sFoodHistoryId, %d, %d FROM ");
        	sql.append("	mFoodHistory foodhistory LEFT JOIN ");
        	sql.append("	mCustomFood customFood on customFood.mFoodHistoryId = foodHistory.mFoodHistoryId");
        	sql.append(" WHERE ");
        	sql.append("		(foodhistory.sFoodHistoryId = %d and foodhistory.sFoodHistoryId != 0) or ");
        	sql.append("	(foodHistory.ROWID = last_insert_rowid() and foodHistory.sFoodHistoryId = 0 and foodHistory.sFoodHistoryId = %d) ");
        	sql.append(" LIMIT 1;\n ");
        	
            sqlQuery = String.format(Locale.US,
            				sql.toString(), 
            				item.getsFoodHistoryId() == 0 ? 0 : 1,
            				user.getmUserId(),
            				item.getsFoodHistoryId(),
            				item.getsFoodHistoryId());
            
            queryList.add(sqlQuery);
        }
     
        return queryList;
   	}
   	
    /**
     * Calories are compared after truncation to int, so 120.4 and 120.9 count as equal, while
     * serving size and the other nutrients must match exactly. The food name and serving unit are
     * compared with equals, called on the stored food's values.
     */
    private static boolean needsToUpdate(MCCFoodHistory food, MCCFoodHistory syncFood)
    {
        return (food.getsFoodHistoryId() != syncFood.getsFoodHistoryId() ||
                food.getServingSize() != syncFood.getServingSize() ||
                (int)food.getCalories() != (int)syncFood.getCalories() ||
                food.getTotalFat() != syncFood.getTotalFat() ||
                food.getSaturatedFat() != syncFood.getSaturatedFat() ||
                food.getCholesterol() != syncFood.getCholesterol() ||
                food.getSodium() != syncFood.getSodium() ||
                food.getCarbs() != syncFood.getCarbs() ||
                food.getProtein() != syncFood.getProtein() ||
                food.isActive() != syncFood.isActive() ||
                food.getSyncStatusId() != syncFood.getSyncStatusId() ||
                food.isUserFood() != syncFood.isUserFood() ||
                !food.getFoodName().equals(syncFood.getFoodName()) ||
                !food.getServingUnit().equals(syncFood.getServingUnit()));
    }   
}
