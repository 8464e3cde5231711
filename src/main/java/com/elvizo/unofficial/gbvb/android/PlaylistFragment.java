/*
 * Shows the videos of one stored playlist and lets the user open, drag-reorder, multi-select
 * delete and rename them. The playlist id comes from the fragment arguments. fetchVideos loads
 * rows from SQLite into mVideoList, and the adapter reads that list live. Reorders and deletions
 * write to the database first and change the in-memory list only when the write reports success.
 * The fragment is retained across configuration changes, so the list, adapter and name outlive
 * each view rebuild. A receiver registered in onCreate redraws rows when watched state changes,
 * and onDestroy unregisters it and deletes the playlist if it ended up empty.
 */
package com.elvizo.unofficial.gbvb.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvizo.unofficial.gbvb.android.database.GBVBDbHelper;
import com.elvizo.unofficial.gbvb.android.database.PlaylistEntry;
import com.elvizo.unofficial.gbvb.android.database.PlaylistMemberEntry;
import com.elvizo.unofficial.gbvb.android.database.ProgressEntry;
import com.elvizo.unofficial.gbvb.android.subclasses.SetTitleOnResumeFragment;
import com.elvizo.unofficial.gbvb.android.utils.GBVBUtilities;
import com.elvizo.unofficial.gbvb.android.utils.ViewIdGenerator;
import com.mobeta.android.dslv.DragSortListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PlaylistFragment extends SetTitleOnResumeFragment implements AdapterView.OnItemClickListener {

    /**
     * Key used by newInstance to store the id and by onCreate to read it back.
     */
    private static final String ARG_PLAYLIST_ID = "playlistId";
    /**
     * Passed as the playlist key to every database call in this fragment.
     */
    private Long mPlaylistId;

    /**
     * Set in onAttach and cleared in onDetach, so item clicks reach the host only while attached.
     */
    private GBVBUtilities.UIActionListener mListener;
    /**
     * Each row is a map whose keys "_id", "name", "thumbnail" and "json" are read by the adapter
     * and the click handler. fetchVideos replaces it wholesale, while drop and removeCheckedItems
     * edit it in place.
     */
    private List<Map<String, Object>> mVideoList = new ArrayList<Map<String, Object>>();
    private DragSortListView mListView = null;
    private View mEmptyView = null;
    /**
     * Built once in onCreate and reused by every view rebuild, because the instance is retained.
     */
    private BaseAdapter mListAdapter = null;

    private String mPlaylistName;
    /**
     * Kept so onDestroyView can dismiss it and so the Done key can press its OK button.
     */
    private AlertDialog mDialog;
    private Integer mDialogEditTextId; // view id of the rename dialog's text field

    /**
     * putLong unboxes playlistId, so a null argument throws NullPointerException here.
     */
    public static PlaylistFragment newInstance(Long playlistId) {
        PlaylistFragment fragment = new PlaylistFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PLAYLIST_ID, playlistId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework re-creates fragments through this no-argument constructor, so all state must
     * travel in the arguments bundle.
     */
    public PlaylistFragment() { }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retaining the instance keeps mVideoList, mListAdapter and mPlaylistName across activity
        // recreation while only the views are rebuilt.
        setRetainInstance(true);

        if (getArguments() != null) {
            // getLong yields 0 when the key is absent.
            mPlaylistId = getArguments().getLong(ARG_PLAYLIST_ID);
        }

        // The watched-state receiver is registered next on the application context, which outlives
        // activity recreation. onDestroy must unregister it on that same context.
        mListAdapter = new VideoListAdapter();
        // register our video watched state update receiver
        getActivity().getApplicationContext().registerReceiver(mWatchedStateChangedReceiver,
                new IntentFilter("com.elvizo.unofficial.gbvb.android.VideoDetailsFragment.watchedStateChanged"));
	}

    /**
     * Unregisters first, then deletes the playlist if it holds no videos, then tells the
     * navigation drawer to refresh its menu.
     */
    @Override
    public void onDestroy() {
        // unregister our video watched state update receiver
        getActivity().getApplicationContext().unregisterReceiver(mWatchedStateChangedReceiver);

        // clean up empty playlists
        if (mVideoList.size() == 0) {
            // An empty list covers both a playlist that loaded with no rows and one whose rows
            // were all removed.
            SQLiteDatabase db = GBVBDbHelper.getSharedWritableDatabase();
            PlaylistEntry.removePlaylist(db, mPlaylistId);

            Intent pleaseUpdate = new Intent("action.com.elvizo.unofficial.gbvb.android.NavigationDrawerFragment.updateMenu");
            // setPackage keeps the broadcast inside this app.
            pleaseUpdate.setPackage(getActivity().getPackageName());
            getActivity().sendBroadcast(pleaseUpdate);
        }
        super.onDestroy();
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement the listener fails here, with a message naming the
		// activity.
		try {
			mListener = (GBVBUtilities.UIActionListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement GBVBUtilities.UIActionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// With the listener null, onItemClick does nothing until the next attach.
		mListener = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_playlist, container, false);
        mListView = (DragSortListView)rootView.findViewById(R.id.list);
        // The list setup runs only when the layout has a view with this id.
        if (mListView != null) {
            mListView.setAdapter(mListAdapter);
            // The two true flags pause image loading while the list scrolls and while it flings.
            mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
            mListView.setOnItemClickListener(this);

            // multiple-select
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            // In modal multi-choice mode a long press starts the contextual action bar, which
            // mMultiChoiceModeListener drives.
            mListView.setMultiChoiceModeListener(mMultiChoiceModeListener);
        }
		// The next line dereferences this view, so the layout must contain it.
		mEmptyView = rootView.findViewById(R.id.empty);
		// A retained fragment gets new views without a new fetch, so the empty view follows the kept list.
		mEmptyView.setVisibility(mVideoList.size() > 0 ? View.GONE : View.VISIBLE);
		return rootView;
	}

    @Override
    public void onDestroyView() {
        // The dialog belongs to the old window, so it is dismissed here. Nulling it means the next
        // rename builds a fresh one.
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = null;
        }
        // Clearing these stops the retained fragment from holding views that are being destroyed.
        mListView = null;
        mEmptyView = null;
        super.onDestroyView();
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// With a non-null saved bundle, the list and name already held by the retained instance
		// are reused without a reload.
		super.onActivityCreated(savedInstanceState);

		// On first run only
		if (savedInstanceState == null) {
			// fetchVideos sets mEmptyView's visibility, so it relies on onCreateView having run
			// before this callback.
			fetchVideos();

            SQLiteDatabase db = GBVBDbHelper.getSharedWritableDatabase();
            // Cached for getTitle, which returns null until this runs.
            mPlaylistName = PlaylistEntry.getPlaylistName(db, mPlaylistId);
		}
	}

    @Override
    public void onResume() {
        // Redrawing on resume picks up watched-state and dim-preference changes made elsewhere,
        // since getView reads both afresh for each row.
        super.onResume();

        // Update UI on return to the Activity this Fragment is attached to
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public CharSequence getTitle() {
        return mPlaylistName;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (null != mListener) {
            @SuppressWarnings("unchecked")
            Map<String, Object> video = (Map<String, Object>)parent.getItemAtPosition(position);
            try {
                // The "json" entry holds the video's JSON text. Any exception from the cast or the
                // parse is caught, and the click then has no effect.
                JSONObject jsonObject = new JSONObject((String)video.get("json"));
                mListener.onVideoSelected(jsonObject);
            } catch (Exception e) {}
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.playlist, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Only the rename action is handled here, and every other item falls through to super.
        switch (item.getItemId()) {
            case R.id.action_rename_playlist:
                showPlaylistRename();
                handled = true;
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

	//========================================================
	// Fetch Videos
	//========================================================
    public void fetchVideos() {
        SQLiteDatabase db = GBVBDbHelper.getSharedWritableDatabase();
        // The adapter reads mVideoList by field, so replacing the reference is enough for it to
        // see the new rows.
        mVideoList = PlaylistMemberEntry.getVideosInPlaylist(db, mPlaylistId);
        
        // mEmptyView must already exist, so this method needs onCreateView to have run.
        mEmptyView.setVisibility(mVideoList.size() > 0 ? View.GONE : View.VISIBLE);
    }

	//========================================================
	// Adapters
	//========================================================
    private class VideoListAdapter extends BaseAdapter implements DragSortListView.DropListener {

        @Override
        public boolean hasStableIds() {
            // Ids are the rows' "_id" values, so checked items and drag targets are keyed by video
            // rather than by position.
            return true;
        }

        @Override
        public int getCount() {
            return mVideoList.size();
        }

        @Override
        public Object getItem(int position) {
            return mVideoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Expects "_id" to be boxed as an Integer, and any other boxed type fails this cast.
            return ((Integer)mVideoList.get(position).get("_id")).longValue();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row is reused, so every field below must be reset, not only set.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.playlist_item, null);
            }

            @SuppressWarnings("unchecked")
            Map<String, Object> video = (Map<String, Object>)getItem(position);

            TextView tv = (TextView)v.findViewById(R.id.title);
            if (tv != null) {
                tv.setText((String)video.get("name"));

                boolean isWatched = false;
                // optionally darken the text of watched videos
                Context c = getActivity();
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
                // The preference defaults to true, so with no saved value dimming is on, at the
                // cost of one database query per row drawn.
                if (sp.getBoolean(getString(R.string.pref_dim_watched_key), true)) {
                    SQLiteDatabase db = GBVBDbHelper.getSharedWritableDatabase();
                    if (db != null) {
                        isWatched = ProgressEntry.getVideoIsWatched(db, ((Integer)video.get("_id")).longValue());
                    }
                }
                if (isWatched) {
                    // A disabled TextView draws in its disabled colour, which is what dims watched
                    // titles.
                    tv.setEnabled(false);
                } else {
                    tv.setEnabled(true);
                }
            }

            ImageView iv = (ImageView)v.findViewById(R.id.thumbnail);
            if (iv != null) {
                URL url = null;
                try {
                    // A missing or malformed thumbnail string leaves url null, so the row shows no
                    // image.
                    url = new URL((String)video.get("thumbnail"));
                } catch (Exception e) {}
                // A recycled ImageView may still have a pending load from its previous row.
                // Cancelling it and clearing the bitmap stops an old thumbnail from landing on the
                // new row.
                ImageLoader.getInstance().cancelDisplayTask(iv);
                iv.setImageBitmap(null); // release bitmap reference
                if (url != null) {
                    ImageLoader.getInstance().displayImage(url.toString(), iv);
                }
            }

            return v;
        }

        @Override
        public void drop(int fromPosition, int toPosition) {
            // Dropping an item back at its own position changes nothing.
            if (fromPosition != toPosition) {
                Map<String, Object> video = mVideoList.get(fromPosition);

                SQLiteDatabase db = GBVBDbHelper.getSharedWritableDatabase();
                // orderby is numbered across all playlists, so the video takes the orderby of the
                // row now at toPosition rather than toPosition itself.
                Long newOrder = PlaylistMemberEntry.getVideoOrderInPlaylist(db, mPlaylistId, (Number)mVideoList.get(toPosition).get("_id"));
                // For example, dragging A from 0 to 2 in [A,B,C] asks for C's orderby. On success,
                // remove(0) gives [B,C] and add(2, A) gives [B,C,A]. On failure the list is
                // unchanged, and the redraw below restores the original order on screen.
                if (PlaylistMemberEntry.moveVideoInPlaylist(db, mPlaylistId, (Number)video.get("_id"), newOrder)) {
                    mVideoList.remove(fromPosition);
                    mVideoList.add(toPosition, video);
                }
                notifyDataSetChanged();
            }
        }
    }

    //
    // rename active playlist
    //
    private void showPlaylistRename() {
        EditText view = new EditText(getActivity());
        // The generated id lets the OK handler find the field through the dialog it is given.
        mDialogEditTextId = ViewIdGenerator.generateViewId();
        view.setId(mDialogEditTextId);
        view.setHint(R.string.rename_playlist_hint);
        view.setSingleLine(true);
        view.setImeOptions(EditorInfo.IME_ACTION_DONE);
        view.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done runs the OK handler, and the AlertDialog then dismisses itself as
                // it does for any button. mDialog is already assigned by the time the user can
                // type.
                mDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                return true;
            }
        });
        mDialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.rename_playlist_title)
            .setView(view)
            .setPositiveButton(R.string.dialog_ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // An empty entry falls back to the unnamed-playlist string, while whitespace
                    // is not trimmed, so " " is kept as the name.
                    String name = ((EditText) ((AlertDialog) dialog).findViewById(mDialogEditTextId)).getText().toString();
                    if (name.length() == 0) {
                        name = getString(R.string.create_playlist_unnamed);
                    }
                    SQLiteDatabase db = GBVBDbHelper.getSharedWritableDatabase();
                    if (PlaylistEntry.renamePlaylist(db, mPlaylistId, name)) {
                        // let other parts of the UI know about the update
                        Intent update = new Intent("action.com.elvizo.unofficial.gbvb.android.NavigationDrawerFragment.updateMenu");
                        update.setPackage(getActivity().getPackageName());
                        getActivity().sendBroadcast(update);

                        // The assignment updates the cached name that getTitle returns as well as
                        // the visible title.
                        getActivity().setTitle(mPlaylistName = name);
					} else {
                        Toast.makeText(getActivity(), R.string.rename_playlist_failure, Toast.LENGTH_SHORT).show();
					}
				}
			})
			.setNegativeButton(R.string.dialog_cancel, (DialogInterface.OnClickListener)null ) // default behaviour
			.show();
	}

	//========================================================
	// Broadcast receivers
	//========================================================
	private BroadcastReceiver mWatchedStateChangedReceiver = new BroadcastReceiver() {
		// Only a redraw is needed, since getView queries each row's watched state afresh.
		public void onReceive (Context context, Intent intent) {
			mListAdapter.notifyDataSetChanged();
		}
	};

    //========================================================
    // Multiple-select and actionBar
    //========================================================
    // Listen for listview selections and manage the CAB
    AbsListView.MultiChoiceModeListener mMultiChoiceModeListener = new AbsListView.MultiChoiceModeListener() {

        // The count is passed twice: once to pick the plural form and once as the format argument,
        // so 3 checked items gives the "other" form with 3.
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // update the title in the CAB with the selection count
            mode.setTitle(getResources().getQuantityString(R.plurals.x_items_selected, mListView.getCheckedItemCount(), mListView.getCheckedItemCount()));
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Respond to clicks on the actions in the CAB
            boolean handled = false;
            switch (item.getItemId()) {
                case R.id.action_delete:
                    // Removal reads the checked positions, so it must run before finish() ends the
                    // mode and clears the selection.
                    removeCheckedItems();
                    mode.finish(); // Action picked, so close the CAB
                    handled = true;
                    break;
                default:
                    break;
            }
            return handled;
        }

        private void removeCheckedItems() {
            SQLiteDatabase db = GBVBDbHelper.getSharedWritableDatabase();
            // Keys are list positions in ascending order, and entries whose value is false are
            // skipped below.
            SparseBooleanArray pos = mListView.getCheckedItemPositions();

            // Enumerating backwards in order to avoid 'item index shifting'.
            for (int i = pos.size() - 1; 0 <= i; --i) {
                // Removing checked positions 1 and 3 from [A,B,C,D] backwards takes index 3 and
                // then 1, giving [A,C]. Going forwards, the first removal would shift D to index
                // 2, and index 3 would then be out of range.
                if (pos.valueAt(i)) {
                    int index = pos.keyAt(i);
                    Map<String, Object> video = mVideoList.get(index);
                    // A row leaves the list only when its database delete reports success, so
                    // failed rows stay visible.
                    if (PlaylistMemberEntry.removeVideoFromPlaylist(db, mPlaylistId, (Number)video.get("_id"))) {
                        mVideoList.remove(index);
                    }
                }
            }
            mListAdapter.notifyDataSetChanged();
            // Deleting the last row shows the empty view at once.
            mEmptyView.setVisibility(mVideoList.size() > 0 ? View.GONE : View.VISIBLE);
        }

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate the menu for the CAB
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.playlist_cab, menu);

            // Returning true lets the action bar appear.
            return true;
        }

        public void onDestroyActionMode(ActionMode mode) {
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False reports that the menu was not changed.
            return false;
        }
    };
}
