/*
 * Keeps the list of video categories in a SQLite table of id, required name and optional deck, and
 * returns them as maps keyed by column name. Categories come in through addVideoType, either from
 * a JSONObject or from plain fields, and each one is updated in place or else inserted.
 * getVideoTypes returns every stored row sorted by name, and getVideoTypeName looks up one name by
 * id. removeAllVideoTypes empties the table, and getDefaultVideoTypes builds a fixed list without
 * touching the database. All map-building goes through the two private createVideoTypeMap
 * overloads, so stored and default entries share the same keys and value types.
 */
package com.elvizo.unofficial.gbvb.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.elvizo.unofficial.gbvb.android.utils.JSONObjectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class VideoTypeEntry
        implements BaseColumns {

    public static final String TABLE_NAME = "videoType";

    public static final String COLUMN_NAME_NAME = "name";
    public static final String COLUMN_NAME_DECK = "deck";

    private static final String TYPE_INT_REQ = " INTEGER NOT NULL";
    private static final String TYPE_STR_REQ = " TEXT NOT NULL";
    private static final String TYPE_STR_OPT = " TEXT";

    private static final String COMMA_SEP = ",";

    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + TABLE_NAME + " (" +
            _ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
            COLUMN_NAME_NAME + TYPE_STR_REQ + COMMA_SEP +
            COLUMN_NAME_DECK + TYPE_STR_OPT +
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
     * Returns an empty list, never null, when the database is null or the table has no rows.
     */
    public static List<Map<String, Object>> getVideoTypes(SQLiteDatabase database) {
        List<Map<String, Object>> items = new ArrayList<>();

        if (database == null) {
            return items;
        }

        String[] projection = null;
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        // Ordering by name gives the same alphabetical order that getDefaultVideoTypes uses.
        String orderBy = COLUMN_NAME_NAME;

        Cursor cursor = database.query(TABLE_NAME, projection,
                                       selection, selectionArgs, groupBy, having, orderBy);

        // moveToNext starts from before the first row, so this loop visits every row once and
        // makes no call on an empty result.
        while (cursor.moveToNext()) {
            Map<String, Object> item = createVideoTypeMap(cursor);
            items.add(item);
        }

        cursor.close();

        return items;
    }

    /**
     * Returns null when the database is null or no row has this id.
     */
    public static String getVideoTypeName(SQLiteDatabase database, Long typeId) {
        String typeName = null;

        if (database == null) {
            return typeName;
        }

        String[] projection = new String [] {
                COLUMN_NAME_NAME
        };

        String selection = _ID + "=?";

        String[] selectionArgs = new String[] {
                typeId.toString()
        };

        String groupBy = null;
        String having = null;
        String orderBy = null;

        Cursor cursor = database.query(TABLE_NAME, projection,
                                       selection, selectionArgs, groupBy, having, orderBy);

        if (cursor.moveToFirst()) {
            typeName = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_NAME));
        }

        cursor.close();

        return typeName;
    }

    public static boolean addVideoType(SQLiteDatabase database, JSONObject jsonItem) {
        boolean resultBool = false;

        if (database == null || jsonItem == null) {
            return resultBool;
        }

        // optLong yields 0 for a missing or non-numeric "id", and the 0 < id check below then
        // skips the item.
        Long id = jsonItem.optLong("id");
        String name = JSONObjectUtils.optString(jsonItem, "name");
        String deck = JSONObjectUtils.optString(jsonItem, "deck");

        // deck is not checked because its column accepts NULL, so an item without a deck is still
        // stored.
        if ((0 < id) && (null != name)) {
            resultBool = addVideoType(database, id, name, deck);
        }

        return resultBool;
    }

    /**
     * It updates the row with this id, or inserts it if no row was changed; it returns false only
     * for a null database or a failed insert.
     */
    public static boolean addVideoType(SQLiteDatabase database, Long typeId, String name, String deck) {
        boolean resultBool = true;

        if (null == database) {
            resultBool = false;
            return resultBool;
        }

        ContentValues values = new ContentValues();

        values.put(_ID, typeId);
        values.put(COLUMN_NAME_NAME, name);
        values.put(COLUMN_NAME_DECK, deck);

        String selection = _ID + "=?";
        String [] selectionArgs = new String[] {
                typeId.toString()
        };

        int count = database.update(TABLE_NAME, values, selection, selectionArgs);

        // 0 rows updated means the id is not stored yet, so the same values are inserted.
        if (0 >= count) {
            long newRowId = database.insert(TABLE_NAME,null, values);
            //if this fails, return false
            resultBool = (-1L != newRowId);
        }

        return resultBool;
    }

    public static boolean removeAllVideoTypes(SQLiteDatabase database) {
        // The where clause "1" matches every row, so this empties the table; the result is true
        // whenever the database is non-null and delete does not return -1.
        if (database != null && database.delete(TABLE_NAME, "1", null) != -1) {
            return true;
        }
        return false;
    }

    /**
     * Builds a fixed list of id and name pairs with null decks, without reading the database,
     * listed in the same name order getVideoTypes sorts by.
     */
    public static List<Map<String, Object>> getDefaultVideoTypes() {
        List<Map<String, Object>> items = new ArrayList<>();

        items.add(createVideoTypeMap(Long.valueOf((long)12), "Encyclopedia Bombastica", null));
        items.add(createVideoTypeMap(Long.valueOf((long)5), "Endurance Run", null));
        items.add(createVideoTypeMap(Long.valueOf((long)6), "Events", null));
        items.add(createVideoTypeMap(Long.valueOf((long)11), "Extra Life", null));
        items.add(createVideoTypeMap(Long.valueOf((long)8), "Features", null));
        items.add(createVideoTypeMap(Long.valueOf((long)3), "Quick Looks", null));
        items.add(createVideoTypeMap(Long.valueOf((long)2), "Reviews", null));
        items.add(createVideoTypeMap(Long.valueOf((long)10), "Subscriber", null));
        items.add(createVideoTypeMap(Long.valueOf((long)4), "TANG", null));
        items.add(createVideoTypeMap(Long.valueOf((long)7), "Trailers", null));
        items.add(createVideoTypeMap(Long.valueOf((long)13), "Unfinished", null));

        return items;
    }

    //**************************************************************************
    //Private Methods

    private static Map<String, Object> createVideoTypeMap(Cursor cursor) {
        Map<String, Object> videoTypeMap = new HashMap<>();
        // The id is read as an int and widened to Long, so maps built from the cursor match the
        // Long ids in getDefaultVideoTypes.
        videoTypeMap.put(_ID, Long.valueOf((long)cursor.getInt(cursor.getColumnIndex(_ID))));
        videoTypeMap.put(COLUMN_NAME_NAME, cursor.getString(cursor.getColumnIndex(COLUMN_NAME_NAME)));
        videoTypeMap.put(COLUMN_NAME_DECK, cursor.getString(cursor.getColumnIndex(COLUMN_NAME_DECK)));

        return videoTypeMap;
    }

    /**
     * The builder for the default list; its keys match those of the cursor overload, so callers
     * can treat both sources alike.
     */
    private static Map<String, Object> createVideoTypeMap(Long id, String name, String deck) {
        Map<String, Object> videoTypeMap = new HashMap<>();
        videoTypeMap.put(_ID, id);
        videoTypeMap.put(COLUMN_NAME_NAME, name);
        videoTypeMap.put(COLUMN_NAME_DECK, deck);

        return videoTypeMap;
    }
}
