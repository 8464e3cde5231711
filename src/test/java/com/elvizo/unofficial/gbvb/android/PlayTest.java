/*
 * Robolectric tests that drive playback through the real screens: the in-app player, an outside
 * player, casting, the About and News web pages and the DLC store. setUp runs TestSupport.start
 * first, so the previous test's singletons are cleared before the application is used. The static
 * helpers from VideoDetailsTest open a video list by deep link and click a row to reach its
 * details. Started activities are read back with next() in launch order, and each read consumes
 * one intent, so the order of clicks and reads must match.
 */
package com.elvizo.unofficial.gbvb.android;

import static com.elvizo.unofficial.gbvb.android.TestSupport.waitFor;
import static com.elvizo.unofficial.gbvb.android.VideoDetailsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.*;
import android.widget.*;

import com.android.vending.billing.util.*;
import com.elvizo.unofficial.gbvb.android.database.ProgressEntry;
import com.elvizo.unofficial.gbvb.android.utils.*;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;

import java.io.File;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class PlayTest {
    /**
     * Fetched only after start(), so that with lazy loading the application is built after the old
     * singletons were cleared.
     */
    private Application app;
    /**
     * The stream URL the site serves for video 101 in high quality, built from the base URL that
     * start() returns; player, outside-player and cast sources are all compared against it.
     */
    private String files;

    @Before
    public void setUp() throws Exception {
        files = TestSupport.start() + "/files/101_high.mp4";
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Takes the oldest started-activity intent not yet read from the application's shadow, or null
     * when none is left.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Opens the video list for type 3, then the details of the given id, and returns the play
     * button for the caller to click or long-click.
     */
    private View play(long id) {
        return details(main("giantbombvideobuddy://video_type/3"), id).findViewById(R.id.playButton);
    }

    /**
     * Presses a button on the newest alert dialog and runs the main looper until the dialog
     * closes, so the next assertion sees the button's effects; waitFor fails the test after 10 s.
     */
    private void click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        waitFor(() -> !dialog.isShowing());
    }

    /**
     * setup() takes the activity through create, start and resume, so its fragment and views exist
     * before the caller looks them up.
     */
    private static Activity open(Intent intent) {
        return Robolectric.buildActivity(DialogWhenLargeActivity.class, intent).setup().get();
    }

    /**
     * Clicks every drawer row whose item equals the entry, then opens the first activity those
     * clicks started.
     */
    private Activity drawer(String entry) {
        ListView drawer = main("giantbombvideobuddy://video_type/").findViewById(R.id.navigation_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (entry.equals(drawer.getItemAtPosition(i))) {
                shadowOf(drawer).performItemClick(i);
            }
        }
        return open(next());
    }

    /** The player gets the stream, starts 3 s before the progress, saves it on pause (0 near the end), shows errors. */
    @Test
    public void playsInTheApp() {
        // A stored progress of 10000 ms; the player is expected to start 3 s earlier, at 7000.
        ProgressEntry.setProgress(db(), 101L, 10000);
        ActivityController<MainActivity> m = mainController("giantbombvideobuddy://video_type/3");
        details(m.get(), 101).findViewById(R.id.playButton).performClick();
        // Pausing the list's activity matches leaving it for the player; m.resume() later makes it
        // refresh its watched menu.
        m.pause();
        Intent intent = next();
        // Name and id are joined into one string so that a single assertion checks both extras.
        assertEquals("Quick Look: Rocket Garden101", intent.getStringExtra("videoName") + intent.getLongExtra("videoId", 0));
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        VideoView v = c.get().findViewById(R.id.videoView);
        assertEquals(files, shadowOf(v).getVideoURIString());
        // 10000 − 3000 = 7000.
        assertEquals(7000, v.getCurrentPosition());
        // The shadow video view never prepares by itself, so the prepared callback is fired by
        // hand before the duration and seeks are set.
        shadowOf(v).getOnPreparedListener().onPrepared(null);
        shadowOf(v).setDuration(600000);
        v.seekTo(20000);
        // Pausing saves the current position, 20000.
        c.pause();
        assertEquals(20000, ProgressEntry.getProgress(db(), 101L));
        c.resume();
        // 596000 is 4 s before the 600000 duration, the near-end case, so the next pause saves 0
        // instead of the position.
        v.seekTo(596000);
        c.pause();
        assertEquals(0, ProgressEntry.getProgress(db(), 101L));
        // A saved progress of 0 counts as watched, so the resumed list offers only mark-unwatched.
        m.resume();
        waitFor(() -> shown(m.get(), R.id.action_mark_unwatched) && !shown(m.get(), R.id.action_mark_watched));
        shadowOf(m.get()).clickMenuItem(R.id.action_mark_unwatched);
        waitFor(() -> shown(m.get(), R.id.action_mark_watched) && !shown(m.get(), R.id.action_mark_unwatched));
        c.resume();
        // An error callback shows the playback-failed dialog, and its neutral button finishes the
        // player.
        shadowOf(v).getOnErrorListener().onError(null, 1, 0);
        assertEquals(app.getString(R.string.playback_failed_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        click(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(c.get().isFinishing());
    }

    /** A downloaded copy plays from its path; when it ends, Yes deletes it. */
    @Test
    public void downloadedCopyIsDeletedAfterItEnds() throws Exception {
        // With a high-quality copy on disk, play uses that file's path instead of the stream.
        File f = download(101, VideoQuality.HIGH);
        play(101).performClick();
        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class, next()).setup().get();
        ShadowVideoView v = shadowOf((VideoView) p.findViewById(R.id.videoView));
        assertEquals(f.getAbsolutePath(), v.getVideoURIString());
        // Completion asks whether to delete the copy; Yes removes the whole videos/101 directory,
        // not only the file.
        v.getOnCompletionListener().onCompletion(null);
        click(AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(app.getExternalFilesDir(null), "videos/101").exists());
        assertTrue(p.isFinishing());
    }

    /** Long press, or play-internal off, opens another player; YouTube opens its page. */
    @Test
    public void playsOutsideTheApp() {
        View play = play(101);
        play.performLongClick();
        Intent intent = next();
        assertEquals(Intent.ACTION_VIEW + files + "video/*", intent.getAction() + intent.getDataString() + intent.getType());
        // commit() writes synchronously, so the next click already reads play-internal as off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_play_internal_key), false).commit();
        play.performClick();
        // With play-internal off, a normal click builds the same intent as the long press; the two
        // are compared through toUri.
        assertEquals(intent.toUri(0), next().toUri(0));

        // Video 104 in the type 7 list is the YouTube case; its play button opens the watch page.
        View v = details(main("giantbombvideobuddy://video_type/7"), 104);
        Spinner s = v.findViewById(R.id.qualitySpinner);
        s.setSelection(3);
        // The test waits until the spinner choice is saved as 4 before clicking play.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).getInt(app.getString(R.string.pref_last_quality_key), 0) == 4);
        v.findViewById(R.id.playButton).performClick();
        assertEquals("http://www.youtube.com/watch?v=Yt0104abcde", next().getDataString());
    }

    /** Casts 3 s before the progress and saves the cast position; a local copy asks first, Why explains. */
    @Test
    public void castsWhenConnected() throws Exception {
        // A connected cast manager makes play send the video to the cast device instead of opening
        // the player.
        VideoCastManager cast = GBVBApplication.getVideoCastManager(app);
        cast.setTestConnected(true);
        // 65000 − 3000 = 62000 is the expected cast start position.
        ProgressEntry.setProgress(db(), 101L, 65000);
        View play = play(101);
        play.performClick();
        assertEquals(files, cast.getRemoteMediaInformation().getContentId());
        assertEquals(62000, cast.getCurrentMediaPosition());
        // Moving the remote position saves it as progress before the next line reads it.
        cast.setTestPosition(40000);
        assertEquals(40000, ProgressEntry.getProgress(db(), 101L));
        // With a local copy now present, play asks first; the neutral (Why) button opens the
        // cast.html explanation page.
        download(101, VideoQuality.HIGH);
        play.performClick();
        click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("file:///android_asset/www/cast.html", shadowOf((WebView) open(next()).findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /** About loads its page; the client sends http, app and mailto links out but keeps the first URL. */
    @Test
    public void aboutPageSendsLinksOut() {
        WebView web = drawer("About").findViewById(R.id.webView);
        assertEquals("file:///android_asset/www/about.html", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The http link and the app-scheme link are each taken by the client, which returns true
        // and starts ACTION_VIEW on that URL.
        for (String url : new String[] {"http://example.com/a", "giantbombvideobuddy://news"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, url));
            Intent out = next();
            assertEquals(Intent.ACTION_VIEW + url, out.getAction() + out.getDataString());
        }
        // A mailto link becomes ACTION_SEND, with only the address, and not the subject query, in
        // EXTRA_EMAIL.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:dev@example.com?subject=Hi"));
        Intent mail = next();
        assertEquals(Intent.ACTION_SEND + "dev@example.com", mail.getAction() + mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The News page's own loaded URL is not taken over, and the null check shows that nothing
        // else was started.
        WebView news = drawer("News").findViewById(R.id.webView);
        assertFalse(shadowOf(news).getWebViewClient().shouldOverrideUrlLoading(news, shadowOf(news).getLastLoadedUrl()));
        assertNull(next());
    }

    /** No store by default; with one the products list in order, only a succeeding purchase is kept. */
    @Test
    public void dlcStore() {
        // With no test store set, resetSingletons leaves the store missing, so the unavailable
        // view shows.
        Activity a = drawer("DLC");
        assertEquals(View.VISIBLE, a.findViewById(R.id.dlc_store_unavailable).getVisibility());
        // Each SKU gets a fake title and price, keyed by SKU.
        Map<String, String[]> store = new HashMap<>();
        for (String sku : DLCHelper.getAllDLC()) {
            store.put(sku, new String[] {sku + " title", "$1"});
        }
        IabHelper.setTestStore(store);
        // The DLC intent is opened again so the new activity queries the store that was just set.
        ListView list = open(a.getIntent()).findViewById(R.id.list);
        // The three products are listed in getAllDLC order.
        assertEquals(3, list.getCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(DLCHelper.getAllDLC().get(i) + " title", ((SkuDetails) list.getItemAtPosition(i)).getTitle());
        }
        // Purchases fail by default after a reset, so the first click buys nothing.
        shadowOf(list).performItemClick(0);
        assertFalse(DLCHelper.isAnythingPurchased(app));
        IabHelper.setTestPurchaseSucceeds(true);
        shadowOf(list).performItemClick(1);
        assertTrue(DLCHelper.isPurchased(app, DLCHelper.getAllDLC().get(1)));
        // The bought product's row is disabled.
        assertFalse(list.getAdapter().isEnabled(1));
    }
}
