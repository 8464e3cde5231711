/*
 * Shows the downloaded video files as a list, lets the user check several rows and delete them,
 * and opens a video's details when a row is tapped. The list comes from
 * LocalVideoManager.getAllDownloadedVideos in updateList, which runs on every onStart and whenever
 * the queue-changed broadcast arrives while the fragment is started. A readable database is opened
 * in the background during onCreate and closed in onDestroy; until it is ready mDb stays null and
 * every row is drawn as unwatched. Both receivers are registered in onStart and unregistered in
 * onStop, so those two calls must stay paired.
 */
package com.elvizo.unofficial.gbvb.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elvizo.unofficial.defusalkit.objects.DKVideo;
import com.elvizo.unofficial.gbvb.android.MainActivity;
import com.elvizo.unofficial.gbvb.android.R;
import com.elvizo.unofficial.gbvb.android.database.GBVBDbHelper;
import com.elvizo.unofficial.gbvb.android.helpers.LocalVideoFile;
import com.elvizo.unofficial.gbvb.android.helpers.LocalVideoManager;
import com.elvizo.unofficial.gbvb.android.helpers.SettingsManager;
import com.elvizo.unofficial.gbvb.android.helpers.VideoQuality;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

/**
 * Lists the videos that have been downloaded to the device.
 *
 */
public class DownloadedVideosFragment extends Fragment implements AdapterView.OnItemClickListener {
	
	/**
	 * Replaced as a whole by updateList rather than edited in place; the adapter reads this field
	 * on every call, so a new list takes effect once notifyDataSetChanged is called.
	 */
	private List<LocalVideoFile> mVideoList = new ArrayList<LocalVideoFile>();
	private BaseAdapter mListAdapter = new VideoListAdapter();
	private ListView mListView;
	private BroadcastReceiver mQueueChangedReceiver = new QueueChangedReceiver();
	/**
	 * Non-null only while the multi-select bar is shown: set in onCreateActionMode and cleared in
	 * onDestroyActionMode, so other code can end a selection by calling finish on it.
	 */
	private ActionMode mActionMode;
	/**
	 * Stays null until the background opener has run; the adapter checks for null and treats every
	 * video as unwatched until then.
	 */
	private SQLiteDatabase mDb = null;
	private SQLiteOpenHelper mDbHelper;
	/**
	 * Only redraws the rows without reloading the list, so each row's watched state is read again
	 * from the database and its text is enabled or disabled to match.
	 */
	private BroadcastReceiver mVideoMarkedAsWatchedReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			mListAdapter.notifyDataSetChanged();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Open up the database
		openDatabase();
	}
	
	private void openDatabase() {
		mDbHelper = new GBVBDbHelper(getActivity());
		// Open up the database and grab when we have a connection
		AsyncTask<Void, Void, Void> dbOpener = new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				// getReadableDatabase can touch the disk, which is why it runs here off the main
				// thread.
				mDb = mDbHelper.getReadableDatabase();
				return null;
			}
			
			protected void onPostExecute(Void result) {
				// Runs on the main thread once mDb is set, so rows drawn earlier as unwatched are
				// redrawn with their real state.
				mListAdapter.notifyDataSetChanged();
			}
		};
		// Use the serial executor where available, otherwise fall back to execute()
		try {
			// executeOnExecutor does not exist on old platform levels; the resulting error is
			// caught below and plain execute is used instead.
			dbOpener.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		}
		catch(Throwable e) {
			dbOpener.execute();
		}
	}
	
	@Override
	public void onDestroy() {
		// Ends any open selection before the fragment goes away, which also clears mActionMode
		// through onDestroyActionMode.
		if(mActionMode != null) {
			mActionMode.finish();
		}
		if(mDbHelper != null) {
			// Closing the helper closes the database that mDb refers to.
			mDbHelper.close();
		}
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Broadcasts are handled only between onStart and onStop; the updateList call below
		// catches up on any queue changes made while the fragment was stopped.
		getActivity().registerReceiver(mQueueChangedReceiver, new IntentFilter("action.com.elvizo.unofficial.gbvb.android.downloadQueue.queueChanged"));
		getActivity().registerReceiver(mVideoMarkedAsWatchedReceiver, new IntentFilter("action.com.elvizo.unofficial.gbvb.android.fragments.VideoDetailsFragment.VideoMarkedAsWatched"));
		
		updateList();

	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		getActivity().unregisterReceiver(mQueueChangedReceiver);
		getActivity().unregisterReceiver(mVideoMarkedAsWatchedReceiver);
	}
	
	public void onResume() {
		super.onResume();
		getActivity().setTitle(getTitle());
		
		// Redraws rows in case a video was marked watched while no receiver was registered.
		mListAdapter.notifyDataSetChanged();
	}
	
	public String getTitle() {
		return getString(R.string.downloaded_videos);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.downloaded_list, container, false);
        
        mListView = (ListView)v.findViewById(R.id.list);
        if(mListView != null) {
        	mListView.setAdapter(mListAdapter);
        	// A long press starts the contextual selection mode handled by DownloadModeListener,
        	// while plain taps still go to onItemClick.
        	mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            mListView.setMultiChoiceModeListener(new DownloadModeListener());
        	mListView.setOnItemClickListener(this);
        	if(v.findViewById(R.id.empty) != null) {
        		mListView.setEmptyView(v.findViewById(R.id.empty));
        	}
        }
        
        return v;
	}
	
	private class DownloadModeListener implements ListView.MultiChoiceModeListener {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.downloaded_videos, menu);
			mActionMode = mode;
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The menu does not change after creation, so false tells the framework nothing was
			// updated.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
                case R.id.menu_delete:
                	// The array can also hold positions that were checked and later unchecked with
                	// a false value, so each entry is tested before its file is deleted.
                	SparseBooleanArray checked = mListView.getCheckedItemPositions();
                	for(int i = 0; i < checked.size(); i++) {
                		if(checked.valueAt(i)) {
                			// Load up and delete this video
                			LocalVideoFile lvf = (LocalVideoFile) mListView.getItemAtPosition(checked.keyAt(i));
                			LocalVideoManager.deleteVideo(lvf.getVideo(), lvf.getQuality(), getActivity());
                		}
                	}
                	// Reloads from storage so the deleted files drop out of the list.
                	updateList();
                	mode.finish();
                	return true;
                default:
                    return false;
          }
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mListAdapter.notifyDataSetChanged();
			mActionMode = null;
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {
			// Shows checked rows against all rows; for example, 2 checked out of 7 formats the
			// items_selected string with 2 and 7.
			mode.setTitle(getString(R.string.items_selected, mListView.getCheckedItemCount(), mListView.getCount()));
		}
		
	}
	
	/**
	 * Loads the current downloaded files from LocalVideoManager and redraws the list.
	 */
	private void updateList() {
		// Update the list
        mVideoList = LocalVideoManager.getAllDownloadedVideos(getActivity());
    	mListAdapter.notifyDataSetChanged();
    	// Checked positions refer to the old list and would point at different files after a
    	// reload, so any open selection is ended.
    	if(mActionMode != null) {
    		mActionMode.finish();
    	}
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row holds a LocalVideoFile, so its quality is known as well as its video.
		LocalVideoFile lvf = (LocalVideoFile)parent.getItemAtPosition(position);
		
		// Update the last used quality
		SettingsManager.getInstance(getActivity()).setLastQuality(lvf.getQuality());
		
		// Show the details page
		((MainActivity)getActivity()).showDetails(lvf.getVideo());
	}
	
	private class QueueChangedReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// Reloads the whole list because a queue change can add or remove downloaded files.
			updateList();
		}
	}
	
	private class VideoListAdapter extends BaseAdapter {
		
		public int getCount() {
			return mVideoList.size();
		}

		public Object getItem(int position) {
			return mVideoList.get(position);
		}

		public long getItemId(int position) {
			// The row id is the video id, so two entries for the same video at different qualities
			// would share an id.
			return mVideoList.get(position).getVideo().getId();
		}

		public View getView(int position, View v, ViewGroup parent) {
			// Reuses a recycled row view when the list passes one in and inflates a new row only
			// otherwise.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.downloaded_list_item, null);
			}
			
			LocalVideoFile lvf = (LocalVideoFile) getItem(position);
			DKVideo video = lvf.getVideo();
			
			TextView title = (TextView)v.findViewById(R.id.title);
			if(title != null) {
				title.setText(video.getName());
				// Watched videos are drawn disabled; while mDb is null the check is skipped and
				// the text stays enabled.
				title.setEnabled(mDb == null || !GBVBDbHelper.getVideoIsWatched(mDb, video.getId(), video.getLengthSeconds()));
			}
			
			TextView subtitle = (TextView)v.findViewById(R.id.subtitle);
			if(subtitle != null) {
				// The subtitle combines the quality's display name with the file size formatted by
				// LocalVideoManager.
				subtitle.setText(
						getString(R.string.downloaded_video_status, 
								VideoQuality.getName(getActivity(), lvf.getQuality()), 
								LocalVideoManager.getHumanReadableFilesize(lvf.getSize())
				));
				subtitle.setEnabled(mDb == null || !GBVBDbHelper.getVideoIsWatched(mDb, video.getId(), video.getLengthSeconds()));
			}
			
			// Set the small icon
			ImageView icon = (ImageView)v.findViewById(R.id.icon);
			if(icon != null) {
				// Shows the placeholder while loading and caches the thumbnail in memory and on
				// disk, so a scrolled-back row need not fetch it again.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.placeholder_small)
					.cacheInMemory()
					.cacheOnDisc()
					.build();
				ImageLoader.getInstance().displayImage(video.getImage().getSmallUrl(), icon, options);
			}
			
			return v;
		}
		
	}
	
}
