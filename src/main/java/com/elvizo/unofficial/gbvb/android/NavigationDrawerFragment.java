/*
 * Keeps a drawer list built from fixed entries, the stored video types (or the defaults when none
 * are stored) and the playlists, with a parallel list of urls at the same positions. The activity
 * attaches as the callback, calls setUp once its layout exists, and receives the row text and url
 * on a click. Two marker urls open dialogs here instead. The menu is rebuilt on every resume and
 * on each menu-update or database-ready broadcast, which only arrive while resumed because the
 * receiver is registered between onResume and onPause.
 */
package com.elvizo.unofficial.gbvb.android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elvizo.unofficial.gbvb.android.database.GBVBDbHelper;
import com.elvizo.unofficial.gbvb.android.database.PlaylistEntry;
import com.elvizo.unofficial.gbvb.android.database.VideoTypeEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The navigation drawer: a plain list of screens, video types and playlists. A pick is handed to
 * the activity as its text and giantbombvideobuddy:// url, except About and DLC, opened here.
 */
public class NavigationDrawerFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Implemented by the host activity. onAttach casts to it, so an activity without it fails with
     * ClassCastException when attaching.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(String text, String url);
    }

    /**
     * A custom action that other code can broadcast to make a resumed drawer rebuild its rows.
     */
    private static final String ACTION_UPDATE_MENU = "action.com.elvizo.unofficial.gbvb.android.NavigationDrawerFragment.updateMenu";
    // Markers for the two entries handled here; they never reach the activity.
    private static final String URL_ABOUT = "about";
    private static final String URL_DLC = "dlc";

    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    /**
     * mAdapter holds the shown texts and mUrls holds the url for the same position. Both are
     * filled only in pairs, so onItemClick can index either list with one position.
     */
    private ArrayAdapter<String> mAdapter;
    private List<String> mUrls = new ArrayList<String>();

    private BroadcastReceiver mUpdateMenuReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateMenu();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that clicks arriving after detach are not delivered; onItemClick checks for
        // null.
        mCallbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onOptionsItemSelected, where the toggle gets the Home presses.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // Created empty. Rows arrive in onResume through updateMenu, which needs mAdapter to exist
        // already.
        mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt here as well to catch changes made while paused, such as the hide-DLC setting.
        updateMenu();
        IntentFilter filter = new IntentFilter(ACTION_UPDATE_MENU);
        filter.addAction(GBVBApplication.ACTION_DATABASE_READY);
        // Registered only while resumed, and paired with the unregister in onPause.
        getActivity().registerReceiver(mUpdateMenuReceiver, filter);
    }

    @Override
    public void onPause() {
        // Must match the registerReceiver in onResume, because unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(mUpdateMenuReceiver);
        super.onPause();
    }

    /**
     * Called once by the activity after its layout is set. fragmentId is this fragment's view in
     * drawerLayout.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Kept as the view to open and close; isDrawerOpen and onItemClick pass it to the
        // DrawerLayout.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.drawable.ic_drawer,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle follows drawer slides to animate the indicator.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Posted so the indicator is synced after the activity has restored the drawer's state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
    }

    public boolean isDrawerOpen() {
        // False before setUp has run, since mDrawerLayout is still null then.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Off, Home shows the up arrow and the activity handles it as Back.
     */
    public void setDrawerIndicatorEnabled(boolean enabled) {
        // Needs setUp to have run first, because mDrawerToggle is null before that.
        mDrawerToggle.setDrawerIndicatorEnabled(enabled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle opens or closes the drawer on Home while its indicator is on.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Closed on every pick, including the About and DLC entries.
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        String url = mUrls.get(position);
        if (URL_ABOUT.equals(url)) {
            DialogWhenLargeActivity.showAbout(getActivity());
        } else if (URL_DLC.equals(url)) {
            DialogWhenLargeActivity.showDLC(getActivity());
        } else if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(mAdapter.getItem(position), url);
        }
    }

    private void updateMenu() {
        // Both lists are cleared together so positions stay aligned. Without this, rows would be
        // duplicated on every resume.
        mAdapter.clear();
        mUrls.clear();

        // The first row uses the video_type path with no id after the slash.
        addItem(getString(R.string.drawer_latest), "giantbombvideobuddy://video_type/");

        // Both lookups give an empty list while the database is not open yet.
        SQLiteDatabase db = GBVBDbHelper.getSharedWritableDatabase();
        List<Map<String, Object>> videoTypes = VideoTypeEntry.getVideoTypes(db);
        // Falls back to the built-in types when none are stored, for example before the first
        // update has filled the table.
        if (videoTypes.size() == 0) {
            videoTypes = VideoTypeEntry.getDefaultVideoTypes();
        }
        for (Map<String, Object> videoType : videoTypes) {
            // Each type's url ends in its _ID, so _ID 5 gives a url ending in video_type/5. The
            // name column gives the row text.
            addItem((String) videoType.get(VideoTypeEntry.COLUMN_NAME_NAME),
                    "giantbombvideobuddy://video_type/" + videoType.get(VideoTypeEntry._ID));
        }
        // Playlists have no fallback: with none stored, no playlist rows appear.
        for (Map<String, Object> playlist : PlaylistEntry.getPlaylists(db)) {
            addItem((String) playlist.get(PlaylistEntry.COLUMN_NAME_NAME),
                    "giantbombvideobuddy://playlist/" + playlist.get(PlaylistEntry._ID));
        }

        addItem(getString(R.string.title_downloaded_videos), "giantbombvideobuddy://downloaded_videos");
        addItem(getString(R.string.title_news), "giantbombvideobuddy://news");
        addItem(getString(R.string.title_settings), "giantbombvideobuddy://settings");
        addItem(getString(R.string.title_about), URL_ABOUT);
        // The DLC row shows unless the hide-DLC preference is true. That preference defaults to
        // false.
        if (!PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(getString(R.string.pref_hide_dlc_key), false)) {
            addItem(getString(R.string.title_dlc), URL_DLC);
        }
    }

    private void addItem(String text, String url) {
        // This is the only place rows are added, so each text and its url always stay paired.
        mAdapter.add(text);
        mUrls.add(url);
    }
}
