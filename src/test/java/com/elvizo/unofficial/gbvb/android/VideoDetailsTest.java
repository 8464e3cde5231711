/*
 * Robolectric tests of the video details screen, plus helpers shared with PlayTest. Each test
 * starts from TestSupport.start, then main() opens a list by deep link and details() clicks the
 * row with a given id. download() makes an empty file where the app looks for a local copy. The
 * remaining tests check JSONObjectUtils, the real-name joining in VideoDetailsUtils and
 * VideoQuality.fromInt directly.
 */
package com.elvizo.unofficial.gbvb.android;

import static com.elvizo.unofficial.gbvb.android.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.*;

import com.elvizo.unofficial.gbvb.android.database.*;
import com.elvizo.unofficial.gbvb.android.helpers.VideoDetailsUtils;
import com.elvizo.unofficial.gbvb.android.utils.JSONObjectUtils;
import com.elvizo.unofficial.gbvb.android.utils.VideoQuality;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class VideoDetailsTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.start();
    }

    static MainActivity main(String url) {
        return mainController(url).get();
    }

    static ActivityController<MainActivity> mainController(String url) {
        Application app = RuntimeEnvironment.getApplication();
        // The last news id is stored before setup(), so MainActivity reads it while it is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(app.getString(R.string.pref_last_news_id), 99).commit();
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
    }

    /**
     * Waits until the list has rows besides its footers, clicks every row whose JSON id matches,
     * then waits for the details fragment and returns its view; with no match the wait fails after
     * 10 s.
     */
    static View details(MainActivity a, long id) {
        ListView list = (ListView) a.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getFooterViewsCount());
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            if (((JSONObject) list.getItemAtPosition(i)).optLong("id") == id) {
                shadowOf(list).performItemClick(i);
            }
        }
        waitFor(() -> a.getFragmentManager().findFragmentById(R.id.container) instanceof VideoDetailsFragment);
        return a.getFragmentManager().findFragmentById(R.id.container).getView();
    }

    static SQLiteDatabase db() {
        return GBVBDbHelper.getSharedWritableDatabase();
    }

    /**
     * Makes an empty file at videos/<id>/<quality value>/<id>_<quality name in lower case>.mp4
     * under the external files dir; only its existence matters, for example 101 and HIGH end in
     * 101_high.mp4.
     */
    static File download(long id, VideoQuality q) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                "videos/" + id + "/" + q.getValue() + "/" + id + "_" + q.name().toLowerCase() + ".mp4");
        f.getParentFile().mkdirs();
        f.createNewFile();
        return f;
    }

    /**
     * Reads visibility from the menu the shadow last built; a missing item throws.
     */
    static boolean shown(MainActivity a, int id) {
        return shadowOf(a).getOptionsMenu().findItem(id).isVisible();
    }

    /** A list row's details, and the menu's site, share, watched toggle and new-playlist actions. */
    @Test
    public void detailsShowTheVideoAndTheMenuActs() throws Exception {
        MainActivity a = main("giantbombvideobuddy://video_type/8");
        // A progress of 95000 ms shows as 0:01:35 on the runtime line, before the total length.
        ProgressEntry.setProgress(db(), 109L, 95000);
        // The high-quality copy on disk marks that spinner entry as "(downloaded)".
        download(109, VideoQuality.HIGH);
        View v = details(a, 109);
        String seen = "";
        // The texts are joined with "|" so a single assertion checks all fields and the spinner
        // entries.
        for (int id : new int[] {R.id.title, R.id.byline, R.id.description, R.id.runtime}) {
            seen += ((TextView) v.findViewById(id)).getText() + "|";
        }
        Spinner s = v.findViewById(R.id.qualitySpinner);
        for (int i = 0; i < s.getCount(); i++) {
            seen += s.getItemAtPosition(i) + "|";
        }
        assertEquals("Feature: Studio Tour|By Vinny Caravella and Drew Scanlon on February 7, 2014|A walk around the office.|"
                + "Runtime: 0:01:35 / 0:15:00|Mobile|Low|High (downloaded)|HD|", seen);

        String url = TestSupport.site().baseUrl() + "/videos/2300-109/";
        shadowOf(a).clickMenuItem(R.id.action_view_on_elvizo);
        Intent site = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + url, site.getAction() + site.getDataString());
        shadowOf(a).clickMenuItem(R.id.action_share);
        // Share starts a chooser, so the real send intent is read from its EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + url, share.getAction() + share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(a).clickMenuItem(R.id.action_mark_watched);
        waitFor(() -> shown(a, R.id.action_mark_unwatched) && !shown(a, R.id.action_mark_watched));
        assertTrue(ProgressEntry.getVideoIsWatched(db(), 109L));
        shadowOf(a).clickMenuItem(R.id.action_mark_unwatched);
        waitFor(() -> shown(a, R.id.action_mark_watched) && !shown(a, R.id.action_mark_unwatched));
        // Marking unwatched stores a progress of -1.
        assertEquals(-1, ProgressEntry.getProgress(db(), 109L));
        // Watched elsewhere, as a cast saves it: the same menu prepared again offers the other action.
        ProgressEntry.setProgress(db(), 109L, 0);
        // Preparing the same menu again re-reads the stored progress, so the 0 saved above shows
        // mark-unwatched.
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, shadowOf(a).getOptionsMenu());
        assertTrue(shown(a, R.id.action_mark_unwatched) && !shown(a, R.id.action_mark_watched));

        // This add-to-playlist click opens a dialog with a name field; confirming creates the
        // playlist with the video in it.
        shadowOf(a).clickMenuItem(R.id.action_add_to_playlist);
        AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(create).getView()).setText("Faves");
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> PlaylistEntry.getPlaylists(db()).size() == 1);
        Map<String, Object> playlist = PlaylistEntry.getPlaylists(db()).get(0);
        assertEquals("Faves", playlist.get("name"));
        // Comparing as a string makes the check hold whatever number type "_id" comes back as.
        assertEquals("109", "" + PlaylistMemberEntry.getVideosInPlaylist(db(), (Number) playlist.get("_id")).get(0).get("_id"));
    }

    /** JSONObjectUtils: null for a null object, an absent key and JSON null; getString throws when absent. */
    @Test
    public void jsonNullRules() throws Exception {
        // "n" holds JSON null, which optString must give as null, the same as a missing key.
        JSONObject o = new JSONObject("{\"a\":\"x\",\"n\":null}");
        assertEquals("x", JSONObjectUtils.optString(o, "a"));
        assertNull(JSONObjectUtils.optString(null, "a"));
        assertNull(JSONObjectUtils.optString(o, "b"));
        assertNull(JSONObjectUtils.optString(o, "n"));
        assertThrows(JSONException.class, () -> JSONObjectUtils.getString(o, "b"));
    }

    /** getRealName maps known names, keeps unknown ones, joins with commas and "and"; null gives "". */
    @Test
    public void realNames() {
        assertEquals("Jeff Gerstmann", VideoDetailsUtils.getRealName("jeff"));
        // Extra spaces around names are dropped, and the last two are joined with "and".
        assertEquals("Ryan Davis, guest and Brad Shoemaker", VideoDetailsUtils.getRealName("ryan, guest ,brad"));
        assertEquals("", VideoDetailsUtils.getRealName(null));
    }

    /** VideoQuality.fromInt maps stored values back and unknown ones to INVALID. */
    @Test
    public void qualityFromInt() {
        assertEquals(VideoQuality.HD, VideoQuality.fromInt(3));
        // A stored value with no matching quality gives INVALID rather than throwing.
        assertEquals(VideoQuality.INVALID, VideoQuality.fromInt(42));
    }
}
