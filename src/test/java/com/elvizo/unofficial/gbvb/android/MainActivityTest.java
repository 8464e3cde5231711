/*
 * Drives MainActivity and the application under Robolectric against the site replacement: startup
 * state, the six-hour type refresh, the drawer, search, deep links, watched-row dimming and the
 * news popup. The static helpers are shared by every test: typesStored waits for the four stored
 * video types, rows waits until a list has finished loading and returns its item ids, and drawer
 * reads the drawer's entry labels. Preferences and the database persist within a test, so each
 * test sets any preference it depends on before building the activity.
 */
package com.elvizo.unofficial.gbvb.android;

import static com.elvizo.unofficial.gbvb.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.elvizo.unofficial.gbvb.android.database.GBVBDbHelper;
import com.elvizo.unofficial.gbvb.android.database.PlaylistEntry;
import com.elvizo.unofficial.gbvb.android.database.ProgressEntry;
import com.elvizo.unofficial.gbvb.android.database.VideoTypeEntry;
import com.elvizo.unofficial.gbvb.android.downloader.DownloadManagerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MainActivityTest {
    /**
     * Broadcast action the drawer listens for to rebuild its entries. It is sent below with the
     * package set, since the test has no other handle on the fragment.
     */
    static final String ACTION_UPDATE_MENU = "action.com.elvizo.unofficial.gbvb.android.NavigationDrawerFragment.updateMenu";
    static Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.start();
        app = RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    static SQLiteDatabase typesStored() {
        // The type refresh runs in the background, so this waits until all four types from the
        // site are stored before handing back the database.
        waitFor(() -> VideoTypeEntry.getVideoTypes(GBVBDbHelper.getSharedWritableDatabase()).size() == 4);
        return GBVBDbHelper.getSharedWritableDatabase();
    }

    static Intent link(String path) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("giantbombvideobuddy://" + path));
    }

    static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.list);
    }

    static List<Long> rows(ListView l, int n) {
        // A footer is present while loading, so the wait ends only with the footer gone and
        // exactly n rows. A list that never reaches n fails the wait.
        waitFor(() -> l.getFooterViewsCount() == 0 && l.getCount() == n);
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < n; i++) {
            ids.add(l.getItemIdAtPosition(i));
        }
        return ids;
    }

    static List<Object> drawer(Activity a) {
        ListView d = (ListView) a.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        List<Object> entries = new ArrayList<Object>();
        for (int i = 0; i < d.getCount(); i++) {
            entries.add(d.getItemAtPosition(i));
        }
        return entries;
    }

    /** The start opens the database, stores types and news id, starts the download service, shows the initial screen. */
    @Test
    public void startLoadsAppStateAndInitialScreen() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no preference set, startup opens Latest.
        assertEquals("Latest", a.getTitle().toString());
        List<Map<String, Object>> types = VideoTypeEntry.getVideoTypes(typesStored());
        assertEquals("Quick Looks", types.get(1).get(VideoTypeEntry.COLUMN_NAME_NAME));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> GBVBApplication.ACTION_DATABASE_READY.equals(i.getAction())));
        // The site's current news id is 5, and startup stores it once the news check ends.
        waitFor(() -> prefs().getInt(app.getString(R.string.pref_current_news_id), 0) == 5);
        assertEquals(DownloadManagerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The initial-screen preference holds a deep link, so the next start opens that screen in
        // place of Latest.
        prefs().edit().putString(app.getString(R.string.pref_initial_screen_key), "giantbombvideobuddy://downloaded_videos").commit();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Downloaded Videos", a.getTitle().toString());
    }

    /** Rule: types are refreshed from the site at most every 6 hours. */
    @Test
    public void startRefreshesTypesAtMostEvery6Hours() {
        SQLiteDatabase db = typesStored();
        // The first start records when it refreshed, so this value is non-zero.
        long last = prefs().getLong("last_app_refresh", 0);
        assertTrue(last > 0);
        VideoTypeEntry.removeAllVideoTypes(db);
        // Running onCreate again within six hours still broadcasts database-ready, but it neither
        // refreshes nor touches the timestamp, so the cleared types stay empty.
        app.onCreate();
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream().filter(i -> GBVBApplication.ACTION_DATABASE_READY.equals(i.getAction())).count() == 2);
        assertEquals(last, prefs().getLong("last_app_refresh", 0));
        assertEquals(0, VideoTypeEntry.getVideoTypes(db).size());

        // Moves the last refresh back 7 hours (7 × 3600 × 1000 ms), past the six-hour limit, so
        // the next onCreate fetches the types again.
        prefs().edit().putLong("last_app_refresh", last - 7 * 3600 * 1000L).commit();
        app.onCreate();
        typesStored();
    }

    /** The drawer lists stored types and playlists, hides DLC on the setting, rebuilds on updateMenu, opens a picked screen. */
    @Test
    public void drawerListsEntriesAndOpensPick() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        SQLiteDatabase db = typesStored();
        // DLC is shown last while the hide setting is off.
        waitFor(() -> drawer(a).equals(Arrays.asList("Latest", "Features", "Quick Looks", "Reviews", "Trailers",
                "Downloaded Videos", "News", "Settings", "About", "DLC")));
        PlaylistEntry.addPlaylist(db, "Faves");
        prefs().edit().putBoolean(app.getString(R.string.pref_hide_dlc_key), true).commit();
        app.sendBroadcast(new Intent(ACTION_UPDATE_MENU).setPackage(app.getPackageName()));
        // After the rebuild, the playlist sits after the types and before Downloaded Videos, and
        // DLC is gone.
        waitFor(() -> drawer(a).equals(Arrays.asList("Latest", "Features", "Quick Looks", "Reviews", "Trailers",
                "Faves", "Downloaded Videos", "News", "Settings", "About")));

        ((ListView) a.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView()).performItemClick(null, 3, 0);
        waitFor(() -> "Reviews".equals(a.getTitle().toString()));
        assertEquals(Arrays.asList(112L, 108L, 102L), rows(list(a), 3));
    }

    /** A search intent and a search link both list the matching videos under the quoted query. */
    @Test
    public void searchIntentAndLinkListMatches() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "rocket")).setup();
        assertEquals(Arrays.asList(104L, 101L), rows(list(c.get()), 2));
        // The title is the query in quotes, exactly as typed.
        assertEquals("\"rocket\"", c.get().getTitle().toString());

        ListView before = list(c.get());
        c.newIntent(link("search/Rocket"));
        // A new intent builds a new list view, so waiting for a different instance ensures the
        // rows below come from the link and not from the old search.
        waitFor(() -> list(c.get()) != before);
        // "Rocket" finds the same two videos as "rocket", so the match does not depend on case.
        assertEquals(Arrays.asList(104L, 101L), rows(list(c.get()), 2));
        assertEquals("\"Rocket\"", c.get().getTitle().toString());
    }

    /** Deep links open a video type, a playlist, news, settings and downloaded videos. */
    @Test
    public void deepLinksOpenTheirScreens() {
        // Marks news 5, the site's current id, as already seen, so startup queues no news screen
        // ahead of the screens checked below.
        prefs().edit().putInt(app.getString(R.string.pref_last_news_id), 5).commit();
        SQLiteDatabase db = typesStored();
        Object playlistId = PlaylistEntry.addPlaylist(db, "Faves").get(PlaylistEntry._ID);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, link("video_type/3")).setup();
        // Type id 3 is Quick Looks and lists four videos, newest id first.
        assertEquals(Arrays.asList(110L, 107L, 103L, 101L), rows(list(c.get()), 4));
        assertEquals("Quick Looks", c.get().getTitle().toString());

        c.newIntent(link("playlist/" + playlistId));
        waitFor(() -> "Faves".equals(c.get().getTitle().toString()));
        assertTrue(c.get().getFragmentManager().findFragmentById(R.id.container) instanceof PlaylistFragment);
        for (String screen : new String[] {"news", "settings"}) {
            c.newIntent(link(screen));
            Intent started = shadowOf(c.get()).getNextStartedActivity();
            // News and settings open in a separate dialog activity, whose title names the screen.
            Activity d = Robolectric.buildActivity(DialogWhenLargeActivity.class, started).create().get();
            assertEquals(screen, d.getTitle().toString().toLowerCase());
        }
        c.newIntent(link("downloaded_videos"));
        waitFor(() -> "Downloaded Videos".equals(c.get().getTitle().toString()));
    }

    /** A watched video's row is dimmed in the Latest list unless the setting is off. */
    @Test
    public void watchedRowsDimmedBySetting() {
        SQLiteDatabase db = typesStored();
        // Progress 0 marks 101 as watched.
        ProgressEntry.setProgress(db, 101L, 0);
        ListView l = list(Robolectric.buildActivity(MainActivity.class).setup().get());
        int watched = rows(l, 12).indexOf(101L);
        assertFalse(l.getAdapter().getView(watched, null, l).findViewById(R.id.title).isEnabled());
        // The row just before it stays enabled, which assumes 101 is not the first of the 12 rows.
        assertTrue(l.getAdapter().getView(watched - 1, null, l).findViewById(R.id.title).isEnabled());
        prefs().edit().putBoolean(app.getString(R.string.pref_dim_watched_key), false).commit();
        // The setting is read when a row is drawn, so the same adapter undims the row once the
        // setting is off.
        assertTrue(l.getAdapter().getView(watched, null, l).findViewById(R.id.title).isEnabled());
    }

    /** Newer news pops up the news screen; once it was shown it pops up no more. */
    @Test
    public void newsPopsUpUntilSeen() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The news popup starts asynchronously after the news check, so the test waits until
        // something is queued before reading it.
        waitFor(() -> shadowOf(c.get()).peekNextStartedActivity() != null);
        Intent news = shadowOf(c.get()).getNextStartedActivity();
        // Drains any other starts so the null check at the end sees only starts made after the
        // resume.
        while (shadowOf(c.get()).getNextStartedActivity() != null) { }
        Activity d = Robolectric.buildActivity(DialogWhenLargeActivity.class, news).create().get();
        assertEquals("News", d.getTitle().toString());
        // Showing the news screen records its id as the last seen news.
        assertEquals(5, prefs().getInt(app.getString(R.string.pref_last_news_id), 0));

        c.pause().resume();
        // Rerunning the news check after pause and resume finds id 5 already seen, so no activity
        // is started.
        app.sendBroadcast(new Intent(GBVBApplication.ACTION_NEWS_CHECK_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }
}
