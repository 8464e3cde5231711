/*
 * Lists the video files stored on the device, one row per file, and lets the user open one or
 * delete several at once. fetchVideos scans the downloaded files and reads the video id and
 * quality from the last two folders of each path. It looks up details in the database and swaps a
 * freshly built list into mVideoList, which the adapter reads for every row. When a video has no
 * database row, the row shows placeholder text while the details are requested, and a successful
 * request triggers another scan. Receivers registered in onCreate rescan when a download completes
 * and redraw rows when watched state changes. Tapping a row passes the video's JSON to the host
 * activity, which must implement UIActionListener.
 */
package com.elvizo.unofficial.gbvb.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvizo.unofficial.gbvb.android.database.GBVBDbHelper;
import com.elvizo.unofficial.gbvb.android.database.ProgressEntry;
import com.elvizo.unofficial.gbvb.android.database.VideoEntry;
import com.elvizo.unofficial.gbvb.android.downloader.DownloadManagerActivity;
import com.elvizo.unofficial.gbvb.android.subclasses.SetTitleOnResumeFragment;
import com.elvizo.unofficial.gbvb.android.utils.GBVBUtilities;
import com.elvizo.unofficial.gbvb.android.utils.LocalVideoManager;
import com.elvizo.unofficial.gbvb.android.utils.VideoQuality;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DownloadedVideosFragment extends SetTitleOnResumeFragment implements AdapterView.OnItemClickListener
{
    /**
     * Sent, limited to this app's package, after checked files are deleted so other screens
     * holding download state can refresh.
     */
    public static final String ACTION_DOWNLOADED_VIDEO_DELETED = "com.elvizo.unofficial.gbvb.android.DownloadedVideosFragment.downloadedVideoDeleted";
    private static final String MAP_KEY_VIDEO_DATA = "video";
    private static final String MAP_KEY_FILE_DATA = "file";

    private static final String FILE_MAP_KEY_PATH = "path";
    private static final String FILE_MAP_KEY_ID = "id";
    private static final String FILE_MAP_KEY_SUBTITLE = "subtitle";

    /**
     * Host activity, set in onAttach and cleared in onDetach, so clicks arriving while detached
     * are ignored.
     */
    private GBVBUtilities.UIActionListener mListener = null;
    /**
     * Replaced as a whole by fetchVideos rather than edited in place, so checked positions from
     * the ListView index it correctly until the next scan.
     */
    private List<LocalFileMetadata> mVideoList = new ArrayList<>();
    private ListView mListView = null;
    private View mEmptyView = null;
    private BaseAdapter mListAdapter = null;
    /**
     * A finished download adds a file on disk, so the whole list is rebuilt from a fresh scan.
     */
    private BroadcastReceiver mDownloadFinishedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            fetchVideos();
        }
    };
    /**
     * Only redraws, because getView reads watched state from the database for each row it binds.
     */
    private BroadcastReceiver mWatchedStateChangedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            mListAdapter.notifyDataSetChanged();
        }
    };
    /**
     * Drives the contextual bar that a long press opens in CHOICE_MODE_MULTIPLE_MODAL; its only
     * action deletes the checked rows.
     */
    AbsListView.MultiChoiceModeListener mMultiChoiceModeListener = new AbsListView.MultiChoiceModeListener()
    {
        @Override
        public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu)
        {
            mode.getMenuInflater().inflate(R.menu.downloaded_videos_cab, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu)
        {
            // False tells the framework the menu was not changed after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item)
        {
            boolean retVal = false;

            switch (item.getItemId())
            {
                case R.id.action_delete:
                removeCheckedItems();
                // Finishing the mode closes the bar and clears the checked states.
                mode.finish();
                retVal = true;
                break;

                default:
                break;
            }

            return retVal;
        }

        @Override
        public void onDestroyActionMode(android.view.ActionMode mode)
        {
        }

        @Override
        public void onItemCheckedStateChanged(android.view.ActionMode mode, int position, long id, boolean checked)
        {
            // The checked count is passed both as the quantity that picks the plural form and as
            // the format argument.
            mode.setTitle(getResources().getQuantityString(R.plurals.x_items_selected, mListView.getCheckedItemCount(),
                    mListView.getCheckedItemCount()));
        }

        private void removeCheckedItems()
        {
            SQLiteDatabase db = GBVBDbHelper.getSharedWritableDatabase();
            SparseBooleanArray checkedPositions = mListView.getCheckedItemPositions();

            // Entries holding false are positions that were checked and then unchecked, so they
            // are skipped; keyAt gives the list position, which still matches mVideoList because
            // the list is not replaced until fetchVideos runs after the loop.
            for (int i = checkedPositions.size() - 1; i >= 0; i--)
            {
                if (checkedPositions.valueAt(i))
                {
                    int index = checkedPositions.keyAt(i);
                    LocalFileMetadata localFileMetadata = mVideoList.get(index);

                    LocalVideoManager.deleteDownloadedVideo(localFileMetadata.getPath());
                }
            }

            // Rescanning the disk, rather than removing entries, keeps the list equal to the files
            // actually left.
            fetchVideos();

            Intent broadcastIntent = new Intent(ACTION_DOWNLOADED_VIDEO_DELETED);
            broadcastIntent.setPackage(getActivity().getPackageName());

            getActivity().sendBroadcast(broadcastIntent);
        }
    };
    private NumberFormat mSizeFormatter = null;

    /**
     * Sizes always show exactly two decimals, e.g. 12.5 becomes "12.50".
     */
    public DownloadedVideosFragment()
    {
        mSizeFormatter = DecimalFormat.getInstance();
        mSizeFormatter.setMaximumFractionDigits(2);
        mSizeFormatter.setMinimumFractionDigits(2);
    }

    public static DownloadedVideosFragment newInstance()
    {
        return new DownloadedVideosFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // The retained instance keeps mVideoList and the registered receivers across configuration
        // changes, which is why onActivityCreated scans only when there is no saved state.
        setRetainInstance(true);

        mListAdapter = new VideoListAdapter();
        // Registered on the application context, so they stay active while the activity is
        // rebuilt; onDestroy must unregister both.
        getActivity().getApplicationContext().registerReceiver(mDownloadFinishedReceiver, new IntentFilter("action.com.elvizo.unofficial.gbvb.android.downloader.downloadManagerService.downloadComplete"));
        getActivity().getApplicationContext().registerReceiver(mWatchedStateChangedReceiver, new IntentFilter("com.elvizo.unofficial.gbvb.android.VideoDetailsFragment.watchedStateChanged"));
    }

    @Override
    public void onDestroy()
    {
        getActivity().getApplicationContext().unregisterReceiver(mDownloadFinishedReceiver);
        getActivity().getApplicationContext().unregisterReceiver(mWatchedStateChangedReceiver);
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // A host that does not implement the listener fails at once, with a message naming it.
            mListener = (GBVBUtilities.UIActionListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement GBVBUtilities.UIActionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_downloaded_videos, container, false);

        mListView = (ListView) rootView.findViewById(R.id.list);

        if (mListView != null)
        {
            mListView.setAdapter(mListAdapter);
            mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
            mListView.setOnItemClickListener(this);
            // Long press starts the multi-select action mode handled by mMultiChoiceModeListener.
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            mListView.setMultiChoiceModeListener(mMultiChoiceModeListener);
        }

        mEmptyView = rootView.findViewById(R.id.empty);

        if (mEmptyView != null)
        {
            // The retained list may already be filled when the view is recreated, so visibility is
            // set from it here and not only in fetchVideos.
            mEmptyView.setVisibility((mVideoList.size() > 0 ? View.GONE : View.VISIBLE));
        }

        return (rootView);
    }

    @Override
    public void onDestroyView()
    {
        // Dropping the view references stops the retained fragment from holding old views;
        // fetchVideos then skips the empty-view update.
        mListView = null;
        mEmptyView = null;

        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState == null)
        {
            fetchVideos();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Redraws on return so the watched dimming reflects progress made on other screens.
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public CharSequence getTitle()
    {
        return (getString(R.string.title_downloaded_videos));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (mListener != null)
        {
            LocalFileMetadata localFileMetadata = (LocalFileMetadata) parent.getItemAtPosition(position);

            try
            {
                // The "json" value comes either from the database row or from the placeholder map
                // built in fetchVideos; any exception below ends the click with no selection.
                JSONObject videoJSON = new JSONObject((String) localFileMetadata.getVideoData().get("json"));
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor prefsEditor = prefs.edit();

                // The file's quality is stored under the last-quality preference and applied
                // before the listener is told which video was chosen.
                prefsEditor.putInt(getString(R.string.pref_last_quality_key), localFileMetadata.getQuality().getValue());
                prefsEditor.apply();
                mListener.onVideoSelected(videoJSON);
            }
            catch (Exception e)
            {
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.downloaded_videos, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Starts true so the handled item reports itself consumed; only unknown items go to the
        // superclass.
        boolean retVal = true;

        switch (item.getItemId())
        {
            case R.id.action_show_download_manager:
            DownloadManagerActivity.showDownloadManager(getActivity());
            break;

            default:
            retVal = super.onOptionsItemSelected(item);
            break;
        }

        return (retVal);
    }

    public void fetchVideos()
    {
        SQLiteDatabase db = GBVBDbHelper.getSharedWritableDatabase();
        List<LocalFileMetadata> fileMetadataList = new ArrayList<>();
        List<File> localFiles = LocalVideoManager.getAllDownloadedVideos(getActivity());

        for (File localFile : localFiles)
        {
            // Splitting on "/" gives the path folders; the existing note below states the layout
            // the indexes rely on.
            String[] localFileParts = localFile.getAbsolutePath().split("/");

            try {
                // Paths end in .../<videoId>/<qualityId>/<file>
                String videoId = localFileParts[(localFileParts.length - 3)];
                String qualityId = localFileParts[(localFileParts.length - 2)];
                LocalFileMetadata localFileMetadata = new LocalFileMetadata();

                localFileMetadata.setPath(localFile.getAbsolutePath());
                // Ids are joined as text, not added: videoId "123" with qualityId "2" gives 1232.
                // Short paths or non-numeric folder names throw, and the catch below skips that
                // file.
                localFileMetadata.setLocalId(Long.parseLong(videoId + qualityId));
                localFileMetadata.setQuality(VideoQuality.fromInt(Integer.parseInt(qualityId)));

                // Decimal megabytes: 52,428,800 bytes gives 52.4288, formatted as "52.43".
                float sizeInMegabytes = localFile.length() / 1000000.0f;
                String formattedSize = mSizeFormatter.format(sizeInMegabytes);
                String qualityName = VideoQuality.getName(getActivity(), VideoQuality.fromInt(Integer.parseInt(qualityId)));

                localFileMetadata.setSubtitle(getString(R.string.downloaded_videos_list_item_subtitle, formattedSize, qualityName));

                Map<String, Object> videoMetadata = VideoEntry.getVideo(db, Long.parseLong(videoId));

                // With no database row, details are requested in the background while a
                // placeholder row is shown at once.
                if (videoMetadata == null)
                {
                    GBVBUtilities.fetchVideoDetails(Long.parseLong(videoId), new GBVBUtilities.OnOperationFinished()
                    {
                        @Override
                        public void onOperationFinished(final boolean success, Object extra)
                        {
                            if (success)
                            {
                                VideoEntry.addVideo(GBVBDbHelper.getSharedWritableDatabase(), (JSONObject) extra);
                                // The second scan finds the stored row and replaces the
                                // placeholder text.
                                fetchVideos();
                            }
                        }
                    });

                    JSONObject videoJSON = new JSONObject();

                    videoJSON.put("id", Long.parseLong(videoId));
                    videoJSON.put("name", getString(R.string.downloaded_videos_unknown_name, videoId));
                    videoJSON.put("user", getString(R.string.downloaded_videos_unknown_user));
                    videoJSON.put("deck", getString(R.string.downloaded_videos_unknown_deck));

                    // The placeholder has no "thumbnail" key, so getView shows no image for it;
                    // "_id" is an Integer here, which getView reads through Number.
                    videoMetadata = new HashMap<>();
                    videoMetadata.put("_id", Integer.parseInt(videoId));
                    videoMetadata.put("name", "Unknown Video");
                    videoMetadata.put("json", videoJSON.toString());
                }

                localFileMetadata.setVideoData(videoMetadata);
                fileMetadataList.add(localFileMetadata);
            }
            catch (Exception e)
            {
            }
        }

        // The adapter is told of the change only after the whole new list is in place.
        mVideoList = fileMetadataList;
        mListAdapter.notifyDataSetChanged();

        if (mEmptyView != null)
        {
            mEmptyView.setVisibility((mVideoList.size() > 0 ? View.GONE : View.VISIBLE));
        }
    }

    private class VideoListAdapter extends BaseAdapter
    {
        @Override
        public boolean hasStableIds()
        {
            // Ids come from the joined video and quality id, so two qualities of one video get
            // different ids.
            return true;
        }

        @Override
        public int getCount()
        {
            return (mVideoList.size());
        }

        @Override
        public Object getItem(int position)
        {
            return (mVideoList.get(position));
        }

        @Override
        public long getItemId(int position)
        {
            return (mVideoList.get(position).getLocalId());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;

            if (v == null)
            {
                LayoutInflater vi = (LayoutInflater) (getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                // A recycled convertView is reused; a new row is inflated only when none is given.
                v = vi.inflate(R.layout.downloaded_videos_list_item, null);
            }

            LocalFileMetadata localFileMetadata = (LocalFileMetadata) getItem(position);
            boolean isWatched = false;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // The preference defaults to true; when it is off, isWatched stays false and rows are
            // never dimmed.
            if (prefs.getBoolean(getString(R.string.pref_dim_watched_key), true))
            {
                SQLiteDatabase db = GBVBDbHelper.getSharedWritableDatabase();

                // Reading through Number works whether "_id" holds the placeholder Integer or
                // another numeric type.
                isWatched = ProgressEntry.getVideoIsWatched(db, ((Number) localFileMetadata.getVideoData().get("_id")).longValue());
            }

            TextView title = (TextView) v.findViewById(R.id.title);

            if (title != null)
            {
                title.setText((String) localFileMetadata.getVideoData().get("name"));
                // Disabled text views are how watched rows are dimmed.
                title.setEnabled(!isWatched);
            }

            TextView subtitle = (TextView) v.findViewById(R.id.subtitle);

            if (subtitle != null)
            {
                subtitle.setText(localFileMetadata.getSubtitle());
                subtitle.setEnabled(!isWatched);
            }

            ImageView thumbnail = (ImageView) v.findViewById(R.id.thumbnail);

            if (thumbnail != null)
            {
                URL image = null;

                try
                {
                    // A missing or malformed thumbnail makes the URL constructor throw; image
                    // stays null and the row has no picture.
                    image = new URL((String) localFileMetadata.getVideoData().get("thumbnail"));
                }
                catch (Exception e)
                {
                }

                // Cancelling the pending load and clearing the bitmap stops a recycled view from
                // showing the previous row's image.
                ImageLoader.getInstance().cancelDisplayTask(thumbnail);
                thumbnail.setImageBitmap(null);

                if (image != null)
                {
                    ImageLoader.getInstance().displayImage(image.toString(), thumbnail);
                }
            }

            return (v);
        }
    }

    /**
     * Row data for one file; the adapter reads it, and fetchVideos fills it.
     */
    private class LocalFileMetadata
    {
        private String mPath;
        private long mLocalId;
        private VideoQuality mQuality;
        private String mSubtitle;
        private Map<String, Object> mVideoData;

        public String getPath()
        {
            return (mPath);
        }

        public void setPath(String path)
        {
            mPath = path;
        }

        public long getLocalId()
        {
            return (mLocalId);
        }

        public void setLocalId(long localId)
        {
            mLocalId = localId;
        }

        public VideoQuality getQuality()
        {
            return (mQuality);
        }

        public void setQuality(VideoQuality quality)
        {
            mQuality = quality;
        }

        public String getSubtitle()
        {
            return (mSubtitle);
        }

        public void setSubtitle(String subtitle)
        {
            mSubtitle = subtitle;
        }

        public Map<String, Object> getVideoData()
        {
            return (mVideoData);
        }

        public void setVideoData(Map<String, Object> videoData)
        {
            mVideoData = videoData;
        }
    };
}
