/*
 * Stores named playlists in one table keyed by the BaseColumns id, with static helpers that list,
 * fetch, add, rename and remove them on a database the caller passes in. Rows come back as maps
 * holding the id as a Long and the name as a String. When the database is null, the query and edit
 * helpers return an empty list, null or false instead of touching it.
 */
package com.elvizo.unofficial.gbvb.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/* Defines the playlist table contents */
public class PlaylistEntry implements BaseColumns
{
	public static final String TABLE_NAME = "playlist";
	public static final String COLUMN_NAME_NAME = "name";

	private static final String TYPE_STR_REQ = " TEXT NOT NULL";
	private static final String TYPE_INT_REQ = " INTEGER NOT NULL";

	private static final String COMMA_SEP = ",";

	private static final String SQL_CREATE_ENTRIES =
			"CREATE TABLE " + PlaylistEntry.TABLE_NAME + " (" +
					PlaylistEntry._ID + " INTEGER PRIMARY KEY," +
					PlaylistEntry.COLUMN_NAME_NAME + TYPE_STR_REQ +
					" )";

	private static final String SQL_DELETE_ENTRIES =
			"DROP TABLE IF EXISTS " + PlaylistEntry.TABLE_NAME;

	public static void createTable(SQLiteDatabase db)
	{
		// create table
		db.execSQL(SQL_CREATE_ENTRIES);
	}

	public static void deleteTable(SQLiteDatabase db)
	{
		// drop table
		db.execSQL(SQL_DELETE_ENTRIES);
	}

	/**
	 * Returns every playlist sorted by name; an empty table gives an empty list, never null.
	 */
	public static List<Map<String, Object>> getPlaylists(SQLiteDatabase db)
	{
		List<Map<String, Object>> playlists = new ArrayList<Map<String, Object>>();

		if (db != null)
		{
			String[] projection = null;
			String selection = null;
			String[] selectionArgs = null;
			String groupBy = null;
			String having = null;
			String orderBy = COLUMN_NAME_NAME;

			Cursor c = db.query(TABLE_NAME, projection, selection, selectionArgs, groupBy, having, orderBy);

			while (c.moveToNext())
			{
				Map<String, Object> map = new HashMap<String, Object>();
				map.put(_ID, c.getLong(c.getColumnIndex(_ID)));
				map.put(COLUMN_NAME_NAME, c.getString(c.getColumnIndex(COLUMN_NAME_NAME)));

				playlists.add(map);
			}

			c.close();
		}

		return playlists;
	}

	/**
	 * playlistId must be non-null whenever db is given, since it becomes the selection argument;
	 * returns null when no row has that id.
	 */
	public static Map<String, Object> getPlaylist(SQLiteDatabase db, Long playlistId)
	{
		Map<String, Object> map = null;

		if (db != null)
		{
			String[] projection = null;
			String selection = _ID + "=?";
			String[] selectionArgs = {playlistId.toString()};
			String groupBy = null;
			String having = null;
			String orderBy = null;

			Cursor c = db.query(TABLE_NAME, projection, selection, selectionArgs, groupBy, having, orderBy);

			// On an empty cursor moveToFirst leaves it after the last row, which is how a missing
			// id is detected here and in getPlaylistName.
			c.moveToFirst();
			if (!c.isAfterLast())
			{
				map = new HashMap<String, Object>();
				map.put(_ID, c.getLong(c.getColumnIndex(_ID)));
				map.put(COLUMN_NAME_NAME, c.getString(c.getColumnIndex(COLUMN_NAME_NAME)));
			}

			c.close();
		}

		return map;
	}

	public static String getPlaylistName(SQLiteDatabase db, Long playlistId)
	{
		String name = null;

		if (db != null)
		{
			String[] projection = {COLUMN_NAME_NAME};
			String selection = _ID + "=?";
			String[] selectionArgs = {playlistId.toString()};
			String groupBy = null;
			String having = null;
			String orderBy = null;

			Cursor c = db.query(TABLE_NAME, projection, selection, selectionArgs, groupBy, having, orderBy);

			c.moveToFirst();
			if (!c.isAfterLast())
				name = c.getString(c.getColumnIndex(COLUMN_NAME_NAME));

			c.close();
		}

		return name;
	}

	/**
	 * Succeeds only when the update changes at least one row, so an unknown id returns false; id
	 * must be non-null once db and name are.
	 */
	public static boolean renamePlaylist(SQLiteDatabase db, Long id, String name)
	{
		boolean success = true;

		if ((db == null) || (name == null))
			success = false;

		if (success)
		{
			ContentValues values = new ContentValues();
			values.put(COLUMN_NAME_NAME, name);

			// perform the update
			String selection = _ID + "=?";
			String[] selectionArgs = {id.toString()};
			int count = db.update(TABLE_NAME, values, selection, selectionArgs);

			if (count <= 0)
				success = false;
		}

		return success;
	}

	/**
	 * A null name is folded into the null-database case so that both return null.
	 */
	public static Map<String, Object> addPlaylist(SQLiteDatabase db, String name)
	{
		Map<String, Object> map = null;

		if ((db == null) || (name == null))
			db = null;

		if (db != null)
		{
			ContentValues values = new ContentValues();
			values.put(COLUMN_NAME_NAME, name);

			// insert the row
			Long id = db.insert(TABLE_NAME, null, values);

			// insert returns -1 when the row could not be written, and then no map is built.
			if (id != -1)
			{
				map = new HashMap<String, Object>();
				map.put(_ID, id);
				map.put(COLUMN_NAME_NAME, name);
			}
		}

		return map;
	}

	/**
	 * With foreign keys switched on when the database opens, deleting the playlist row also
	 * deletes its playlist_member rows through that table's ON DELETE CASCADE.
	 */
	public static boolean removePlaylist(SQLiteDatabase db, Long playlistId)
	{
		boolean success = true;

		if ((db == null) || (playlistId == null))
			success = false;

		if (success)
		{
			String selection = _ID + "=?";
			String[] selectionArgs = {playlistId.toString()};
			int res = db.delete(TABLE_NAME, selection, selectionArgs);

			if (res == -1)
				success = false;
		}

		return success;
	}
}
