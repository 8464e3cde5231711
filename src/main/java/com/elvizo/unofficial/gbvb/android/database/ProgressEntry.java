/*
 * Stores each video's playback position in a SQLite table keyed by video id, with static helpers
 * that create, drop and migrate the table and read, upsert and delete rows. Every method takes an
 * open SQLiteDatabase from the caller, and nothing is shared between calls except the schema
 * strings. getProgress and setProgress are the read and write pair: setProgress updates an
 * existing row or else inserts one, and getProgress returns -1 when no row exists.
 * getVideoIsWatched reads the same column, and clearProgress deletes the row. upgradeTable1to2
 * expects the older table, whose columns are videoId and progress.
 */
package com.elvizo.unofficial.gbvb.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class ProgressEntry
        implements BaseColumns {

    public static final String TABLE_NAME = "progress";
    public static final String COLUMN_NAME_MILLISECONDS_WATCHED = "millisecondsWatched";

    private static final String TYPE_INT_REQ = " INTEGER NOT NULL";

    private static final String COMMA_SEP = ",";

    /**
     * _id is an INTEGER PRIMARY KEY, so it serves as the row key, and the writers always fill it
     * with the caller's video id.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + TABLE_NAME + " (" +
            _ID + " INTEGER PRIMARY KEY NOT NULL" + COMMA_SEP +
            COLUMN_NAME_MILLISECONDS_WATCHED + TYPE_INT_REQ +
            " )";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + TABLE_NAME;

    public static void createTable(SQLiteDatabase database) {
        database.execSQL(SQL_CREATE_ENTRIES);
    }

    public static void deleteTable(SQLiteDatabase database) {
        database.execSQL(SQL_DELETE_ENTRIES);
    }

    /**
     * The row is keyed by the video id, so for a given video, getProgress afterwards returns the
     * value the old layout held in its progress column.
     */
    public static void upgradeTable1to2(SQLiteDatabase database) {
        String temporaryTableName = TABLE_NAME + "_temporary_copy";

        // The rename has to come first so that createTable can reuse the table name for the new
        // layout.
        database.execSQL("ALTER TABLE " + TABLE_NAME + " RENAME TO " + temporaryTableName);

        createTable(database);

        // Copies each old row across, putting videoId into _id and progress into
        // millisecondsWatched; this must run before the temporary table is dropped, or the data is
        // lost.
        database.execSQL("INSERT INTO " + TABLE_NAME + " (" + _ID + "," + COLUMN_NAME_MILLISECONDS_WATCHED + ") " +
                         "SELECT videoId," +
                                 "progress " +
                         "FROM " + temporaryTableName);

        database.execSQL("DROP TABLE " + temporaryTableName);
    }

    public static int getProgress(SQLiteDatabase database, Long videoId) {
        // -1 is the "nothing stored" result, returned for a null database, a negative id or a
        // missing row.
        int progress = -1;

        if (database == null || 0 > videoId) {
            return progress;
        }

        String[] projection = new String [] {
                COLUMN_NAME_MILLISECONDS_WATCHED
        };

        String selection = _ID + "=?";

        String[] selectionArgs = new String[] {
                videoId.toString()
        };

        String groupBy = null;
        String having = null;
        String orderBy = null;

        Cursor cursor = database.query(TABLE_NAME, projection,
                                      selection, selectionArgs, groupBy, having, orderBy);

        // moveToFirst is false when no row has this id, so progress stays -1.
        if (cursor.moveToFirst()) {
            progress = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_NAME_MILLISECONDS_WATCHED));
        }

        cursor.close();

        return progress;
    }

    public static boolean getVideoIsWatched(SQLiteDatabase database, Long videoId) {
        boolean isWatched = false;

        if (database == null) {
            return isWatched;
        }

        String[] projection = new String [] {
                COLUMN_NAME_MILLISECONDS_WATCHED
        };

        String selection = _ID + "=?";

        String[] selectionArgs = new String[] {
                videoId.toString()
        };

        String groupBy = null;
        String having = null;
        String orderBy = null;

        Cursor cursor = database.query(TABLE_NAME, projection,
                                       selection, selectionArgs, groupBy, having, orderBy);

        if (cursor.moveToFirst()) {
            int progress = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_NAME_MILLISECONDS_WATCHED));
            // A stored value of exactly 0 counts as watched; any other value, or a missing row,
            // gives false.
            isWatched = progress == 0;
        }

        cursor.close();

        return isWatched;
    }

    /**
     * Works as an upsert: it updates the row if one exists, otherwise inserts it, and returns
     * false only on a rejected argument or a failed insert.
     */
    public static boolean setProgress(SQLiteDatabase database, Long videoId, int progress) {
        boolean resultBool = true;

        if (database == null || 0 > videoId) {
            resultBool = false;
            return resultBool;
        }

        ContentValues values = new ContentValues();

        values.put(_ID, videoId);
        values.put(COLUMN_NAME_MILLISECONDS_WATCHED, progress);

        String selection = _ID + "=?";
        String [] selectionArgs = new String[] {
                videoId.toString()
        };

        int count = database.update(TABLE_NAME, values, selection, selectionArgs);

        // A count of 0 means no row had this id yet, so the same values, including _id, are
        // inserted instead.
        if (0 >= count) {
            long newRowId = database.insert(TABLE_NAME,null, values);
            //if this fails, return false
            resultBool = (-1L != newRowId);
        }

        return resultBool;
    }

    public static boolean clearProgress(SQLiteDatabase database, Long videoId) {
        boolean resultBool = true;

        if (database == null || 0 > videoId) {
            resultBool = false;
            return resultBool;
        }

        String selection = _ID + "=?";
        String[] selectionArgs = new String[]{
                videoId.toString()
        };
        int count = database.delete(TABLE_NAME, selection, selectionArgs);

        // count is the number of rows deleted, so a video with no stored progress (count 0) still
        // gives true.
        resultBool = (-1 != count);

        return resultBool;
    }
}
