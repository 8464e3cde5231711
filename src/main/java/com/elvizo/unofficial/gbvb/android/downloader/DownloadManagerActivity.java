/*
 * Shows the download queue held by DownloadManagerService in a dialog-style screen whose light or
 * dark theme comes from a stored preference. The fragment binds to the service through the
 * application context. Once connected, a Handler reads the service queue into a local copy about
 * once a second, and that copy backs the list adapter. Pausing the fragment, opening the
 * multi-select action bar or starting a drag stops that loop, and resuming, closing the action bar
 * or dropping restarts it. Deletes, pause/resume toggles and reorders go to the service by item
 * id, and then the local copy is refreshed at once.
 */
package com.elvizo.unofficial.gbvb.android.downloader;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvizo.unofficial.gbvb.android.R;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

public class DownloadManagerActivity extends Activity {
	
	public static void showDownloadManager(Context context) {
		Intent i = new Intent(context, DownloadManagerActivity.class);
		context.startActivity(i);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Load the current theme preference
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean theme = sharedPreferences.getBoolean(getString(R.string.pref_dark_theme_key), false);
		// The theme must be set before super.onCreate and setContentView so the chosen style
		// applies to the window and the inflated views; a missing preference gives the light
		// theme.
		setTheme(theme ? R.style.GBVBDark_DialogWhenLarge : R.style.GBVBLight_DialogWhenLarge);
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_download_manager);
		// On recreation the FragmentManager restores the existing fragment itself, so adding one
		// again would stack a second copy in the container.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new DownloadManagerFragment()).commit();
		}
	}


	/**
	 * A fragment for managing downloads.
	 */
	public static class DownloadManagerFragment extends Fragment {
		/**
		 * Only valid while mBound is true; it is set when the connection comes up.
		 */
		DownloadManagerService mService;
		/**
		 * Local snapshot replaced on each refresh; adapter positions, checked positions and drag
		 * positions all index into this copy, not into the service's own queue.
		 */
		private List<DownloadManagerQueueItem> mDownloadQueue = new ArrayList<DownloadManagerQueueItem>();
		
		private DragSortListView mListView = null;
		private View mEmptyView = null;
		private Button mPauseResumeButton = null;
		
		private BaseAdapter mListAdapter = null;
		
		boolean mBound = false;
		
		private ServiceConnection mConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				// We've bound to the download service, cast the IBinder and get the service instance
		        DownloadManagerService.DownloadManagerBinder binder = (DownloadManagerService.DownloadManagerBinder) service;
		        mService = binder.getService();
		        mBound = true;
		        
		        // The first refresh runs immediately, then repeats every second.
		        startRefreshing();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				stopRefreshing();
				
				mBound = false;
			}
			
		};
		
	     /**
	      * Each message refreshes the list and reposts itself, so a single what=0 message keeps
	      * looping until removeMessages(0) clears it.
	      */
	     private final Handler mQueueRefreshHandler = new Handler() {
	            @Override
	            public void handleMessage(Message msg) {
	                    updateQueue();
	                    sendEmptyMessageDelayed(0, 1000);
	            }
	    };

		AbsListView.MultiChoiceModeListener mMultiChoiceModeListener = new AbsListView.MultiChoiceModeListener() {

				@Override
				public void onItemCheckedStateChanged(ActionMode mode, int position,
						long id, boolean checked) {
					// The title shows the live count, e.g. 3 checked rows give the plural form for
					// 3.
					mode.setTitle(getResources().getQuantityString(R.plurals.x_items_selected, mListView.getCheckedItemCount(), mListView.getCheckedItemCount()));
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					boolean result = false;
					switch (item.getItemId()) {
						case R.id.action_delete:
							removeCheckedItems();
							mode.finish();
							result = true;
							break;
					}
					return result;
				}
				
				private void removeCheckedItems() {
					SparseBooleanArray list = mListView.getCheckedItemPositions();
					
					// The checked array can also hold positions that were unchecked again, so
					// valueAt filters them. The snapshot does not change during the loop because
					// refreshing is stopped while the action mode is open.
					for (int i=list.size()-1; i>=0; i--) {
						if (list.valueAt(i)) {
							int index = list.keyAt(i);
							DownloadManagerQueueItem queueItem = mDownloadQueue.get(index);
	
							// When the service is not bound, the selected items are left in place
							// and only the list is refreshed.
							if (mBound)
								mService.removeDownload(queueItem.getId());
						}
					}
					
					updateQueue();
				}

				// Refreshing stops while the action bar is open so the snapshot, and with it the
				// checked positions, cannot shift under the selection.
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					// Inflate the menu for the CAB
					MenuInflater inflater = mode.getMenuInflater();
					inflater.inflate(R.menu.download_manager_cab, menu);
					
					// Pause refreshing
					stopRefreshing();
					
					return true;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
					// Resume refreshing
					startRefreshing();
				}

				// Returning false tells the framework the menu was not changed.
				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					// Here you can perform updates to the CAB due to
					// an invalidate() request
					return false;
				}
			};

		@Override
		public void onCreate(Bundle savedInstanceState) {
			// The retained instance keeps mDownloadQueue, the adapter and the service binding
			// across rotation; onCreate and onDestroy then run once for the fragment's life, not
			// once per activity.
			super.onCreate(savedInstanceState);

			// Need to keep our queue when our screen rotates
			this.setRetainInstance(true);

			mListAdapter = new DownloadQueueAdapter();

			// Bind to the download service
			Intent intent = new Intent(getActivity().getApplicationContext(), DownloadManagerService.class);
			// The binding uses the application context so it is not tied to an activity that is
			// recreated on rotation; BIND_AUTO_CREATE starts the service if it is not running.
			getActivity().getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
		
		@Override
		public void onDestroy() {
			// Unbind from the download service; the binding stands from bindService on, connected or not
			getActivity().getApplicationContext().unbindService(mConnection);
			mBound = false;
			super.onDestroy();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(
					R.layout.fragment_download_manager, container, false);

			// Set up our list view
			mListView = (DragSortListView) rootView.findViewById(R.id.list);
			// The adapter outlives the views, so a recreated list is attached to the same adapter
			// and data.
			if (mListView != null) {
				mListView.setAdapter(mListAdapter);

				// Set up our multi select list
				mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
				mListView.setMultiChoiceModeListener(mMultiChoiceModeListener);
			}
			
			// Set up our empty view
			mEmptyView = rootView.findViewById(R.id.empty);
			
			// Set up our pause/resume button
			mPauseResumeButton = (Button) rootView.findViewById(R.id.pauseResumeButton);
			if (mPauseResumeButton != null) {
				mPauseResumeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Toggle the paused state of the downloads
						if (mBound) {
							boolean wasPaused = mService.isPaused();
							if (wasPaused)
								mService.resumeDownloads();
							else
								mService.pauseDownloads();
							
							updateQueue();
						}
					}
				});
			}

			return rootView;
		}
		
		@Override
		public void onDestroyView() {
			// Views are dropped so the retained fragment does not hold views of a destroyed
			// activity. updateQueue dereferences the button and empty view, so it relies on
			// onPause having stopped the refresh loop first.
			mListView = null;
			mEmptyView = null;
			mPauseResumeButton = null;
			
			super.onDestroyView();
		}
		
		@Override
		public void onPause() {
			super.onPause();
			stopRefreshing();
		}
		
		@Override
		public void onResume() {
			super.onResume();
			startRefreshing();
		}

		private void stopRefreshing() {
			mQueueRefreshHandler.removeMessages(0);
		}

		/**
		 * Old messages are removed first so that repeated starts, such as connect plus resume,
		 * leave only one loop running.
		 */
		private void startRefreshing() {
			mQueueRefreshHandler.removeMessages(0);
			mQueueRefreshHandler.sendEmptyMessage(0);
		}

		private void updateQueue() {
			if (mBound) {
				// The service queue is copied so the adapter sees a list that stays fixed between
				// refreshes.
				mDownloadQueue = new ArrayList<DownloadManagerQueueItem>(mService.getQueue());
				
				// Update the buttons
				mPauseResumeButton.setText(mService.isPaused() ? R.string.resume_downloads : R.string.pause_downloads);
				// The pause/resume button is disabled when the queue is empty. The empty view
				// below is still updated when unbound, using the last snapshot.
				mPauseResumeButton.setEnabled(mDownloadQueue.size() > 0);
								
				// Update the interface
				mListAdapter.notifyDataSetChanged();
			}
			
			// Get rid of the empty view if there's data
			mEmptyView.setVisibility((mDownloadQueue.size() > 0) ? View.GONE : View.VISIBLE);
		}

		/**
		 * Item ids come from the queue items rather than positions, so hasStableIds can report
		 * true. The drag and drop callbacks turn list gestures into service moves.
		 */
		private class DownloadQueueAdapter extends BaseAdapter implements DragSortListView.DropListener, DragSortListView.DragListener {
			
			@Override
			public boolean hasStableIds() {
				return true;
			}
			
			@Override
			public int getCount() {
				return mDownloadQueue.size();
			}

			@Override
			public Object getItem(int i) {
				return mDownloadQueue.get(i);
			}

			@Override
			public long getItemId(int i) {
				DownloadManagerQueueItem queueItem = mDownloadQueue.get(i);
				return queueItem.getId();
			}

			@Override
			public View getView(int i, View view, ViewGroup viewGroup) {
				View v = view;

				if (v == null) {
					LayoutInflater inflater = (LayoutInflater) getActivity()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// Rows are inflated only when no recycled view is supplied; recycled rows are
					// rebound below.
					v = inflater.inflate(R.layout.download_manager_item, null);
				}

				DownloadManagerQueueItem queueItem = (DownloadManagerQueueItem) getItem(i);

				TextView text = (TextView) v.findViewById(R.id.title);
				if (text != null)
					text.setText(queueItem.getTitle());

				text = (TextView) v.findViewById(R.id.subtitle);
				if (text != null)
					text.setText(queueItem.getStatus());
				
				ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
				if (progressBar != null) {
					// A negative percent, such as the default -1, hides the bar but keeps its
					// space (INVISIBLE), so rows do not change height; 0 to 100 shows progress.
					progressBar.setVisibility((queueItem.getPercentDone() >= 0) ? View.VISIBLE : View.INVISIBLE);
					progressBar.setProgress(queueItem.getPercentDone());
				}

				return v;
			}

			@Override
			public void drag(int from, int to) {
				// Pause refreshing
				stopRefreshing();
			}

			/**
			 * Refreshing was stopped in drag, so from still indexes the same snapshot the user
			 * saw. The move is sent as an offset, e.g. from 2 to 5 gives +3 and from 5 to 2 gives
			 * -3. Refreshing restarts even when the item did not move.
			 */
			@Override
			public void drop(int from, int to) {
				// Ignore drops if we didn't change places
				if (from != to) {
					// Get the item we were dragging
					DownloadManagerQueueItem queueItem = (DownloadManagerQueueItem) getItem(from);

					if (mBound) {
						// Tell the service to move the item to the new location
						mService.moveDownload(queueItem.getId(), to - from);
						
						updateQueue();
					}
				}
				
				// Resume refreshing
				startRefreshing();
			}
		}
	}
}
