/*
 * Caches video records in a SQLite table keyed by video id, holding a name, an optional thumbnail
 * URL string and the full JSON text of the record. The JSON overload of addVideo pulls those
 * fields out of a JSONObject and hands them to the field overload, which updates an existing row
 * or else inserts one. getVideo reads one row back through createVideoMap into a map keyed by
 * column name, and removeVideo deletes by id. Each method works on the caller's open
 * SQLiteDatabase and keeps no state of its own.
 */
package com.elvizo.unofficial.gbvb.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.elvizo.unofficial.gbvb.android.utils.GBVBUtilities;
import com.elvizo.unofficial.gbvb.android.utils.JSONObjectUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VideoEntry
        implements BaseColumns {

    public static final String TABLE_NAME = "video";
    public static final String COLUMN_NAME_NAME = "name";
    public static final String COLUMN_NAME_THUMBNAIL = "thumbnail";
    public static final String COLUMN_NAME_JSON = "json";

    private static final String TYPE_INT_REQ = " INTEGER NOT NULL";
    private static final String TYPE_STR_REQ = " TEXT NOT NULL";
    private static final String TYPE_STR_OPT = " TEXT";

    private static final String COMMA_SEP = ",";

    /**
     * Only thumbnail may be NULL, so rows without an image URL can still be stored; name and json
     * are required.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + TABLE_NAME + " (" +
            _ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
            COLUMN_NAME_NAME + TYPE_STR_REQ + COMMA_SEP +
            COLUMN_NAME_THUMBNAIL + TYPE_STR_OPT + COMMA_SEP +
            COLUMN_NAME_JSON + TYPE_STR_REQ +
            " )";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + TABLE_NAME;

    public static void createTable(SQLiteDatabase database) {
        database.execSQL(SQL_CREATE_ENTRIES);
    }

    public static void deleteTable(SQLiteDatabase database) {
        database.execSQL(SQL_DELETE_ENTRIES);
    }

    public static Map<String, Object> getVideo(SQLiteDatabase database, Long videoId) {
        Map<String, Object> item = null;

        if (database == null || null == videoId) {
            return item;
        }

        // A null projection selects every column, which createVideoMap needs because it reads all
        // four.
        String[] projection = null;

        String selection = _ID + "=?";

        String[] selectionArgs = new String[] {
                videoId.toString()
        };

        String groupBy = null;
        String having = null;
        String orderBy = null;

        Cursor cursor = database.query(TABLE_NAME, projection,
                                       selection, selectionArgs, groupBy, having, orderBy);

        // Returns null when no row has this id, as it does for a null database or id.
        if (cursor.moveToFirst()) {
            item = createVideoMap(cursor);
        }

        cursor.close();

        return item;
    }

    public static boolean addVideo(SQLiteDatabase database, JSONObject video) {
        boolean resultBool = false;

        if (null == database || null == video) {
            return resultBool;
        }

        // optLong gives 0 when "id" is absent or not a number, and the 0 < id check below then
        // rejects the record.
        Long id = video.optLong("id");
        String name = JSONObjectUtils.optString(video, "name");
        URL thumbnailURL = GBVBUtilities.buildContentUrlForImage(video, "small_url");
        // A missing image URL leaves thumbnail null, which the optional column accepts.
        String thumbnail = thumbnailURL != null ? thumbnailURL.toString() : null;
        // The whole JSON object is stored as text so that getVideo can hand back the full record,
        // not just the extracted fields.
        String json = video.toString();

        // json comes from toString and is never null here, so the real gates are a positive id and
        // a non-null name.
        if ((0 < id) && (null != name) && (null != json)) {
            resultBool = addVideo(database, id, name, thumbnail, json);
        }

        return resultBool;
    }

    /**
     * Upsert: it updates the row with this id if one exists, otherwise inserts it; it returns
     * false for a null database or a failed insert.
     */
    public static boolean addVideo(SQLiteDatabase database, Long id, String name, String thumbnail, String json) {
        boolean resultBool = true;

        if (null == database) {
            resultBool = false;
            return resultBool;
        }

        ContentValues values = new ContentValues();

        values.put(_ID, id);
        values.put(COLUMN_NAME_NAME, name);
        values.put(COLUMN_NAME_THUMBNAIL, thumbnail);
        values.put(COLUMN_NAME_JSON, json);

        String selection = _ID + "=?";
        String [] selectionArgs = new String[] {
                id.toString()
        };

        int count = database.update(TABLE_NAME, values, selection, selectionArgs);

        // 0 rows updated means the id is new, so the same values are inserted instead.
        if (0 >= count) {
            long newRowId = database.insert(TABLE_NAME,null, values);
            //if this fails, return false
            resultBool = (-1L != newRowId);
        }

        return resultBool;
    }

    public static boolean removeVideo(SQLiteDatabase database, Long videoId) {
        boolean resultBool = true;

        if (database == null || null == videoId) {
            resultBool = false;
            return resultBool;
        }

        String selection = _ID + "=?";
        String[] selectionArgs = new String[]{
                videoId.toString()
        };
        int count = database.delete(TABLE_NAME, selection, selectionArgs);

        // delete returns the number of rows removed, so an id with no row (count 0) still yields
        // true.
        resultBool = (-1 != count);

        return resultBool;
    }

    /**
     * The cursor must already sit on a row and contain all four columns. _id is read with getInt,
     * so it is stored as an Integer, unlike the Long ids in VideoTypeEntry maps.
     */
    public static Map<String, Object> createVideoMap(Cursor cursor) {
        Map<String, Object> videoMap = new HashMap<>();
        videoMap.put(_ID, cursor.getInt(cursor.getColumnIndex(_ID)));
        videoMap.put(COLUMN_NAME_NAME, cursor.getString(cursor.getColumnIndex(COLUMN_NAME_NAME)));
        videoMap.put(COLUMN_NAME_THUMBNAIL, cursor.getString(cursor.getColumnIndex(COLUMN_NAME_THUMBNAIL)));
        videoMap.put(COLUMN_NAME_JSON, cursor.getString(cursor.getColumnIndex(COLUMN_NAME_JSON)));
        return videoMap;
    }
}
