/*
 * Keeps one process-wide handle to the app's SQLite database and passes queries, statements and
 * transactions straight through to it. The first getDBAdapter call builds the adapter and opens
 * it. The inner dbHelper first checks the file on disk and, when it is missing or older than
 * DB_VERSION, copies the bundled file from assets in lettered chunks, then opens the file for
 * writing. closeDBAdapter drops the instance so the next getDBAdapter opens it again.
 * exportDatabase streams the database file out and needs an opened instance.
 */
package com.prilaria.android.mcc.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.prilaria.android.baseapp.BaseApplication;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class dbAdapter
{
    private static final String TAG = "EDH::BaseApplication::MCC::dbAdapter";
    
    /**
     * Created lazily by getDBAdapter and cleared by closeDBAdapter; all four static methods
     * synchronize on the class.
     */
    private static dbAdapter s_DBAdapter = null;
    private dbHelper m_dbHelper;
    private SQLiteDatabase m_database;
    private Context m_context;
    
    // Static methods to manage the instance
    public synchronized static dbAdapter getDBAdapter() throws SQLException
    {
        return getDBAdapter(BaseApplication.getInstance().getBaseContext());
    }
    
    /**
     * The context is used only on the first call; later calls return the existing adapter and
     * ignore it.
     */
    public synchronized static dbAdapter getDBAdapter(Context context) throws SQLException
    {
        if(null == s_DBAdapter)
        {
            s_DBAdapter = new dbAdapter(context);
            s_DBAdapter.open();
        }
        
        return s_DBAdapter;
    }
    
    public synchronized static void closeDBAdapter()
    {
        if(null != s_DBAdapter)
        {
            s_DBAdapter.close();
        }
        
        // Nulled even when close only logged, so a later getDBAdapter builds a new adapter and
        // reopens the file.
        s_DBAdapter = null;
    }
    
    public synchronized static boolean exportDatabase(OutputStream outputStream)
    {
        // Reads s_DBAdapter without a null check, so getDBAdapter must have run, with no
        // closeDBAdapter since.
        return s_DBAdapter.m_dbHelper.exportDatabase(outputStream);
    }
    
    private dbAdapter(Context context )
    {
        m_context = context;
    }
    
    private dbAdapter open() throws SQLException
    {
        m_dbHelper = new dbHelper(m_context);
        
        try
        {
            // createDatabase has to finish before getWritableDatabase opens the file, because it
            // may replace the file with the bundled copy. A failed copy comes out of
            // createDatabase as an Error, which this catch does not intercept.
            m_dbHelper.createDatabase(m_context);
        }
        catch (IOException e)
        {
            Log.d(TAG,"::open() -- failed to create the database!");
        }
        
        m_database = m_dbHelper.getWritableDatabase();
        
        return this;
    }
    
    private synchronized void close()
    {
        if(null == m_dbHelper)
        {
            Log.d(TAG, "::close() -- ASSERT!  Database already closed");
        }
        else
        {
            // Only the helper is closed and m_database stays assigned. A second call finds
            // m_dbHelper null and only logs.
            m_dbHelper.close();   
        }
        
        m_dbHelper = null;
    }
    
    
    public Cursor query (
        String table,
        String[] columns,
        String selection,
        String[] selectionArgs,
        String groupBy,
        String having,
        String orderBy,
        String limit)
    {
        return m_database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }
    
    public Cursor rawQuery(String sql, String[] selectionArgs)
    {
        return m_database.rawQuery(sql, selectionArgs);
    }
    
    /**
     * This and the other pass-throughs need the adapter to be open.
     */
    public void execSQL(String sql) throws SQLException
    {
        m_database.execSQL(sql);
    }

    public void beginTransaction()
    {
        m_database.beginTransaction();
    }
    
    /**
     * The transaction is marked successful before it ends so that its changes are kept. rollback
     * ends it without that mark, so SQLite discards them. Each beginTransaction needs exactly one
     * of the two.
     */
    public void commitTransaction()
    {
        m_database.setTransactionSuccessful();
        m_database.endTransaction();
    }
    
    public void rollback()
    {
        m_database.endTransaction();
    }
    
    /**
     * A non-static inner class, so it reads the outer adapter's m_context.
     */
    private class dbHelper extends SQLiteOpenHelper
    {
        private static final String TAG = "MCC::dbHelper";

        final int _1K = 1024;
        /**
         * Asset prefix to which copyDatabase appends a chunk letter, giving Database/splitdb.a,
         * Database/splitdb.b and so on.
         */
        private static final String DB_ASSET = "Database/splitdb.";
        private static final String DB_PACKAGE = "com.prilaria.android.mcc";
        private static final String DB_NAME = "MCCDatabase";
        /**
         * Passed to SQLiteOpenHelper and compared by checkDataBase; raising it makes existing
         * installs take the bundled file again.
         */
        private static final int DB_VERSION = 3;
        
        public dbHelper(Context context)
        {
            super(context, DB_NAME, null, DB_VERSION);
        }
        
        public void createDatabase(Context context) throws IOException
        {
            Log.d(TAG, "::createDatabase()");
            boolean dbExist = checkDataBase();
            
            if(!dbExist)
            {
                // getReadableDatabase makes SQLiteOpenHelper create the database file and its
                // folder, running the empty onCreate, before the copy replaces the file.
                getReadableDatabase();
                close();
                try
                {
                    copyDatabase(context);
                }
                catch (IOException ex)
                {
                    // An IOException while copying becomes an Error, which callers that handle
                    // IOException do not catch.
                    throw new Error("Error copying database");
                }
            }
        }

        private boolean checkDataBase()
        {
            Log.d(TAG, "::checkDatabase()");
            SQLiteDatabase checkDB = null;
            boolean current = false;

            try
            {
                String myPath = m_context.getDatabasePath(DB_NAME).getPath();
                // Opening read-only throws SQLiteException when no usable file exists. That leaves
                // checkDB null and the result false.
                checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
            }
            catch (SQLiteException e)
            {
                //database does't exist yet.
            }
            
            if(checkDB != null) 
            { 
                current = checkDB.getVersion() >= DB_VERSION;
                checkDB.close();
            }
            
            // The database counts as present only if it opens read-only without error and is not
            // of an older version; an older one is replaced by the bundled copy in createDatabase.
            return current;
        }

        private boolean copyDataBaseChunk(Context context, char chunkId, OutputStream os) throws IOException
        {
            //Open your local db as the input stream
            boolean copied = false;
            
            StringBuilder bld = new StringBuilder();
            bld.append(DB_ASSET);
            bld.append(chunkId);
            String dbAssetName = bld.toString();

            InputStream myInput = null;
            
            try 
            {
                Log.d(TAG, "::copyDatabaseChunk() -- Opening " + dbAssetName);
                myInput = context.getAssets().open(dbAssetName);           
            } 
            catch (IOException e)
            {
               Log.d(TAG, "::copyDatabaseChunk() -- "  + dbAssetName + " not found");
               // A missing asset ends the chunk sequence: the false return tells copyDatabase to
               // stop.
               return copied;
            }
            
            try
            {
                byte[] buffer = new byte[_1K];
                int length;
                    
                // read returns -1 at the end of the stream, which ends the loop; each chunk is
                // copied in pieces of up to 1024 bytes.
                while ((length = myInput.read(buffer))>0)
                {
                    os.write(buffer, 0, length);
                }
                
                buffer = null;
                copied = true;
                myInput.close();
           }
           catch (IOException ex)
           {
               //Close the streams on exception
               myInput.close();
               // The input is closed before the exception is rethrown; the output stream belongs
               // to copyDatabase and stays open.
               throw ex;
           }
           
           return copied;
        }
        
        private void copyDatabase(Context context) throws IOException
        {
            Log.d(TAG, "::copyDatabase()");
            String outFileName = m_context.getDatabasePath(DB_NAME).getPath();
            // FileOutputStream truncates the existing file, so the copy starts from zero bytes,
            // and the file is left empty if chunk a is missing.
            OutputStream myOutput = new FileOutputStream(outFileName);
            
            char chunkId = 'a';
            boolean nextChunkExists = false;
            do
            {
                // The post-increment passes the current letter, then advances it. With chunks a, b
                // and c present, the fourth call, for d, returns false and ends the loop.
                nextChunkExists = copyDataBaseChunk(context, chunkId++, myOutput);
            }
            while (nextChunkExists);
            
            //Close the streams
            myOutput.flush();
            myOutput.close();
        }
        
        /**
         * Copies the database file byte for byte into outputStream and leaves that stream open for
         * the caller. Returns false on any IOException, including a missing file.
         */
        private boolean exportDatabase(OutputStream outputStream)
        {
            String inFileName = m_context.getDatabasePath(DB_NAME).getPath();
            InputStream in = null;
            boolean success = false;
            try
            {
                in = new FileInputStream(inFileName);
                byte[] buffer = new byte[_1K];
                int length;
                    
                while ((length = in.read(buffer))>0)
                {
                    outputStream.write(buffer, 0, length);
                }
                
                buffer = null;
                success = true;
            }
            catch (FileNotFoundException e)
            {
            }
            catch (IOException e)
            {
            }
            finally
            {
                if(in != null)
                {
                    try { in.close(); }
                    catch (IOException ex) { }
                }
            }
            
            return success;
        }
        
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            Log.d(TAG, "::onCreate()");
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.d(TAG, "::onUpgrade() OLD: " + oldVersion + " NEW: " + newVersion);
            // Every version bump overwrites the file with the bundled copy, which discards user
            // data stored locally. createDatabase does the copy once this helper has closed the
            // file, as the file must not be overwritten while it is open.
        }
    }
}
