/*
 * Stores and reads per-date weight entries in mUserWeightHistory.
 * getQueriesForUpdatingWeightInternal writes each entry as a pair of statements. The first is an
 * insert that runs only when the user has no row for that date, and the second updates that row,
 * so writing a date twice leaves one row holding the last values. addWeightForUser runs the pair
 * at once, while getQuerysForUpdateOfUser returns the pairs, after a statement stamping the user's
 * LastWeightSyncDate, for the caller to run. getWeightEntriesForSync reads back the rows whose
 * mSyncStatusId is not 0.
 */
package com.prilaria.android.mcc.database;

import android.database.Cursor;
import android.util.Log;

import com.prilaria.android.mcc.model.MCCUser;
import com.prilaria.android.mcc.model.MCCUserWeightHistory;
import com.prilaria.android.mcc.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MCCDBUserWeightRequest extends MCCDBRequestBase
{
    //-----------------------------------------------------------------------------
    // Constants
    //-----------------------------------------------------------------------------
    private static final String TAG = "EDH::BaseApplication::MCC::MCCDBUserWeightRequest";
    
    //-----------------------------------------------------------------------------
    // Public Static Methods
    //-----------------------------------------------------------------------------
    public static void addWeightForUser(dbAdapter     dBAdapter,
                                        MCCUserWeightHistory aWeight,
                                        MCCUser       aUser)
    {
        // The insert must run before the update. There is no try/catch or transaction here, so a
        // SQLException from either statement reaches the caller, and an inserted row stays if the
        // update then fails.
        List<String> statements = getQueriesForUpdatingWeightInternal(aUser, aWeight);
        
        for(String aStatement : statements)
        {
            dBAdapter.execSQL(aStatement);
        }
    }
    
    // *** Fetch all weight entries of the user that still need syncing
    public static List<MCCUserWeightHistory> getWeightEntriesForSync(dbAdapter dBAdapter, MCCUser aUser)
    {
        List<MCCUserWeightHistory> weights = null;
        
        Cursor weightCursor = null;
        
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT mUserId, Weight, Date, mSyncStatusId ");
        queryBuilder.append("FROM mUserWeightHistory ");
        queryBuilder.append("WHERE mUserId = %d and mSyncStatusId != 0;");
        // This column order (mUserId, Weight, Date, mSyncStatusId) is the order in which
        // MCCUserWeightHistory receives each row from the cursor.
        String query = String.format(Locale.US, queryBuilder.toString(),aUser.getmUserId());
                
        
        weightCursor = dBAdapter.rawQuery(query, null);
        
        // The list is created before reading, so a user with no matching entries gets an empty
        // list rather than null.
        weights = new ArrayList<MCCUserWeightHistory>();
        // moveToFirst returns false on an empty cursor and skips the loop; otherwise the do-while
        // builds one entry per row until moveToNext reports the end.
        if (weightCursor.moveToFirst()) 
        {
             do 
             {
                 MCCUserWeightHistory aWeight = new MCCUserWeightHistory(weightCursor,0);
                 weights.add(aWeight);
             } 
             while (weightCursor.moveToNext());
        }

        
        weightCursor.close();
        
        return weights;
    }
    
    // Builds the statements that record the weight sync date for the user
    // and store each of the given weight entries.
    public static List<String> getQuerysForUpdateOfUser(  MCCUser aUser, 
                                                          List<MCCUserWeightHistory> weightLogs)
    {
        // For n weight entries the list holds 1 + 2n statements, so 3 entries give 7. The
        // sync-date update comes first, and each entry's insert precedes its update. An empty list
        // gives just the sync-date statement, and a null list throws NullPointerException.
        List<String> statements = new ArrayList<String>();
        
        // Update the last sync date for the user
        statements.add(String.format(Locale.US, "UPDATE mUser set LastWeightSyncDate = %s where mUserId = %d", 
            makeSQLDateString(Calendar.getInstance().getTime()), aUser.getmUserId()));
        
        // Add weight entries for user
        for (MCCUserWeightHistory weight : weightLogs)
        {
            statements.addAll(getQueriesForUpdatingWeightInternal(aUser, weight));
        }
        
        Log.d(TAG,"Syncing weight queries");
        return statements;
    }
    
    //-----------------------------------------------------------------------------
    // Private Static Methods
    //-----------------------------------------------------------------------------
    
    private static List<String> getQueriesForUpdatingWeightInternal(MCCUser aUser,
                                                          MCCUserWeightHistory aWeight)
    {
        // Two statements: the first inserts the entry if none exists for that date,
        // the second updates it in case the insert didn't happen.
        List<String> statements = new ArrayList<String>();
        
        // Entries are matched on this formatted date string, so two weights whose dates format to
        // the same text share one row.
        String dateString = makeSQLString(DateUtil.getDatabaseDateFormatter().format(aWeight.getDate()));
        // Locale.US keeps a decimal point in %f, which prints six decimals, so 72.5 becomes
        // 72.500000. The user id and the date each appear twice, once as values and once in the
        // NOT EXISTS test.
        String weightInsertStatement = String.format(Locale.US, "INSERT INTO mUserWeightHistory (mUserId, Weight, Date, mSyncStatusId) " +
            "SELECT %d, %f, %s, %d WHERE NOT EXISTS " +
            " (SELECT 1 FROM mUserWeightHistory where mUserId = %d and Date = %s)", 
            aUser.getmUserId(), aWeight.getWeight(), dateString, aWeight.getSyncStatusId(), aUser.getmUserId(), dateString);    
        statements.add(weightInsertStatement);
            
        // When the insert did add the row, this update writes the same values again and leaves the
        // row unchanged.
        String weightUpdateStatement = String.format(Locale.US, "UPDATE mUserWeightHistory set Weight = %f, mSyncStatusId = %d WHERE mUserId = %d and Date = %s", 
            aWeight.getWeight(), aWeight.getSyncStatusId(), aUser.getmUserId(), dateString);
        statements.add(weightUpdateStatement);

        return statements;
    }
}
