/*
 * Shows the details of one video passed in as a parcelable argument (title, byline, description,
 * runtime, thumbnail) and lets the user pick a quality, play it in the app, in an external player
 * or on YouTube, queue a download, or mark it as watched. onCreate reads the argument, restores
 * the last used quality and opens the database on a background task whose completion refreshes the
 * runtime. Between onStart and onStop the fragment is bound to the download queue service and
 * listens for queue changes and deleted files, and each of these rebuilds the quality spinner. The
 * spinner adapter labels qualities as saved or saving, and the selection listener enables the
 * buttons and stores the choice. A missing video leaves mVideo null, and the controls are then
 * disabled.
 */
package com.elvizo.unofficial.gbvb.android.fragments;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.elvizo.unofficial.defusalkit.objects.DKVideo;
import com.elvizo.unofficial.gbvb.android.DetailActivity;
import com.elvizo.unofficial.gbvb.android.PlayerActivity;
import com.elvizo.unofficial.gbvb.android.R;
import com.elvizo.unofficial.gbvb.android.database.GBVBDbHelper;
import com.elvizo.unofficial.gbvb.android.downloader.DownloadQueueService;
import com.elvizo.unofficial.gbvb.android.helpers.DKVideoUtils;
import com.elvizo.unofficial.gbvb.android.helpers.LocalVideoManager;
import com.elvizo.unofficial.gbvb.android.helpers.SettingsManager;
import com.elvizo.unofficial.gbvb.android.helpers.VideoDetailsUtils;
import com.elvizo.unofficial.gbvb.android.helpers.VideoQuality;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.AdapterView;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.Spinner;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

public class VideoDetailsFragment extends Fragment {
    
    /**
     * Broadcast action sent after the video is marked from the options menu, so other components
     * can react.
     */
    public static final String VIDEO_MARKD_AS_WATCHED = "action.com.elvizo.unofficial.gbvb.android.fragments.VideoDetailsFragment.VideoMarkedAsWatched";
    /**
     * Argument key for the video parcelable; the player intents below use the same literal
     * "dkvideo" as their extra key.
     */
    public static final String KEY_DKVIDEO = "dkvideo";

    private DKVideo mVideo;
    /**
     * A VideoQuality constant, seeded from the last saved setting and replaced on each spinner
     * selection; play, download and the initial spinner selection all read it.
     */
    private int mQuality;

    private ServiceConnection mConnection = null;
    /**
     * Null until the queue service connects and again after it disconnects, so every queue lookup
     * first checks it.
     */
    private DownloadQueueService.DownloadQueueBinder mBinder = null;
    private BroadcastReceiver mVideosChangedReceiver;
    private SQLiteOpenHelper mDbHelper;
    /**
     * Stays null until the background open finishes, which is why runtime updates and mark-as-read
     * check it before use.
     */
    private SQLiteDatabase mDb = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Needed for onCreateOptionsMenu to be called, which supplies the mark-as-read item.
        setHasOptionsMenu(true);
        
        // The boolean result is ignored; without arguments or a parcelable, mVideo stays null and
        // the null branches elsewhere take over.
        getBundledData();
        mQuality = SettingsManager.getInstance(getActivity()).getLastQuality();
        mVideosChangedReceiver = new VideosChangedReceiver();
        // Created once and reused, because unbindService in onStop must receive the same
        // connection passed to bindService in onStart.
        mConnection = new DownloadQueueConnection();
        openDatabase();
    }
    
    
    @Override
    public void onDestroy() {
      // Closing the helper also closes the database handle that the background task obtained from
      // it.
      if (mDbHelper != null) {
            mDbHelper.close();
        }
      super.onDestroy();
    }


    /**
     * Loads mVideo from the fragment arguments and returns true only when a video was found.
     */
    private boolean getBundledData() {
        Bundle extras = getArguments();
        if (extras == null) {
            return false;
        } else {
            mVideo = extras.getParcelable(KEY_DKVIDEO);
            return mVideo != null;
        }
    }
    
    /**
     * getWritableDatabase can create or upgrade the database on disk, so it runs on a background
     * task instead of the main thread.
     */
    private void openDatabase() {
        mDbHelper = new GBVBDbHelper(getActivity());
        
        AsyncTask<Void, Void, Void> dbOpener = new AsyncTask<Void, Void, Void>() {
            
            @Override
            protected Void doInBackground(Void... params) {
                mDb = mDbHelper.getWritableDatabase();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The view may have been built before mDb existed, when updateRuntime returned
                // without doing anything, so the runtime is filled in here.
                updateRuntime(null);
            }
            
        };
        
        try {
            // The serial executor keeps this task from running alongside others; on platforms
            // without executeOnExecutor the call throws and the plain execute() is used instead.
            dbOpener.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } catch (Throwable t) {
            dbOpener.execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set only when hosted by DetailActivity, so a host showing several fragments
        // keeps its own title.
        if (getActivity() instanceof DetailActivity) {
            if (mVideo != null) {
                getActivity().setTitle(getTitle());
            }
        }
        // Files may have been saved or deleted while paused, so the saved and saving labels and
        // the runtime are refreshed.
        updateAvailableQualities();
        updateRuntime(null);
    }
    
    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(getActivity(), DownloadQueueService.class);
        // BIND_ABOVE_CLIENT needs API 14, hence the TargetApi annotation; without BIND_AUTO_CREATE
        // the bind does not start the service, so onServiceConnected fires only once the service
        // is running.
        getActivity().bindService(intent, mConnection, Context.BIND_ABOVE_CLIENT);
        // One receiver instance is registered for both actions, so the single unregisterReceiver
        // call in onStop removes both.
        getActivity().registerReceiver(mVideosChangedReceiver, 
                new IntentFilter("action.com.elvizo.unofficial.gbvb.android.downloadQueue.queueChanged"));
        getActivity().registerReceiver(mVideosChangedReceiver, 
                new IntentFilter("action.com.elvizo.unofficial.gbvb.android.helpers.LocalVideoManager.FileDeleted"));
    }
    
    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(mVideosChangedReceiver);
        getActivity().unbindService(mConnection);
    }
    
    /**
     * Returns an empty string when no video was supplied.
     */
    public String getTitle() {
        if (mVideo != null) {
            return mVideo.getName();
        } else {
            return "";
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.video_details, container, false);

        if (mVideo != null) {
            ((TextView) v.findViewById(R.id.title)).setText(mVideo.getName());
            ((TextView) v.findViewById(R.id.byline)).setText(
                    getString(
                            R.string.video_byline, 
                            VideoDetailsUtils.getRealName(mVideo.getUser()), 
                            VideoDetailsUtils.getDateString(mVideo.getPublishDate())));
            ((TextView) v.findViewById(R.id.description)).setText(mVideo.getDeck());
            // Does nothing until the database has opened; onPostExecute repeats the call later.
            updateRuntime(v);
    
            ((ImageButton) v.findViewById(R.id.playButton)).setOnClickListener(new OnPlayButtonClickListener());
            ((ImageButton) v.findViewById(R.id.playButton)).setOnLongClickListener(new onPlayButtonLongClickListener());
            ((ImageButton) v.findViewById(R.id.downloadButton)).setOnClickListener(new OnDownloadButtonClickListener());
    
            ((Spinner) v.findViewById(R.id.qualitySpinner)).setOnItemSelectedListener(new OnSpinnerSelectedListener());
            
            // The small image is used by default, and the larger one on extra-large or at least
            // hdpi screens.
            String imgUrl = mVideo.getImage().getSmallUrl();
            if (getResources().getBoolean(R.bool.device_display_at_least_xlarge) || getResources().getBoolean(R.bool.device_display_at_least_hdpi)) {
                imgUrl = mVideo.getImage().getSuperUrl();
            }
    
            DisplayImageOptions options;
            // The placeholder shows while loading, and memory and disk caching avoid refetching
            // when the view is recreated.
            options = new DisplayImageOptions.Builder()
            .showStubImage(R.drawable.placeholder_small)
            .cacheInMemory()
            .cacheOnDisc()
            .build();
    
            ImageLoader.getInstance().displayImage(imgUrl, (ImageView)v.findViewById(R.id.icon), options);
        } else {
            // Without a video nothing can be played or downloaded, so every control is disabled
            // and only the placeholder image is shown.
            v.findViewById(R.id.playButton).setEnabled(false);
            v.findViewById(R.id.downloadButton).setEnabled(false);
            v.findViewById(R.id.qualitySpinner).setEnabled(false);
            
            ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.placeholder_small);
        }
        // Reached with or without a video; with a null video every quality is listed, but the
        // adapter renders blank labels.
        updateAvailableQualities(mVideo, ((Spinner)v.findViewById(R.id.qualitySpinner)));
        return v;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.video_details, menu);
    }
    

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Marking needs a video id, so the item is hidden when there is none.
        menu.findItem(R.id.menu_mark_as_read).setVisible(mVideo != null);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_mark_as_read:
            // When the database is not open yet, the tap is silently ignored but still reported as
            // handled by returning true.
            if (mDb != null && mVideo != null) {
                // Stores a progress of 0 for this video, then tells the user, broadcasts the
                // action and closes a standalone DetailActivity.
                GBVBDbHelper.setProgress(mDb, mVideo.getId(), 0);
                Toast.makeText(getActivity(), getString(R.string.marked_as_read), Toast.LENGTH_SHORT).show();
                getActivity().sendBroadcast(new Intent(VIDEO_MARKD_AS_WATCHED));
                if (getActivity() instanceof DetailActivity) {
                    getActivity().finish();
                }
            }
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Falls back to the fragment's own view when none is passed, and skips the update while the
     * video, database or view is missing; the stored progress is divided by 1000 and passed with
     * the length in seconds.
     */
    private void updateRuntime(View v) {
        if (mVideo != null && mDb != null) {
            if (v == null) {
                v = getView();
            }
            if (v != null) {
                ((TextView)v.findViewById(R.id.runtime)).setText(VideoDetailsUtils.getRuntime(getActivity(), GBVBDbHelper.getProgress(mDb, mVideo.getId()) / 1000, mVideo.getLengthSeconds()));
            }
        }
    }


    /**
     * Rebuilds the spinner for the current video once a view exists, from onResume, the receiver
     * and the service connection.
     */
    private void updateAvailableQualities() {
        if (mVideo != null && getView() != null) {
            updateAvailableQualities(mVideo, (Spinner) getView().findViewById(R.id.qualitySpinner));
        }
    }


    /**
     * Builds a fresh adapter each call, listing qualities in the order mobile, low, high, HD,
     * YouTube and only those the video has a source for.
     */
    private void updateAvailableQualities(DKVideo video, Spinner spinner) {
        if (spinner != null) {
            ArrayAdapter<Integer> qualityAdapter = new QualitySpinnerAdapter(getActivity(), R.layout.video_quality_spinner_item);
    
            // without a video every quality is listed
            if (video == null || DKVideoUtils.getMobileUrl(video) != null) {
                qualityAdapter.add(VideoQuality.MOBILE);
            }
            if (video == null || video.getLowUrl() != null) {
                qualityAdapter.add(VideoQuality.LOW);
            }
            if (video == null || video.getHighUrl() != null) {
                qualityAdapter.add(VideoQuality.HIGH);
            }
            if (video == null || video.getHdUrl() != null) {
                qualityAdapter.add(VideoQuality.HD);
            }
            if (video == null || video.getYouTubeId() != null) {
                qualityAdapter.add(VideoQuality.YOUTUBE);
            }
    
            spinner.setAdapter(qualityAdapter);
            // Reselects the remembered quality; with only low and high sources the list is [LOW,
            // HIGH], so a remembered HIGH selects position 1.
            spinner.setSelection(qualityAdapter.getPosition(mQuality));
        }
    }
    
    /**
     * Hands the video and the chosen quality to the in-app player as extras.
     */
    private void playInApp() {
        Intent i = new Intent(getActivity(), PlayerActivity.class);
        i.putExtra("dkvideo", mVideo);
        i.putExtra("quality", mQuality);
        startActivity(i);
    }
    
    /**
     * Prefers a downloaded file at the chosen quality and otherwise streams from the source URL.
     */
    private void playExternal() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        String src = LocalVideoManager.getPathTo(mVideo, mQuality, getActivity());
        if (src != null) {
            i.setDataAndType(Uri.fromFile(new File(src)), "video/*");
        } else {
            i.setDataAndType(Uri.parse(LocalVideoManager.getSourceUrl(mVideo, mQuality, getActivity())), "video/*");
        }
        try {
            startActivity(i);
        } catch (ActivityNotFoundException anf) {
            Toast.makeText(getActivity(), getString(R.string.no_external_player), Toast.LENGTH_SHORT).show();
            Intent j = new Intent(getActivity(), PlayerActivity.class);
            j.putExtra("dkvideo", mVideo);
            j.putExtra("quality", mQuality);
            startActivity(j);
        }
    }

    /**
     * Fired on queue changes and file deletions; it rebuilds the spinner so the saved and saving
     * labels and the selection stay current.
     */
    private class VideosChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateAvailableQualities();
        }

    }

    private class OnSpinnerSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The adapter holds Integer quality constants, so the item unboxes directly to the
            // selected quality.
            int quality = (Integer) parent.getItemAtPosition(position);
            if (mVideo != null) {
                boolean playEnabled = false;
                boolean downloadEnabled = (mVideo.getHdUrl() != null && LocalVideoManager.getPathTo(mVideo, quality, getActivity()) == null);
                // The queued check needs the service binder; before it connects, a queued quality
                // can still show an enabled download button.
                if (mBinder != null) {
                    downloadEnabled &= !LocalVideoManager.isEnqueued(mVideo, quality, getActivity(), mBinder);
                }
    
                switch (quality) {
                case VideoQuality.MOBILE:
                    playEnabled = (DKVideoUtils.getMobileUrl(mVideo) != null);
                    downloadEnabled &= (DKVideoUtils.getMobileUrl(mVideo) != null);
                    break;
    
                case VideoQuality.LOW:
                    playEnabled = (mVideo.getLowUrl() != null);
                    downloadEnabled &= (mVideo.getLowUrl() != null);
                    break;
    
                case VideoQuality.HIGH:
                    playEnabled = (mVideo.getHighUrl() != null);
                    downloadEnabled &= (mVideo.getHighUrl() != null);
                    break;
    
                case VideoQuality.HD:
                    playEnabled = (mVideo.getHdUrl() != null);
                    downloadEnabled &= (mVideo.getHdUrl() != null);
                    break;
    
                case VideoQuality.YOUTUBE:
                    playEnabled = (mVideo.getYouTubeId() != null);
                    // YouTube streams have no downloadable file, so download is always disabled
                    // for this quality.
                    downloadEnabled &= false;
                    break;
                }
    
                getView().findViewById(R.id.playButton).setEnabled(playEnabled);
                getView().findViewById(R.id.downloadButton).setEnabled(downloadEnabled);
    
                // Persisted so the next details screen opens on the same quality.
                SettingsManager.getInstance(getActivity()).setLastQuality(quality);
            }
            // Updated even without a video, so play and download use whatever is currently
            // selected.
            mQuality = quality;
        }
    
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // nothing to do here
        }
    }
    
    private class OnPlayButtonClickListener implements View.OnClickListener {
    
        @Override
        public void onClick(View v) {
            // YouTube videos open the watch URL in whichever app handles it, ignoring the
            // internal-player setting.
            if (mQuality == VideoQuality.YOUTUBE) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + mVideo.getYouTubeId())));
            } else if (!SettingsManager.getInstance(getActivity()).getPlayInternal()) {
                playExternal();
            } else {
                playInApp();
            }
        }
    }


    /**
     * The long press inverts the tap: it opens the external player when play-internal is on and
     * the in-app player when it is off.
     */
    private class onPlayButtonLongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            if (mQuality == VideoQuality.YOUTUBE) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + mVideo.getYouTubeId())));
            } else if (SettingsManager.getInstance(getActivity()).getPlayInternal()) {
                playExternal();
            } else {
                playInApp();
            }
            return true;
        }
    }

    private class OnDownloadButtonClickListener implements View.OnClickListener {
    
        @Override
        public void onClick(View v) {
            // downloadVideo reports whether the video was added to the queue, and the toast
            // reflects that result.
            if (LocalVideoManager.downloadVideo(mVideo, mQuality, getActivity())) {
                Toast.makeText(getActivity(), R.string.add_to_queue_succeeded, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.add_to_queue_failed, Toast.LENGTH_SHORT).show();
            }
    
        }
    }

    /**
     * Renders quality constants as names, adding a saved marker when a local file exists and
     * otherwise a saving marker when the quality is queued.
     */
    private class QualitySpinnerAdapter extends ArrayAdapter<Integer> {

        public QualitySpinnerAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }
        
        /**
         * The closed spinner uses the selected layout and the dropdown uses the item layout; both
         * label rows the same way.
         */
        public View getView (int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.video_quality_spinner_selected, null);
            }
            
            String display = VideoQuality.getName(getActivity(), getItem(position));
            if (mVideo != null) {
                if (LocalVideoManager.getPathTo(mVideo, getItem(position), getActivity()) != null) {
                    display = getString(R.string.quality_saved, display);
                } else if (mBinder != null && LocalVideoManager.isEnqueued(mVideo, getItem(position), getActivity(), mBinder)) {
                    display = getString(R.string.quality_saving, display);
                }
            }
            
            ((TextView)v.findViewById(R.id.title)).setText((mVideo != null) ? display : "");
            
            return v;
        }
        
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.video_quality_spinner_item, null);
            }
            
            String display = VideoQuality.getName(getActivity(), getItem(position));
            if (mVideo != null) {
                if (LocalVideoManager.getPathTo(mVideo, getItem(position), getActivity()) != null) {
                    display = getString(R.string.quality_saved, display);
                } else if (mBinder != null && LocalVideoManager.isEnqueued(mVideo, getItem(position), getActivity(), mBinder)) {
                    display = getString(R.string.quality_saving, display);
                }
            }
            
            ((TextView)v.findViewById(R.id.title)).setText((mVideo != null) ? display : "");
            
            return v;
        }
    }

    /**
     * On connect it stores the binder and rebuilds the spinner so queued qualities show as saving;
     * on disconnect it clears the binder so queue checks are skipped.
     */
    private class DownloadQueueConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            mBinder = (DownloadQueueService.DownloadQueueBinder)binder;
            updateAvailableQualities();
        }
    
        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBinder = null;
        }
    
    }

}
