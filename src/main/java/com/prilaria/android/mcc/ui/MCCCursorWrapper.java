/*
 * Wraps a cursor so that any lookup of the "_id" column returns a chosen column index instead.
 * This lets cursors without such a column back Android's cursor adapters, which require "_id". The
 * index defaults to column 0.
 */
package com.prilaria.android.mcc.ui;

import android.database.Cursor;
import android.database.CursorWrapper;

public class MCCCursorWrapper extends CursorWrapper
{
    int primaryKeyColumn = 0;
    
    public MCCCursorWrapper(Cursor cursor)
    {
        super(cursor);
    }
    
    @Override
    public int getColumnIndex(String columnName)
    {
        return columnName.equals("_id") ? primaryKeyColumn : super.getColumnIndex(columnName);
    }
    
    @Override
    public int getColumnIndexOrThrow(String columnName)
    {
        return columnName.equals("_id") ? primaryKeyColumn : super.getColumnIndexOrThrow(columnName);
    }
    
    public void setPrimaryKeyColumn(int column)
    {
        primaryKeyColumn = column;
    }
}
