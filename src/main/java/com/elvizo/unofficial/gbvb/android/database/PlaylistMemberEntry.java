/*
 * Links videos to playlists with a position column, keyed by playlist id and video id together, so
 * a video can be in a playlist at most once. Two triggers move other rows' positions: one when a
 * row's orderby is changed, one when a row is deleted. Static helpers add, move, look up and
 * remove members, and read video rows back through a join with the video table, turning each row
 * into a map with VideoEntry.createVideoMap. Because the table references the playlist and video
 * tables, createTable has to run after theirs and deleteTable before theirs, as GBVBDbHelper does.
 */
package com.elvizo.unofficial.gbvb.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/* Defines the playlist member table contents */
public class PlaylistMemberEntry implements BaseColumns
{
	public static final String TABLE_NAME = "playlist_member";
	public static final String COLUMN_NAME_PLAYLIST_ID = "playlist_id";
	public static final String COLUMN_NAME_VIDEO_ID = "video_id";
	public static final String COLUMN_NAME_LIST_ORDER = "orderby";
	public static final String TRIGGER_NAME_UPDATE = "trigger_playlist_item_moved";
	public static final String TRIGGER_NAME_DELETE = "trigger_playlist_item_deleted";

	private static final String TYPE_INT_REQ = " INTEGER NOT NULL";

	private static final String COMMA_SEP = ",";

	/**
	 * Deleting a playlist cascades to its rows here, while the video reference has no ON DELETE
	 * action.
	 */
	private static final String SQL_CREATE_ENTRIES =
			"CREATE TABLE " + PlaylistMemberEntry.TABLE_NAME + " (" +
					PlaylistMemberEntry.COLUMN_NAME_PLAYLIST_ID + TYPE_INT_REQ + " REFERENCES " + PlaylistEntry.TABLE_NAME + " (" + PlaylistEntry._ID + ") ON DELETE CASCADE," +
					PlaylistMemberEntry.COLUMN_NAME_VIDEO_ID + TYPE_INT_REQ + " REFERENCES " + VideoEntry.TABLE_NAME + " (" + VideoEntry._ID + ") " + COMMA_SEP +
					PlaylistMemberEntry.COLUMN_NAME_LIST_ORDER + TYPE_INT_REQ + COMMA_SEP +
					"PRIMARY KEY (" + COLUMN_NAME_PLAYLIST_ID + COMMA_SEP + COLUMN_NAME_VIDEO_ID + ") )";

	private static final String SQL_DELETE_ENTRIES =
			"DROP TABLE IF EXISTS " + PlaylistMemberEntry.TABLE_NAME;

	// on update: shift the items at the intervening indices in the appropriate direction
	private static final String SQL_CREATE_TRIGGER_UPDATE =
			"CREATE TRIGGER " + TRIGGER_NAME_UPDATE + " BEFORE UPDATE OF " + COLUMN_NAME_LIST_ORDER + " ON " + PlaylistMemberEntry.TABLE_NAME + " BEGIN " +
					"   UPDATE " + PlaylistMemberEntry.TABLE_NAME + "     SET " + COLUMN_NAME_LIST_ORDER + " = " + COLUMN_NAME_LIST_ORDER + " + 1     WHERE " + PlaylistMemberEntry.TABLE_NAME + "." + COLUMN_NAME_LIST_ORDER + ">= NEW." + COLUMN_NAME_LIST_ORDER + 
					"     AND " + PlaylistMemberEntry.TABLE_NAME + "." + COLUMN_NAME_LIST_ORDER + "< OLD." + COLUMN_NAME_LIST_ORDER + "; " +
					"  UPDATE " + PlaylistMemberEntry.TABLE_NAME + "     SET " + COLUMN_NAME_LIST_ORDER + " = " + COLUMN_NAME_LIST_ORDER + " - 1     WHERE " + PlaylistMemberEntry.TABLE_NAME + "." + COLUMN_NAME_LIST_ORDER + "<= NEW." + COLUMN_NAME_LIST_ORDER + 
					"     AND " + PlaylistMemberEntry.TABLE_NAME + "." + COLUMN_NAME_LIST_ORDER + "> OLD." + COLUMN_NAME_LIST_ORDER + "; " +
					" END";

	// on delete: decrement orderby for each item that was after the deleted item
	private static final String SQL_CREATE_TRIGGER_DELETE =
			"CREATE TRIGGER " + TRIGGER_NAME_DELETE + " AFTER DELETE ON " + PlaylistMemberEntry.TABLE_NAME + " BEGIN " +
					"   UPDATE " + PlaylistMemberEntry.TABLE_NAME + "     SET " + COLUMN_NAME_LIST_ORDER + " = " + COLUMN_NAME_LIST_ORDER + " - 1     WHERE " + PlaylistMemberEntry.TABLE_NAME + "." + COLUMN_NAME_LIST_ORDER + ">= OLD." + COLUMN_NAME_LIST_ORDER + "; " +
					" END";

	private static final String SQL_DELETE_TRIGGER_UPDATE =
			"DROP TRIGGER IF EXISTS " + TRIGGER_NAME_UPDATE;

	private static final String SQL_DELETE_TRIGGER_DELETE =
			"DROP TRIGGER IF EXISTS " + TRIGGER_NAME_DELETE;

	/**
	 * The triggers are created after the table because both are attached to it.
	 */
	public static void createTable(SQLiteDatabase db)
	{
		// create table
		db.execSQL(SQL_CREATE_ENTRIES);

		// create triggers
		db.execSQL(SQL_CREATE_TRIGGER_UPDATE);
		db.execSQL(SQL_CREATE_TRIGGER_DELETE);
	}

	/**
	 * Every statement uses IF EXISTS, so this does not fail on a database that lacks the table or
	 * its triggers.
	 */
	public static void deleteTable(SQLiteDatabase db)
	{
		// drop triggers
		db.execSQL(SQL_DELETE_TRIGGER_DELETE);
		db.execSQL(SQL_DELETE_TRIGGER_UPDATE);

		// drop table
		db.execSQL(SQL_DELETE_ENTRIES);
	}

	/**
	 * Returns true both when a new row is inserted and when the pair is already present, so a true
	 * result means the video is now in the playlist, not that a row was added.
	 */
	public static boolean addVideoToPlaylist(SQLiteDatabase db, Number playlistId, Number videoId)
	{
		boolean added = false;

		if ((db != null) && (playlistId != null) && (videoId != null))
		{
			// make sure it's not already there
			String[] projection = null;
			// This first query only checks whether the playlist and video pair exists; an empty
			// cursor means the video is not yet a member.
			String selection = COLUMN_NAME_PLAYLIST_ID + "=? AND " + COLUMN_NAME_VIDEO_ID + "=?";
			String[] selectionArgs = {playlistId.toString(), videoId.toString()};
			String groupBy = null;
			String having = null;
			String orderBy = null;

			Cursor c = db.query(TABLE_NAME, projection, selection, selectionArgs, groupBy, having, orderBy);
			c.moveToFirst();

			if (c.isAfterLast())
			{
				// The cursor is closed before the variable is reused for the position query.
				c.close();

				// insert the row
				Long idx = (long)0;
				// MAX and COUNT of orderby are read with no selection, over every row of the
				// table.
				String[] projection1 = {"MAX(" + COLUMN_NAME_LIST_ORDER + ")", "COUNT(" + COLUMN_NAME_LIST_ORDER + ")"};
				c = db.query(TABLE_NAME, projection1, null, null, null, null, null);
				c.moveToFirst();
				// COUNT guards the MAX read: with positions 0, 1 and 2 stored, MAX is 2 and COUNT
				// is 3, so idx becomes 3; with no rows COUNT is 0 and idx stays 0.
				if ((!c.isAfterLast()) && (c.getColumnCount() == 2) && (c.getLong(c.getColumnIndex(projection1[1])) != 0))
					idx = c.getLong(c.getColumnIndex(projection1[0])) + 1;

				c.close();

				ContentValues values = new ContentValues();
				values.put(COLUMN_NAME_PLAYLIST_ID, playlistId.longValue());
				values.put(COLUMN_NAME_VIDEO_ID, videoId.longValue());
				values.put(COLUMN_NAME_LIST_ORDER, idx);

				// insert returns -1 when the row cannot be written, for example when the composite
				// key already exists.
				added = (-1 != db.insert(TABLE_NAME, null, values));
			}
			else
			{
				// already exists
				c.close();
				added = true;
			}
		}

		return added;
	}

	/**
	 * Writing orderby fires the update trigger before the row changes. Moving an item from 4 to 1
	 * first adds 1 to the rows at 1, 2 and 3, making them 2, 3 and 4, and then the row itself
	 * becomes 1. Moving from 1 to 4 instead subtracts 1 from the rows at 2, 3 and 4. Returns false
	 * when no row matches the pair.
	 */
	public static boolean moveVideoInPlaylist(SQLiteDatabase db, Number playlistId, Number videoId, Number newPosition)
	{
		boolean success = true;

		if ((db == null) || (playlistId == null) || (videoId == null) || (newPosition == null))
			success = false;

		if (success)
		{
			ContentValues values = new ContentValues();
			values.put(COLUMN_NAME_LIST_ORDER, newPosition.longValue());

			// perform the update
			String selection = COLUMN_NAME_PLAYLIST_ID + "=? AND " + COLUMN_NAME_VIDEO_ID + "=?";
			String[] selectionArgs = {playlistId.toString(), videoId.toString()};
			int count = db.update(TABLE_NAME, values, selection, selectionArgs);

			if (count <= 0)
				success = false;
		}

		return success;
	}

	/**
	 * Returns the video's orderby in the playlist, or null if the playlist does not hold it.
	 */
	public static Long getVideoOrderInPlaylist(SQLiteDatabase db, Number playlistId, Number videoId)
	{
		Long order = null;

		if ((db != null) && (playlistId != null) && (videoId != null))
		{
			String[] projection = {COLUMN_NAME_LIST_ORDER};
			String selection = COLUMN_NAME_PLAYLIST_ID + "=? AND " + COLUMN_NAME_VIDEO_ID + "=?";
			String[] selectionArgs = {playlistId.toString(), videoId.toString()};

			Cursor c = db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, null);
			// moveToFirst returns false on an empty cursor, leaving order null; column 0 is
			// orderby, the only projected column.
			if (c.moveToFirst())
				order = c.getLong(0);

			c.close();
		}

		return order;
	}

	/**
	 * After the row goes, the delete trigger lowers every orderby at or above the removed one:
	 * deleting position 2 from positions 0 to 4 turns 3 and 4 into 2 and 3. Deleting a pair that
	 * is not present still returns true.
	 */
	public static boolean removeVideoFromPlaylist(SQLiteDatabase db, Number playlistId, Number videoId)
	{
		boolean success = true;

		if ((db == null) || (playlistId == null) || (videoId == null))
			success = false;

		if (success)
		{
			String selection = COLUMN_NAME_PLAYLIST_ID + "=? AND " + COLUMN_NAME_VIDEO_ID + "=?";
			String[] selectionArgs = {playlistId.toString(), videoId.toString()};
			int res = db.delete(TABLE_NAME, selection, selectionArgs);

			if (res == -1)
				success = false;
		}

		return success;
	}

	/**
	 * playlistId must be non-null whenever db is given. Filtering the join on playlist_id keeps
	 * only videos that belong to that playlist, sorted by their orderby, and each appears once
	 * because the pair is the key.
	 */
	public static List<Map<String, Object>> getVideosInPlaylist(SQLiteDatabase db, Number playlistId)
	{
		List<Map<String, Object>> videos = new ArrayList<Map<String, Object>>();

		if (db != null)
		{
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			// The _id in the ON clause is unqualified; it resolves to the video table because
			// playlist_member declares no _id column.
			qb.setTables(VideoEntry.TABLE_NAME + " LEFT JOIN " + PlaylistMemberEntry.TABLE_NAME + " ON " + VideoEntry._ID + " = " + COLUMN_NAME_VIDEO_ID);

			// Only the video table's columns are selected, so createVideoMap reads the same
			// columns it would get from a plain video query.
			String[] projection = {VideoEntry.TABLE_NAME + ".*"};
			String selection = COLUMN_NAME_PLAYLIST_ID + "=?";
			String[] selectionArgs = {playlistId.toString()};
			String groupBy = null;
			String having = null;
			String orderBy = COLUMN_NAME_LIST_ORDER;

			Cursor c = qb.query(db, projection, selection, selectionArgs, groupBy, having, orderBy);

			while (c.moveToNext())
				videos.add(VideoEntry.createVideoMap(c));

			c.close();
		}

		return videos;
	}

	/**
	 * The LEFT JOIN keeps videos that have no member row and gives them a NULL playlist_id, and
	 * the IS NULL filter keeps just those videos.
	 */
	public static List<Map<String, Object>> getVideosWithoutPlaylists(SQLiteDatabase db)
	{
		List<Map<String, Object>> videos = new ArrayList<Map<String, Object>>();

		if (db != null)
		{
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables(VideoEntry.TABLE_NAME + " LEFT JOIN " + PlaylistMemberEntry.TABLE_NAME + " ON " + VideoEntry._ID + " = " + COLUMN_NAME_VIDEO_ID);

			String[] projection = {VideoEntry.TABLE_NAME + ".*"};
			String selection = COLUMN_NAME_PLAYLIST_ID + " IS NULL";
			String[] selectionArgs = null;
			String groupBy = null;
			String having = null;
			String orderBy = COLUMN_NAME_LIST_ORDER;

			Cursor c = qb.query(db, projection, selection, selectionArgs, groupBy, having, orderBy);

			while (c.moveToNext())
				videos.add(VideoEntry.createVideoMap(c));

			c.close();
		}

		return videos;
	}

	/**
	 * Runs the same join as getVideosInPlaylist but also selects orderby and adds it to each video
	 * map under the orderby key.
	 */
	public static void testPlaylist(SQLiteDatabase db, Number playlistId)
	{
		List<Map<String, Object>> videos = new ArrayList<Map<String, Object>>();

		if (db != null)
		{
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables(VideoEntry.TABLE_NAME + " LEFT JOIN " + PlaylistMemberEntry.TABLE_NAME + " ON " + VideoEntry._ID + " = " + COLUMN_NAME_VIDEO_ID);

			String[] projection = {COLUMN_NAME_LIST_ORDER, VideoEntry.TABLE_NAME + ".*"};
			String selection = COLUMN_NAME_PLAYLIST_ID + "=?";
			String[] selectionArgs = {playlistId.toString()};
			String groupBy = null;
			String having = null;
			String orderBy = COLUMN_NAME_LIST_ORDER;

			Cursor c = qb.query(db, projection, selection, selectionArgs, groupBy, having, orderBy);

			while (c.moveToNext())
			{
				Map<String, Object> map = VideoEntry.createVideoMap(c);
				map.put(COLUMN_NAME_LIST_ORDER, c.getLong(c.getColumnIndex(COLUMN_NAME_LIST_ORDER)));

				videos.add(map);
			}

			c.close();
		}
	}
}
