/*
 * Checks the database layer directly against the shared writable database: progress upserts and
 * watched state, playlist member ordering kept by triggers, cascade on playlist delete, and the
 * helper's upgrade and downgrade paths. Every test gets a fresh database from setUp and closes it
 * in tearDown. playlistOf builds fixtures in a fixed order: the playlist row first, then each
 * video row before its membership. The upgrade and downgrade tests close the shared handle,
 * rewrite the file or its version, and then reopen it through a new helper so that onUpgrade or
 * onDowngrade runs.
 */
package com.elvizo.unofficial.gbvb.android;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.elvizo.unofficial.gbvb.android.database.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DatabaseTest {
    private Application app;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        // The site replacement has to be running before anything touches the application, as in
        // every test class here.
        TestSupport.start();
        app = RuntimeEnvironment.getApplication();
        // Stored in a field so the upgrade and downgrade tests can swap it for a handle from a new
        // helper, which tearDown then closes.
        db = GBVBDbHelper.getSharedWritableDatabase();
    }

    @After
    public void tearDown() {
        db.close();
    }

    private long count(String table) {
        return DatabaseUtils.queryNumEntries(db, table);
    }

    private List<Number> members(long playlist) {
        List<Number> ids = new ArrayList<>();
        // Ids are collected in the order getVideosInPlaylist returns them, which is the playlist's
        // position order that the trigger test compares against.
        for (Map<String, Object> v : PlaylistMemberEntry.getVideosInPlaylist(db, playlist)) ids.add((Number) v.get("_id"));
        return ids;
    }

    private long playlistOf(long... videos) {
        // Each video row is added before its membership, because addVideoToPlaylist is asserted to
        // succeed only for videos that already exist in the videos table.
        long id = (Long) PlaylistEntry.addPlaylist(db, "P").get("_id");
        for (long v : videos) {
            VideoEntry.addVideo(db, v, "V" + v, null, "{}");
            assertTrue(PlaylistMemberEntry.addVideoToPlaylist(db, id, v));
        }
        return id;
    }

    // Progress: setting twice keeps one row with the last value, 0 means watched, clear removes it.
    @Test
    public void progressUpsertClearAndWatched() {
        assertTrue(ProgressEntry.setProgress(db, 7L, 5000));
        // The second call on the same video must replace the first row rather than add one, which
        // the count below proves.
        assertTrue(ProgressEntry.setProgress(db, 7L, 0));
        assertEquals(1, count(ProgressEntry.TABLE_NAME));
        assertEquals(0, ProgressEntry.getProgress(db, 7L));
        assertTrue(ProgressEntry.getVideoIsWatched(db, 7L));
        ProgressEntry.setProgress(db, 8L, 1200);
        assertFalse(ProgressEntry.getVideoIsWatched(db, 8L));
        // A video with no progress row counts as unwatched, just like one with non-zero progress.
        assertFalse(ProgressEntry.getVideoIsWatched(db, 9L));
        assertTrue(ProgressEntry.clearProgress(db, 7L));
        // After clearing, the lookup returns -1, which is distinct from 0 (watched), so cleared
        // and watched stay apart.
        assertEquals(-1, ProgressEntry.getProgress(db, 7L));
        assertFalse(ProgressEntry.getVideoIsWatched(db, 7L));
    }

    // Member triggers: a move shifts the others, a delete closes the gap, deleting the playlist cascades.
    @Test
    public void playlistMemberTriggersAndCascade() {
        long p = playlistOf(1, 2, 3, 4);
        // Positions are zero-based. Moving video 1 from index 0 to index 2 shifts 2 and 3 up by
        // one: 1,2,3,4 becomes 2,3,1,4.
        assertTrue(PlaylistMemberEntry.moveVideoInPlaylist(db, p, 1, 2));
        assertEquals(List.of(2L, 3L, 1L, 4L), longs(members(p)));
        assertTrue(PlaylistMemberEntry.removeVideoFromPlaylist(db, p, 3));
        // The removal of 3 has already closed its gap (2,1,4). Moving 4 to index 0 then pushes the
        // others down, giving 4,2,1.
        assertTrue(PlaylistMemberEntry.moveVideoInPlaylist(db, p, 4, 0));
        assertEquals(List.of(4L, 2L, 1L), longs(members(p)));
        assertTrue(PlaylistEntry.removePlaylist(db, p));
        assertTrue(members(p).isEmpty());
        // No member rows remain after removing the playlist, not just none for p, so the cascade
        // left nothing behind.
        assertEquals(0, count(PlaylistMemberEntry.TABLE_NAME));
    }

    private static List<Long> longs(List<Number> numbers) {
        List<Long> out = new ArrayList<>();
        for (Number n : numbers) out.add(n.longValue());
        return out;
    }

    // Version 1 (progress table of videoId/progress) upgrades: rows kept, the playlist tables added.
    @Test
    public void upgradeFromVersion1() {
        // The shared handle must be closed before the file is deleted and rebuilt with the old
        // schema.
        db.close();
        app.deleteDatabase(GBVBDbHelper.DATABASE_NAME);
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(GBVBDbHelper.DATABASE_NAME), null);
        v1.execSQL("CREATE TABLE progress (_id INTEGER PRIMARY KEY, videoId INTEGER NOT NULL, progress INTEGER NOT NULL)");
        v1.execSQL("INSERT INTO progress (videoId, progress) VALUES (101, 4000), (102, 0)");
        v1.setVersion(1);
        v1.close();
        // Opening through a new helper sees version 1 on disk and runs the upgrade to version 2.
        // Row 102, with progress 0, must still read as watched afterward.
        db = new GBVBDbHelper(app).getWritableDatabase();
        assertEquals(2, db.getVersion());
        assertEquals(4000, ProgressEntry.getProgress(db, 101L));
        assertTrue(ProgressEntry.getVideoIsWatched(db, 102L));
        Map<String, Object> p = PlaylistEntry.addPlaylist(db, "New");
        VideoEntry.addVideo(db, 101L, "V", null, "{}");
        assertTrue(PlaylistMemberEntry.addVideoToPlaylist(db, (Long) p.get("_id"), 101));
        // The upgrade does not fill video types; they come only from the site refresh.
        assertEquals(0, count(VideoTypeEntry.TABLE_NAME));
    }

    // A newer database on disk is dropped and recreated empty by the helper, without throwing.
    @Test
    public void downgradeRecreatesTables() {
        ProgressEntry.setProgress(db, 5L, 100);
        playlistOf(1);
        // A version above the helper's 2 makes the next open take the downgrade path, which must
        // drop every table, including the rows added just above.
        db.setVersion(3);
        db.close();
        db = new GBVBDbHelper(app).getWritableDatabase();
        assertEquals(2, db.getVersion());
        for (String t : new String[] {ProgressEntry.TABLE_NAME, VideoTypeEntry.TABLE_NAME, VideoEntry.TABLE_NAME,
                PlaylistEntry.TABLE_NAME, PlaylistMemberEntry.TABLE_NAME}) {
            assertEquals(t, 0, count(t));
        }
        playlistOf(1, 2);
        assertEquals(2, count(PlaylistMemberEntry.TABLE_NAME));
    }
}
