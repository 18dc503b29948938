/*
 * Reads and writes rows of the mUser table by building SQL text with String.format and running it
 * through a dbAdapter. A lookup goes from getUserByEmail to getUserByEmailInternal to
 * getUserByEmailQuery, and the first row of the resulting cursor becomes an MCCUser. The setters,
 * insertUser, updateUser and deleteUserByEmail each format one statement and pass it to execSQL,
 * turning a SQLException into a false return. The get...Query methods only return statement text
 * for the caller to run, and updateUser reuses getUserUpdateQueryForSyncUser so both produce the
 * same update. Updates key on the user's mUserId, the delete keys on Email, and the insert leaves
 * mUserId out.
 */
package com.prilaria.android.mcc.database;

import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.prilaria.android.mcc.model.MCCUser;

import java.util.Date;
import java.util.Locale;

/**
 * All members are static and the class holds no state; makeSQLString and makeSQLDateString are
 * inherited, as they are not declared here.
 */
public class MCCDBUserRequest extends MCCDBRequestBase
{       
    // *** Constants ***/
    private static final String TAG = "EDH::BaseApplication::MCC::DBUserRequest";
    
    
    // *** Public Static Methods ***
        // *** Fetch the user by their email address
    public static MCCUser getUserByEmail(dbAdapter dBAdapter, String userEmail)
    {
        Log.d(TAG, "::getUserByEmail()");
        
        // Stays null unless the query returns at least one row, so a null result means no user
        // with that email or no cursor at all.
        MCCUser aUser = null;
        
        Cursor userCursor =  getUserByEmailInternal(dBAdapter,userEmail);
        
        // Both the null case and the empty case end with a null result, but an empty cursor still
        // has to be closed to release it.
        if(userCursor == null || userCursor.getCount() == 0)
        {
            if(userCursor != null)
            {
                userCursor.close();
            }    
        }
        else
        {
            // Getting User for email returned non-null cursor
            // Create an object using that cursor.
            if(userCursor.getCount() > 1)
            {
                // Duplicates are only logged; the user is still built from the first row.
                Log.d(TAG,"getUserForEmail() ASSERT! count > 1");
                
            }
            
            // A fresh cursor sits before the first row, so it has to be moved to row 0 before
            // MCCUser reads it.
            userCursor.moveToFirst();
            
            aUser = new MCCUser(userCursor, 0);                
            // The cursor is closed only after the MCCUser constructor has read it, and the caller
            // never sees the cursor.
            userCursor.close();
        }
        
        return aUser;
    }
    
      /**
       * Setting true writes IsAuthenticated = '1' and stamps LastLoginDate with the current time,
       * while setting false writes '0' and leaves LastLoginDate as it was. Returns false only if
       * execSQL throws SQLException, and a null aUser throws NullPointerException before any SQL
       * runs.
       */
      public static boolean setIsAuthenticated(dbAdapter dBAdapter, boolean isAuthenticated, MCCUser aUser)
      {
          boolean success = true;
          String statement = null;
          
          if(isAuthenticated == true)
          {
              // Locale.US keeps %d in ASCII digits whatever the device locale, so the SQL stays
              // parseable; for example, user 7 gives where mUserId = '7'.
              statement = String.format(Locale.US, "update mUser set IsAuthenticated = '1', LastLoginDate = %s where mUserId = '%d';",
                      makeSQLDateString(new Date()),aUser.getmUserId());
          }
          else
          {
              statement =  String.format(Locale.US, "update mUser set IsAuthenticated = '0' where mUserId = '%d';",aUser.getmUserId());    
          }
          
          try
          {
              Log.v(TAG,"::setIsAuthenticated() Statement: " + statement);
              dBAdapter.execSQL(statement);
          }
          catch (SQLException e)
          {
              success = false;
              Log.d(TAG,"::setIsAuthenticated() failed!");
          }
          
          return success;
      }
      
      /**
       * Runs the statement from getCalorieTargetQuery. A calorieTarget of 0 leaves CalorieTarget
       * unchanged and only copies aUser's sync status id into the row. The sync status always
       * comes from aUser, never from a parameter.
       */
      public static boolean setCalorieTarget(dbAdapter dBAdapter, int calorieTarget, MCCUser aUser)
      {
          boolean success = true;          
          String statement = getCalorieTargetQuery(calorieTarget,aUser);
          
          try
          {
              Log.v(TAG,"::setCalorieTarget() Statement: " + statement);
              dBAdapter.execSQL(statement);
          }
          catch (SQLException e)
          {
              success = false;
              Log.d(TAG,"::setCalorieTarget() failed!");
          }
          
          return success;
          
      }
      
    /**
     * Builds the same text as getCalorieTargetQuery but logs it and returns it instead of running
     * it. For example, target 1800, sync status 2 and user 5 give update mUser set CalorieTarget =
     * '1800', mSyncStatusId = '2' where mUserId = '5'; while target 0 gives only the mSyncStatusId
     * part.
     */
    public static String getCalorieTargetQueryForSync(int calorieTarget, MCCUser aUser)
    {
        String query = null;
        
        if(calorieTarget != 0)
        {
            query = String.format(Locale.US, "update mUser set CalorieTarget = '%d', mSyncStatusId = '%d' where mUserId = '%d';",
                calorieTarget, aUser.getSyncStatusId(),aUser.getmUserId());
        }
    
        else
        {
            query = String.format(Locale.US, "update mUser set mSyncStatusId = '%d' where mUserId = '%d';",
                aUser.getSyncStatusId(),aUser.getmUserId());    
        }
        
        Log.v(TAG,"::getCalorieTargetQueryForSync() Statement: " + query);
        
        return query;
    }


    /**
     * Stamps LastSynchDate with the current time, whereas getQueryForSyncTimeUpdate uses the date
     * already stored in aUser. Returns false only on SQLException.
     */
    public static boolean setLastSyncTimeForUser(dbAdapter dBAdapter, MCCUser aUser )
    {
        boolean success = true;
        String statement = String.format(Locale.US, "update mUser set LastSynchDate = %s where mUserId = '%d';",
                                            makeSQLDateString(new Date()),aUser.getmUserId());
        try
        {
            Log.v(TAG,"::setLastSyncTimeForUser() Statement: " + statement);
            dBAdapter.execSQL(statement);
        }
        catch (SQLException e)
        {
            success = false;
            Log.d(TAG,"::setLastSyncTimeForUser() failed!");
        }
        
        return success;
    }
    
    // Create a new entry in the database for this user
    public static boolean insertUser(dbAdapter dBAdapter, MCCUser aUser)
    {
        // mUserId is absent from the column list, so the new row gets whatever the table defines
        // for it, and aUser is not given that id here. mSyncStatusId is always written as the
        // literal 1.
        boolean success = true;
        
        StringBuilder sb = new StringBuilder();
        sb.append("insert into mUser");
        sb.append(" (sUserId,CalorieTarget,IsAuthenticated,LastLoginDate,LastSynchDate,Email, mSyncStatusId, Height, Birthdate, Gender, GoalWeight, StartingWeight, ActivityLevel)");
        // The twelve placeholders must line up with the twelve arguments below and with the column
        // list above, with the literal 1 filling mSyncStatusId. %1.1f rounds weights to one
        // decimal, so 72.46 becomes '72.5'. The %s values get no quotes of their own, so whatever
        // makeSQLString and makeSQLDateString return stands in the SQL as written.
        sb.append(" values('%d','%d','%d',%s, %s, %s, 1, '%d', %s, '%c', '%1.1f', '%1.1f', '%d');");
        String sqlFormat = sb.toString();
        
        // Locale.US also fixes the decimal separator of %1.1f to a point; a comma would split one
        // weight into two SQL values.
        String statement = String.format(Locale.US, sqlFormat,
                aUser.getsUserId(),
                aUser.getCalorieTarget(),
                (aUser.isAuthenticated() ? 1 : 0),
                makeSQLDateString(aUser.getLastLoginDate()),
                makeSQLDateString(aUser.getLastSyncDate()),
                makeSQLString(aUser.getEmail()),
                aUser.getHeight(),
                makeSQLDateString(aUser.getBirthdate()),
                aUser.getGender(),
                aUser.getGoalWeight(),
                aUser.getStartingWeight(),
                aUser.getActivityLevel());
        
        try
        {
            Log.v(TAG,"::insertUser() Statement: " + statement);
            dBAdapter.execSQL(statement);
        }
        catch (SQLException e)
        {
            success = false;
            Log.d(TAG,"::insertUser() failed!");
        }
        
        return success;
        
    }
    
    /**
     * Overwrites every column named in getUserUpdateQueryForSyncUser for the row with aUser's
     * mUserId, and Email is not among them. Returns false only on SQLException.
     */
    public static boolean updateUser(dbAdapter dBAdapter, MCCUser aUser)
    {
        Log.d(TAG, "::getQueryForSyncTimeUpdate() Not Implemented: " + aUser + dBAdapter);
        
        boolean success = true;
        
        String statement = getUserUpdateQueryForSyncUser(aUser);
        
        try
        {
            Log.v(TAG,"::updateUser() Statement: " + statement);
            dBAdapter.execSQL(statement);
        }
        catch (SQLException e)
        {
            success = false;
            Log.d(TAG,"::updateUser() failed!");
        }
        
        return success;
    }
    
    /**
     * Removes every mUser row whose Email matches, and issues no statement for any other table. No
     * Locale is passed, since the only placeholder is %s.
     */
    public static boolean deleteUserByEmail(dbAdapter dBAdapter, String email)
    {
        boolean success = true;
        
        String statement = String.format("delete from mUser where Email = %s",makeSQLString(email));
        
        try
        {
            Log.v(TAG,"::deleteUserByEmail() Statement: " + statement);
            dBAdapter.execSQL(statement);
        }
        catch (SQLException e)
        {
            success = false;
            Log.d(TAG,"::deleteUserByEmail() failed! Email Address: " + email);
        }
        
        return success;
    }
    
    
    // *** Public Static Query Methods ***
    public static String getQueryForSyncTimeUpdate(MCCUser aUser)
    {
        // Uses the last sync date stored in aUser, so the row takes whatever the caller set on the
        // object. The statement is returned, not run.
        String query = String.format(Locale.US, "update mUser set LastSynchDate = %s where mUserId = '%d';",
                                        makeSQLDateString(aUser.getLastSyncDate()),aUser.getmUserId());
        
        Log.v(TAG,"::getQueryForSyncTimeUpdate() Statement: " + query);
        
        return query;
    }    

    /**
     * Has thirteen placeholders: twelve set-clause values in column order, then mUserId for the
     * where clause, which is why getmUserId is the last argument. IsAuthenticated maps true to 1
     * and false to 0. mSyncStatusId and mUserId are unquoted, while the other numbers are quoted
     * as in insertUser.
     */
    public static String getUserUpdateQueryForSyncUser(MCCUser aUser)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("update mUser");
        sb.append(" set sUserId='%d',CalorieTarget='%d',IsAuthenticated='%d',LastLoginDate=%s,LastSynchDate=%s,mSyncStatusId=%d, Height='%d', Birthdate=%s, Gender='%c', GoalWeight='%1.1f', StartingWeight='%1.1f', ActivityLevel='%d'"); 
        sb.append(" where mUserId=%d;");
        String sqlFormat = sb.toString();

        
        return String.format(Locale.US, sqlFormat,
                    aUser.getsUserId(),                         
                    aUser.getCalorieTarget(),                   
                    (aUser.isAuthenticated() ? 1 : 0),          
                    makeSQLDateString(aUser.getLastLoginDate()),
                    makeSQLDateString(aUser.getLastSyncDate()), 
                    aUser.getSyncStatusId(),                    
                    aUser.getHeight(),
                    makeSQLDateString(aUser.getBirthdate()),
                    aUser.getGender(),
                    aUser.getGoalWeight(),
                    aUser.getStartingWeight(),
                    aUser.getActivityLevel(),
                    aUser.getmUserId());  // Watch the order!
    }
    
    // *** Private Static Query/Execution methods ***
    private static String getUserByEmailQuery(String userEmail)
    {
        // Selects sixteen columns in a fixed order, from mUserId at index 0 to ActivityLevel at
        // index 15, with the latest weight at index 9. getUserByEmail hands this cursor to MCCUser
        // together with 0.
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ");
        builder.append("\tuser.mUserId, ");
        builder.append("\tuser.sUserId, ");
        builder.append("\tuser.CalorieTarget, ");
        builder.append("\tuser.IsAuthenticated, ");
        builder.append("\tuser.LastLoginDate, ");
        builder.append("\tuser.LastSynchDate, ");
        builder.append("\tuser.Email, ");
        builder.append("\tuser.mSyncStatusId, ");        
        builder.append("\tuser.LastWeightSyncDate, ");
        // Coalesce turns a missing weight into 0.0, whether the user has no history or the Weight
        // is null, so index 9 is never null.
        builder.append("\tCoalesce(userWeight.Weight, 0.0), ");
        builder.append("\tuser.Height, ");
        builder.append("\tuser.Birthdate, ");
        builder.append("\tuser.Gender, ");
        builder.append("\tuser.GoalWeight, ");
        builder.append("\tuser.StartingWeight, ");
        builder.append("\tuser.ActivityLevel ");   
        builder.append("FROM ");
        builder.append("    mUser user ");
        // The left join has no ON clause. The subquery yields at most one row, the newest Weight
        // by Date among history rows of users with this email, and LEFT JOIN keeps the user row
        // even when the subquery yields none.
        builder.append("\t LEFT JOIN ");
        builder.append("\t(select Weight from mUserWeightHistory userWeight join mUser wUser on ");
        builder.append(" userWeight.mUserId = wUser.mUserId and wUser.email = %s ");
        builder.append(" order by Date desc LIMIT 1) as userWeight ");
        // The email is substituted twice, once in the subquery and once here, which is why the
        // format receives makeSQLString(userEmail) two times.
        builder.append(" where user.Email = %s;");
        
        String sqlFormat = builder.toString();
        
        String query = String.format(sqlFormat,makeSQLString(userEmail), makeSQLString(userEmail));
                                    
        Log.v(TAG,"::getUserByEmail() QUERY: " + query);
        
        return query;
                                 
    }
    
  // *** Internal utility to fetch a database cursor
    private static Cursor getUserByEmailInternal(dbAdapter dBAdapter, String userEmail)
    {
        String userQuery = getUserByEmailQuery(userEmail);

        // The values are already in the text, so no selection arguments are passed; the caller
        // owns the returned cursor and must close it.
        return dBAdapter.rawQuery(userQuery,null);
    }
        
    /**
     * Same text as getCalorieTargetQueryForSync without the log line. A target of 0 updates only
     * mSyncStatusId, so setCalorieTarget with 0 never clears a stored target.
     */
    private static String getCalorieTargetQuery(int calorieTarget, MCCUser aUser)
    {
        String query = null;
        
        if(calorieTarget != 0)
        {
            query = String.format(Locale.US, "update mUser set CalorieTarget = '%d', mSyncStatusId = '%d' where mUserId = '%d';",
                calorieTarget, aUser.getSyncStatusId(),aUser.getmUserId());
        }
    
        else
        {
            query = String.format(Locale.US, "update mUser set mSyncStatusId = '%d' where mUserId = '%d';",
                aUser.getSyncStatusId(),aUser.getmUserId());    
        }
        
        return query;
        
    }

}
