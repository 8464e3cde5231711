/*
 * Opens the app's SQLite database through one process-wide helper and keeps a single writable
 * connection that callers fetch after initializeSharedInstance has run once. Creating, upgrading
 * and downgrading the schema is left to the static entry classes. Each of those steps handles
 * tables in an order that puts a referenced table before any table that points at it, and reverses
 * that order when dropping.
 */
package com.elvizo.unofficial.gbvb.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GBVBDbHelper extends SQLiteOpenHelper
{
	public static final int DATABASE_VERSION = 2;
	public static final String DATABASE_NAME = "GBVB.db";

	private static GBVBDbHelper mInstance = null;
	private static SQLiteDatabase mDatabase = null;

	/**
	 * Builds the helper from the application context rather than the caller's context. Later calls
	 * find both fields set and reuse them.
	 */
	public static synchronized void initializeSharedInstance(Context context)
	{
		if (mInstance == null)
			mInstance = new GBVBDbHelper(context.getApplicationContext());

		if (mDatabase == null)
			mDatabase = mInstance.getWritableDatabase();
	}

	/**
	 * Returns null until initializeSharedInstance has been called.
	 */
	public static synchronized SQLiteDatabase getSharedWritableDatabase()
	{
		return mDatabase;
	}

	public GBVBDbHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// this is our chance to do stuff we only want to do if the database opens
	@Override
	public void onOpen(SQLiteDatabase db)
	{
		super.onOpen(db);

		// turn on cascading deletes
		if (!db.isReadOnly())
			db.execSQL("PRAGMA foreign_keys=ON;");
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		ProgressEntry.createTable(db);
		VideoTypeEntry.createTable(db);
		VideoEntry.createTable(db);
		PlaylistEntry.createTable(db);
		PlaylistMemberEntry.createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// A version-1 database keeps its progress table and only alters it, then gains the four
		// tables that version 2 added.
		if (oldVersion <= 1)
		{
			/*
			 * 1 --> 2: Playlists
			 */
			ProgressEntry.upgradeTable1to2(db);
			VideoTypeEntry.createTable(db);
			VideoEntry.createTable(db);
			PlaylistEntry.createTable(db);
			PlaylistMemberEntry.createTable(db);
		}
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Member rows are dropped first because they reference playlist and video rows; the schema
		// is then rebuilt empty at the current version.
		PlaylistMemberEntry.deleteTable(db);
		PlaylistEntry.deleteTable(db);
		VideoEntry.deleteTable(db);
		VideoTypeEntry.deleteTable(db);
		ProgressEntry.deleteTable(db);

		onCreate(db);
	}
}
