/*
 * Keeps drafts in one SQLite table. Each draft travels as a Map whose keys are the DRAFT_SCHEMA
 * column names. The constructor opens or creates the database and compares its stored version with
 * DB_VERSION. On any mismatch it drops and rebuilds the table, so saved drafts are lost. getDrafts
 * turns rows into maps, insertDraft and updateDraft turn maps into rows through ContentValues,
 * deleteDraft removes a row by id, and hasDrafts checks whether any row exists.
 */
package com.prilaria.android.baseapp.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SbdDatabase {

    /**
     * Any change to this value, up or down, makes the next constructor call drop and recreate the
     * draft table.
     */
    private static final int DB_VERSION = 13;
    private static final String DB_NAME = "SbdDatabase";

    /**
     * Column names shared by the CREATE statement, the query projection and the draft map keys.
     * Renaming one changes all three together.
     */
    public static class DRAFT_SCHEMA {
        public static final String TABLE_NAME = "draft";
        public static final String ID = "id";
        public static final String TYPE = "type";
        public static final String CREATOR = "creator";
        public static final String FOLDER_IDs = "folderIds";
        public static final String FOLDER_NAMEs = "folderNames";
        public static final String FOLDER_DISPLAY_NAMEs = "folderDisplayNames";
        public static final String FOLDER_ID_INDEX = "folderIdIndex";
        public static final String TOPIC_NAME = "topicName";
        public static final String BODY = "body";
        public static final String PARENT_ID = "parentId";
        public static final String REPLIED_TO = "repliedTo";
        public static final String LINK = "link";
        public static final String MODULE = "module";
        public static final String AUTHOR = "author";
        public static final String DATE_CREATED = "dateCreated";
    }

    private SQLiteDatabase mDb;

    public SbdDatabase(Context context) {
        mDb = null;

        mDb = context.openOrCreateDatabase(DB_NAME, SQLiteDatabase.OPEN_READWRITE, null);
        // A newly created database reports version 0, which differs from 13, so the table is
        // created and the version is stored on first use.
        if (mDb.getVersion() != DB_VERSION) {
            createTables();
            mDb.setVersion(DB_VERSION);
        }
    }

    private void createTables() {
        String createTable;
        // The drop comes first so that CREATE TABLE does not fail when a table from an older
        // version already exists.
        createTable = "DROP TABLE IF EXISTS " + DRAFT_SCHEMA.TABLE_NAME + ";";
        mDb.execSQL(createTable);

        createTable = "CREATE TABLE "
                + DRAFT_SCHEMA.TABLE_NAME
                + "("
                + DRAFT_SCHEMA.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + DRAFT_SCHEMA.TYPE + " NUMERIC, "
                + DRAFT_SCHEMA.CREATOR + " TEXT, "
                + DRAFT_SCHEMA.FOLDER_IDs + " TEXT, "
                + DRAFT_SCHEMA.FOLDER_NAMEs + " TEXT, "
                + DRAFT_SCHEMA.FOLDER_DISPLAY_NAMEs + " TEXT, "
                + DRAFT_SCHEMA.FOLDER_ID_INDEX + " INTEGER, "
                + DRAFT_SCHEMA.TOPIC_NAME + " TEXT, "
                + DRAFT_SCHEMA.BODY + " TEXT, "
                + DRAFT_SCHEMA.PARENT_ID + " TEXT, "
                + DRAFT_SCHEMA.REPLIED_TO + " TEXT, "
                + DRAFT_SCHEMA.LINK + " TEXT, "
                + DRAFT_SCHEMA.MODULE + " TEXT, "
                + DRAFT_SCHEMA.AUTHOR + " TEXT, "
                + DRAFT_SCHEMA.DATE_CREATED + " INTEGER"
                + ")";

        mDb.execSQL(createTable);
    }

    public ArrayList<Map<String, Object>> getDrafts(int type) {
        // A type of -1 means no filter and returns every draft; any other value selects rows with
        // that type. Rows are sorted by id, and because id is AUTOINCREMENT that is insertion
        // order.
        Cursor c = mDb.query(DRAFT_SCHEMA.TABLE_NAME, new String[] { DRAFT_SCHEMA.ID, DRAFT_SCHEMA.TYPE,
                DRAFT_SCHEMA.CREATOR, DRAFT_SCHEMA.FOLDER_IDs, DRAFT_SCHEMA.FOLDER_NAMEs,
                DRAFT_SCHEMA.FOLDER_DISPLAY_NAMEs, DRAFT_SCHEMA.FOLDER_ID_INDEX, DRAFT_SCHEMA.TOPIC_NAME,
                DRAFT_SCHEMA.BODY, DRAFT_SCHEMA.PARENT_ID, DRAFT_SCHEMA.REPLIED_TO, DRAFT_SCHEMA.LINK,
                DRAFT_SCHEMA.MODULE, DRAFT_SCHEMA.AUTHOR, DRAFT_SCHEMA.DATE_CREATED },
                type != -1 ? DRAFT_SCHEMA.TYPE + " = ?" : null,
                type != -1 ? new String[] { Integer.toString(type) } : null, null, null, DRAFT_SCHEMA.ID + " ASC",
                null);
        ArrayList<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    Map<String, Object> draft = new HashMap<String, Object>();
                    // The cursor indices follow the order of the projection above: 0 is id, 6 is
                    // folderIdIndex and 14 is dateCreated. Changing the projection means changing
                    // these indices.
                    draft.put(DRAFT_SCHEMA.ID, c.getLong(0));
                    draft.put(DRAFT_SCHEMA.TYPE, c.getInt(1));
                    draft.put(DRAFT_SCHEMA.CREATOR, c.getString(2));
                    draft.put(DRAFT_SCHEMA.FOLDER_IDs, c.getString(3));
                    draft.put(DRAFT_SCHEMA.FOLDER_NAMEs, c.getString(4));
                    draft.put(DRAFT_SCHEMA.FOLDER_DISPLAY_NAMEs, c.getString(5));
                    draft.put(DRAFT_SCHEMA.FOLDER_ID_INDEX, c.getInt(6));
                    draft.put(DRAFT_SCHEMA.TOPIC_NAME, c.getString(7));
                    draft.put(DRAFT_SCHEMA.BODY, c.getString(8));
                    draft.put(DRAFT_SCHEMA.PARENT_ID, c.getString(9));
                    draft.put(DRAFT_SCHEMA.REPLIED_TO, c.getString(10));
                    draft.put(DRAFT_SCHEMA.LINK, c.getString(11));
                    draft.put(DRAFT_SCHEMA.MODULE, c.getString(12));
                    draft.put(DRAFT_SCHEMA.AUTHOR, c.getString(13));
                    draft.put(DRAFT_SCHEMA.DATE_CREATED, c.getLong(14));
                    ret.add(draft);
                } while (c.moveToNext());
            }
            // The cursor is closed only after every row has been copied into a map, so the
            // returned list needs no open cursor.
            c.close();
        }

        return ret;
    }

    public void deleteDraft(long id) {
        // The id is written as a decimal literal: id 42 gives "delete from draft where id = 42".
        // An id that matches no row deletes nothing.
        String query = String.format("delete from %s where %s = %s", DRAFT_SCHEMA.TABLE_NAME, DRAFT_SCHEMA.ID,
                Long.toString(id));
        mDb.execSQL(query);
    }

    public void updateDraft(Map<String, Object> draft) {
        // The casts need the map to hold a Long id, Integer type and folderIdIndex, a Long
        // dateCreated and Strings elsewhere. A missing id throws NullPointerException on unboxing,
        // and a wrong boxed type throws ClassCastException.
        long id = (Long) draft.get(DRAFT_SCHEMA.ID);

        ContentValues cv = new ContentValues();
        cv.put(DRAFT_SCHEMA.TYPE, (Integer) draft.get(DRAFT_SCHEMA.TYPE));
        cv.put(DRAFT_SCHEMA.CREATOR, (String) draft.get(DRAFT_SCHEMA.CREATOR));
        cv.put(DRAFT_SCHEMA.FOLDER_IDs, (String) draft.get(DRAFT_SCHEMA.FOLDER_IDs));
        cv.put(DRAFT_SCHEMA.FOLDER_NAMEs, (String) draft.get(DRAFT_SCHEMA.FOLDER_NAMEs));
        cv.put(DRAFT_SCHEMA.FOLDER_DISPLAY_NAMEs, (String) draft.get(DRAFT_SCHEMA.FOLDER_DISPLAY_NAMEs));
        cv.put(DRAFT_SCHEMA.FOLDER_ID_INDEX, (Integer) draft.get(DRAFT_SCHEMA.FOLDER_ID_INDEX));
        cv.put(DRAFT_SCHEMA.TOPIC_NAME, (String) draft.get(DRAFT_SCHEMA.TOPIC_NAME));
        cv.put(DRAFT_SCHEMA.BODY, (String) draft.get(DRAFT_SCHEMA.BODY));
        cv.put(DRAFT_SCHEMA.PARENT_ID, (String) draft.get(DRAFT_SCHEMA.PARENT_ID));
        cv.put(DRAFT_SCHEMA.REPLIED_TO, (String) draft.get(DRAFT_SCHEMA.REPLIED_TO));
        cv.put(DRAFT_SCHEMA.LINK, (String) draft.get(DRAFT_SCHEMA.LINK));
        cv.put(DRAFT_SCHEMA.MODULE, (String) draft.get(DRAFT_SCHEMA.MODULE));
        cv.put(DRAFT_SCHEMA.AUTHOR, (String) draft.get(DRAFT_SCHEMA.AUTHOR));
        cv.put(DRAFT_SCHEMA.DATE_CREATED, (Long) draft.get(DRAFT_SCHEMA.DATE_CREATED));

        // Every column except id is rewritten from the map, so a key missing from the map is
        // written as null. An id that matches no row changes nothing.
        mDb.update(DRAFT_SCHEMA.TABLE_NAME, cv, DRAFT_SCHEMA.ID + " = ?", new String[] { Long.toString(id) });
    }

    public void insertDraft(Map<String, Object> draft) {
        ContentValues cv = new ContentValues();
        cv.put(DRAFT_SCHEMA.TYPE, (Integer) draft.get(DRAFT_SCHEMA.TYPE));
        cv.put(DRAFT_SCHEMA.CREATOR, (String) draft.get(DRAFT_SCHEMA.CREATOR));
        cv.put(DRAFT_SCHEMA.FOLDER_IDs, (String) draft.get(DRAFT_SCHEMA.FOLDER_IDs));
        cv.put(DRAFT_SCHEMA.FOLDER_NAMEs, (String) draft.get(DRAFT_SCHEMA.FOLDER_NAMEs));
        cv.put(DRAFT_SCHEMA.FOLDER_DISPLAY_NAMEs, (String) draft.get(DRAFT_SCHEMA.FOLDER_DISPLAY_NAMEs));
        cv.put(DRAFT_SCHEMA.FOLDER_ID_INDEX, (Integer) draft.get(DRAFT_SCHEMA.FOLDER_ID_INDEX));
        cv.put(DRAFT_SCHEMA.TOPIC_NAME, (String) draft.get(DRAFT_SCHEMA.TOPIC_NAME));
        cv.put(DRAFT_SCHEMA.BODY, (String) draft.get(DRAFT_SCHEMA.BODY));
        cv.put(DRAFT_SCHEMA.PARENT_ID, (String) draft.get(DRAFT_SCHEMA.PARENT_ID));
        cv.put(DRAFT_SCHEMA.REPLIED_TO, (String) draft.get(DRAFT_SCHEMA.REPLIED_TO));
        cv.put(DRAFT_SCHEMA.LINK, (String) draft.get(DRAFT_SCHEMA.LINK));
        cv.put(DRAFT_SCHEMA.MODULE, (String) draft.get(DRAFT_SCHEMA.MODULE));
        cv.put(DRAFT_SCHEMA.AUTHOR, (String) draft.get(DRAFT_SCHEMA.AUTHOR));
        cv.put(DRAFT_SCHEMA.DATE_CREATED, (Long) draft.get(DRAFT_SCHEMA.DATE_CREATED));

        // No id is put before the insert, so SQLite assigns the next AUTOINCREMENT value.
        long id = mDb.insert(DRAFT_SCHEMA.TABLE_NAME, null, cv);
        cv.put(DRAFT_SCHEMA.ID, id);
    }

    public boolean hasDrafts() {
        // The limit "1" reads at most one id, which is enough to tell whether the table is empty.
        Cursor c = mDb.query(DRAFT_SCHEMA.TABLE_NAME, new String[] { DRAFT_SCHEMA.ID }, null, null, null, null,
                null, "1");
        boolean has_drafts = false;
        if (c != null) {
            if (c.moveToFirst()) {
                has_drafts = true;
            }
            c.close();
        }
        return has_drafts;
    }
}
