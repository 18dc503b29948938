/*
 * Builds a text description of a cursor for debugging: its row count, its current position and,
 * for each column, the name and the value in the current row.
 */
package com.prilaria.android.mcc.database;

import android.database.Cursor;

public class MCCDBUtilities
{
// Function to help describe a cursor, primarily for debugging
    public static String describe(Cursor cursor)
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append("DESCRIBE CURSOR\n");
        
        // A null cursor yields only the header followed by Cursor == null.
        if(null == cursor)
        {
            buffer.append("Cursor == null");
        }
        else
        {
                buffer.append("Cursor has " + cursor.getCount() + " rows\n");
                // getPosition is -1 before the first row; in that case every getString call below
                // throws, and each value is shown as Unknown Type. The cursor is never moved, so
                // the caller's position stays where it was.
                buffer.append("Cursor currently positioned on row " + Integer.toString(cursor.getPosition()) + "\n");
                
                int numColumns = cursor.getColumnCount();
                for(int idx = 0; idx < numColumns; idx++)
                {
                    String colName = cursor.getColumnName(idx);
                    String value = "";
                    
                    // not many supported types in index based system, so need to catch exception
                    try
                    {
                        value = cursor.getString(idx);
                    }
                    catch (Exception e)
                    {
                        value = new String("Unknown Type");
                    }
                    
                    buffer.append("Column " + idx + " = " + "[" + colName + "]");
                    buffer.append("\tValue: " + value + "\n");
                }
        }
        
        return buffer.toString();
    }
}
