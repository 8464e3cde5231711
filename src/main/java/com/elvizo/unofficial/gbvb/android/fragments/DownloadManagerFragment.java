/*
 * Shows the download queue kept by DownloadQueueService, with a pause/resume button and
 * multi-select deletion. onStart binds to the service and registers three broadcast receivers, and
 * onStop undoes both; when the binder connects, queue, status and progress are all pulled, and
 * afterwards each broadcast refreshes one of them. These values are cached in fields that the
 * adapter reads: only the first row shows live status or byte progress, and every other row shows
 * the queued text. Status and progress changes rebind just the first row in place, while a queue
 * change reloads the whole list and ends any open selection.
 */
package com.elvizo.unofficial.gbvb.android.fragments;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import com.elvizo.unofficial.gbvb.android.R;
import com.elvizo.unofficial.gbvb.android.downloader.DownloadQueueItem;
import com.elvizo.unofficial.gbvb.android.downloader.DownloadQueueService;
import com.elvizo.unofficial.gbvb.android.downloader.DownloadQueueService.DownloadQueueBinder;
import com.elvizo.unofficial.gbvb.android.downloader.DownloadQueueService.DownloadQueueStatus;
import com.elvizo.unofficial.gbvb.android.helpers.LocalVideoManager;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

/**
 * Fragment to show the download manager page.
 */
public class DownloadManagerFragment extends Fragment {
    /**
     * Created once in onCreate and reused for each bind in onStart.
     */
    private ServiceConnection mConnection = null;
    /**
     * Null until the service connects and after it disconnects; the update methods do nothing
     * while it is null.
     */
    private DownloadQueueBinder mBinder = null;
    private BaseAdapter mListAdapter;
    private ListView mListView;
    private BroadcastReceiver mQueueChangedReceiver;
    private BroadcastReceiver mStatusChangedReceiver;
    private BroadcastReceiver mProgressChangedReceiver;
    /**
     * Set while the selection action bar is open, null otherwise.
     */
    private ActionMode mActionMode;

    /**
     * Snapshot from the binder, replaced as a whole on each queue change.
     */
    private List<DownloadQueueItem> mQueue = new ArrayList<DownloadQueueItem>();
    /**
     * Assumed RUNNING until the binder reports a status; it drives the first row's subtitle and
     * the button label and action.
     */
    private DownloadQueueStatus mStatus = DownloadQueueStatus.RUNNING;

    /**
     * A negative size or progress means unknown; the sizes are shown as "?".
     */
    private long mCurrentSize = -1;
    private long mTotalSize = -1;
    private int mProgress = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mConnection = new DownloadQueueConnection();
        mListAdapter = new DownloadListAdapter();
        mQueueChangedReceiver = new QueueChangedReceiver();
        mStatusChangedReceiver = new StatusChangedReceiver();
        mProgressChangedReceiver = new ProgressChangedReceiver();
    }

    @Override
    public void onDestroy() {
        if (mActionMode != null) {
            // Ends the selection bar so it does not outlive the fragment.
            mActionMode.finish();
        }

        super.onDestroy();
    }

    /**
     * BIND_ABOVE_CLIENT needs API level 14.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onStart() {
        super.onStart();

        Intent intent = new Intent(getActivity(), DownloadQueueService.class);
        // Without BIND_AUTO_CREATE this bind does not create the service, so onServiceConnected
        // runs only once the service is running.
        getActivity().bindService(
                intent,
                mConnection,
                Context.BIND_ABOVE_CLIENT
        );

        // Each receiver refreshes one part of the cached state: queue, status or progress.
        getActivity().registerReceiver(mQueueChangedReceiver, new IntentFilter(
                "action.com.elvizo.unofficial.gbvb.android.downloadQueue.queueChanged"));
        getActivity().registerReceiver(mStatusChangedReceiver, new IntentFilter(
                "action.com.elvizo.unofficial.gbvb.android.downloadQueue.statusChanged"));
        getActivity().registerReceiver(mProgressChangedReceiver, new IntentFilter(
                "action.com.elvizo.unofficial.gbvb.android.downloadQueue.progressChanged"));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Reverses onStart, so receivers and the binding exist only while the fragment is started.
        getActivity().unregisterReceiver(mQueueChangedReceiver);
        getActivity().unregisterReceiver(mStatusChangedReceiver);
        getActivity().unregisterReceiver(mProgressChangedReceiver);
        getActivity().unbindService(mConnection);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.download_manager, container, false);

        mListView = (ListView) view.findViewById(R.id.list);
        if (mListView != null) {
            mListView.setAdapter(mListAdapter);

            // Checking a row, by long press or its checkbox, opens the selection bar run by
            // DownloadModeListener.
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            mListView.setMultiChoiceModeListener(new DownloadModeListener());

            // The empty view is shown in place of the list while the queue has no items.
            if (view.findViewById(R.id.empty) != null) {
                mListView.setEmptyView(view.findViewById(R.id.empty));
            }
        }

        Button pauseResume = (Button) view.findViewById(R.id.pauseResumeButton);
        if (pauseResume != null) {
            pauseResume.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            pauseResumeClicked();
                        }
                    }
            );
        }

        return view;
    }

    /**
     * Update the download queue listing.
     */
    private void updateQueue() {
        // Broadcasts that arrive before the binder connects are ignored.
        if (mBinder != null) {
            mQueue = mBinder.getQueue();
            mListAdapter.notifyDataSetChanged();
            // Checked positions refer to the old queue, so any open selection is ended.
            if (mActionMode != null) {
                mActionMode.finish();
            }
        }
    }

    /**
     * Update the current download status.
     */
    private void updateStatus() {
        if (mBinder != null) {
            mStatus = mBinder.getStatus();
            // Status only affects the first row, so the rest of the list is not redrawn.
            redrawRow(0);
            updatePauseResumeButton();
        }
    }

    /**
     * Update the pause/resume button.
     */
    private void updatePauseResumeButton() {
        if (getView() != null) {
            Button pauseResume = (Button) getView().findViewById(R.id.pauseResumeButton);
            if (pauseResume != null) {
                // RUNNING shows the pause label, any other status the resume label.
                if (mStatus == DownloadQueueStatus.RUNNING) {
                    pauseResume.setText(R.string.pause_downloads);
                }
                else {
                    pauseResume.setText(R.string.resume_downloads);
                }
            }
        }
    }

    /**
     * Callback for the pause/resume button.
     */
    private void pauseResumeClicked() {
        // The button label is not changed here; it follows once the status broadcast calls
        // updateStatus.
        if (mBinder != null) {
            if (mStatus == DownloadQueueStatus.RUNNING) {
                mBinder.pauseDownloads();
            }
            else {
                mBinder.resumeDownloads();
            }
        }
    }

    /**
     * Update current progress.
     */
    private void updateProgress() {
        if (mBinder != null) {
            mCurrentSize = mBinder.getCurrentSize();
            mTotalSize = mBinder.getTotalSize();
            // Progress is fetched with the sizes, but the first row's subtitle shows only the
            // sizes.
            mProgress = mBinder.getProgress();
            redrawRow(0);
        }
    }

    /**
     * Redraw a specific row in the list view.
     * @param index The position (in the data) of the row to redraw.
     */
    private void redrawRow(int index) {
        // Only a row that is on screen is rebound. For example, with rows 0 to 5 visible and no
        // header, index 0 gives child 0, and that child is passed to getView as the view to reuse.
        if (index < mListView.getCount() && mListView.getFirstVisiblePosition() <= index
                && index <= mListView.getLastVisiblePosition()) {
            View row = mListView.getChildAt(index
                    - mListView.getFirstVisiblePosition()
                    - mListView.getHeaderViewsCount());
            // The returned view is not used; getView writes the new title, subtitle and checkbox
            // straight into the passed row.
            mListView.getAdapter().getView(index, row, mListView);
        }
    }

    /**
     * Adapter to display download rows.
     */
    private class DownloadListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mQueue.size();
        }

        @Override
        public Object getItem(int position) {
            return mQueue.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                // The checkbox listener is attached only when a row is inflated; it reads the
                // position from the tag set on each bind, so a recycled row reports the position
                // it now shows.
                view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.download_manager_item, null);

                CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
                if (checkbox != null) {
                    checkbox.setOnCheckedChangeListener(
                            new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton,
                                        boolean checked) {
                                    // Mirrors the checkbox into the list's checked state, which
                                    // opens or updates the selection bar.
                                    mListView.setItemChecked((Integer) compoundButton.getTag(),
                                            checked);
                                }
                            }
                    );
                }
            }

            DownloadQueueItem item = (DownloadQueueItem) getItem(position);

            TextView title = (TextView) view.findViewById(R.id.title);
            if (title != null) {
                title.setText(item.getTitle());
            }

            TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
            if (subtitle != null) {
                // Only the head of the queue is downloading; later items are shown as queued.
                if (position != 0) {
                    subtitle.setText(R.string.download_status_queued);
                }
                else if (mStatus != DownloadQueueStatus.RUNNING) {
                    // A paused or otherwise non-running queue shows the service's text for that
                    // status instead of byte counts.
                    subtitle.setText(DownloadQueueService.getStatusString(
                            getActivity(), mStatus));
                }
                else {
                    // Example: current size -1 and a known total give "?" for the current part and
                    // the formatted total for the other.
                    String currentSize = mCurrentSize >= 0 ?
                            LocalVideoManager.getFilesizeInMb(mCurrentSize, false) : "?";
                    String totalSize = mTotalSize >= 0 ?
                            LocalVideoManager.getFilesizeInMb(mTotalSize, false) : "?";
                    subtitle.setText(getString(R.string.download_status_progress,
                            currentSize, totalSize));
                }
            }

            CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
            if (checkbox != null) {
                // The tag gives the listener above the position this row now shows.
                checkbox.setTag(position);
                // A recycled row or a cleared selection leaves an old tick, so the list's state is rebound.
                checkbox.setChecked(mListView.isItemChecked(position));
            }

            return view;
        }
    }

    /**
     * Series of listener classes below.
     */
    private class DownloadQueueConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is the service's own DownloadQueueBinder, so its methods are called
            // directly.
            mBinder = (DownloadQueueBinder) iBinder;
            // All three refreshes run so the screen matches the service as soon as it connects.
            updateQueue();
            updateStatus();
            updateProgress();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBinder = null;
        }
    }

    private class QueueChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateQueue();
        }
    }

    private class StatusChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateStatus();
        }
    }

    private class ProgressChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateProgress();
        }
    }

    private class DownloadModeListener implements ListView.MultiChoiceModeListener {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.download_manager, menu);

            // Kept so updateQueue and onDestroy can end the selection.
            mActionMode = mode;

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False: the menu is left unchanged.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_delete:
                    // The array can also hold positions that have been unchecked, so each value is
                    // tested before deleting.
                    SparseBooleanArray checked = mListView.getCheckedItemPositions();
                    for (int i = 0; i < checked.size(); i++) {
                        if (checked.valueAt(i)) {
                            // Keys are list positions, used directly as indexes into mQueue.
                            LocalVideoManager.deleteQueuedVideo(mQueue.get(checked.keyAt(i)),
                                    mBinder);
                        }
                    }
                    // Finishing runs onDestroyActionMode, which refreshes the rows.
                    mode.finish();
                    return true;

                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Rebinding clears the ticks on every row, since each checkbox is set from the list's
            // checked state.
            mListAdapter.notifyDataSetChanged();
            mActionMode = null;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // Title as selected count over row count, e.g. 2 selected of 5 rows.
            mode.setTitle(getString(R.string.items_selected,
                    mListView.getCheckedItemCount(),
                    mListView.getCount()));
        }
    }
}
