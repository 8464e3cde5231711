/*
 * A Robolectric test that takes a playlist deep link through MainActivity and PlaylistFragment,
 * checking the rows on screen against the database after every action. Rows are maps read by
 * "name", and stored members by "_id". removeChecked deletes rows through the list's multi-choice
 * action mode. Each step builds on the list order left by the step before it.
 */
package com.elvizo.unofficial.gbvb.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.ActionMode;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elvizo.unofficial.gbvb.android.database.*;
import com.mobeta.android.dslv.DragSortListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class PlaylistTest {
    /**
     * The broadcast action checked for after the rename and after the delete, to confirm the
     * navigation drawer was asked to refresh.
     */
    private static final String UPDATE_MENU = "action.com.elvizo.unofficial.gbvb.android.NavigationDrawerFragment.updateMenu";

    // A playlist deep link shows its videos, after a rotation too; rename, drag (beside another playlist), remove selected, and leaving it empty deletes it.
    @Test
    public void playlistShowRenameReorderRemoveDelete() throws Exception {
        TestSupport.start();
        SQLiteDatabase db = GBVBDbHelper.getSharedWritableDatabase();
        // A second playlist shows that reordering and removing in one playlist leave the other
        // untouched.
        long id = (Long) PlaylistEntry.addPlaylist(db, "Mine").get("_id");
        long other = (Long) PlaylistEntry.addPlaylist(db, "Other").get("_id");
        // 104 goes to Other, so Mine holds 101, 102 and 103 in that order.
        for (int v : new int[] {101, 104, 102, 103}) {
            VideoEntry.addVideo(db, new JSONObject("{\"id\":" + v + ",\"name\":\"Video " + v + "\",\"deck\":\"d\",\"video_type\":\"3\"}"));
            PlaylistMemberEntry.addVideoToPlaylist(db, v == 104 ? other : id, v);
        }
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("giantbombvideobuddy://playlist/" + id));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link).setup();
        // The fragment must be in place before recreate(), so the rotation finds a retained
        // fragment to keep.
        TestSupport.waitFor(() -> controller.get().getFragmentManager().findFragmentById(R.id.container) instanceof PlaylistFragment);
        // Rotated: the retained fragment keeps its videos, and the new empty view stays hidden.
        MainActivity activity = controller.recreate().get();
        PlaylistFragment fragment = (PlaylistFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        DragSortListView list = (DragSortListView) fragment.getView().findViewById(R.id.list);
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.empty).getVisibility());
        assertEquals("Mine", activity.getTitle().toString());
        // Video 104's absence shows that only Mine's members are listed.
        assertEquals(List.of("Video 101", "Video 102", "Video 103"), names(list));

        shadowOf(activity).clickMenuItem(R.id.action_rename_playlist);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Renamed");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the rename posts to the main thread before the title and database
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Renamed", activity.getTitle().toString());
        assertEquals("Renamed", PlaylistEntry.getPlaylistName(db, id));
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream().anyMatch(i -> UPDATE_MENU.equals(i.getAction())));

        ((DragSortListView.DropListener) list.getInputAdapter()).drop(0, 2);
        assertEquals(List.of("Video 102", "Video 103", "Video 101"), names(list));
        // The new order is saved, and Other still holds only 104.
        assertEquals(List.of(102, 103, 101), ids(PlaylistMemberEntry.getVideosInPlaylist(db, id)));
        assertEquals(List.of(104), ids(PlaylistMemberEntry.getVideosInPlaylist(db, other)));

        // Removing positions 0 and 2 of [102, 103, 101] leaves [103].
        removeChecked(list, 0, 2);
        assertEquals(List.of("Video 103"), names(list));
        assertEquals(List.of(103), ids(PlaylistMemberEntry.getVideosInPlaylist(db, id)));
        // Emptying the playlist keeps it in the database while it is still on screen.
        removeChecked(list, 0);
        assertNotNull(PlaylistEntry.getPlaylist(db, id));

        // Old broadcasts are cleared so the next check sees only the one that follows the delete.
        shadowOf(activity.getApplication()).clearBroadcastIntents();
        activity.onNavigationDrawerItemSelected("Latest", "giantbombvideobuddy://video_type/");
        // Leaving the empty playlist deletes it in the background, so the test waits for it.
        TestSupport.waitFor(() -> PlaylistEntry.getPlaylist(db, id) == null);
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream().anyMatch(i -> UPDATE_MENU.equals(i.getAction())));
    }

    /**
     * Checking the rows starts the multi-choice action mode, which the list keeps in its private
     * mChoiceActionMode field, read here by reflection; the assertion requires that the delete
     * item was handled.
     */
    private static void removeChecked(ListView list, int... positions) {
        for (int p : positions) list.setItemChecked(p, true);
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        assertTrue(mode.getMenu().performIdentifierAction(R.id.action_delete, 0));
    }

    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) out.add((String) ((Map<?, ?>) list.getItemAtPosition(i)).get("name"));
        return out;
    }

    /**
     * The "_id" values are cast to Integer, so a member stored as another number type fails here.
     */
    private static List<Integer> ids(List<Map<String, Object>> videos) {
        List<Integer> out = new ArrayList<>();
        for (Map<String, Object> v : videos) out.add((Integer) v.get("_id"));
        return out;
    }
}
