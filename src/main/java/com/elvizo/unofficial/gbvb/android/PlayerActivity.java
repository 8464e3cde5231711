/*
 * Plays one video full-screen in a VideoView and remembers how far the viewer got. It is launched
 * through showPlayer with a name, URL and id, and onCreate sets up the player and the window
 * before starting playback. Playback starts from the stored progress for that id. Progress is
 * saved to the database on pause and restored on resume, each time rewinding a few seconds. After
 * the player is prepared, the system bars hide one second after focus returns or the media
 * controls close, and they reappear while the controls show. When the video ends, a stream simply
 * closes, while a local file first prompts the user to delete it.
 */
package com.elvizo.unofficial.gbvb.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.VideoView;

import com.elvizo.unofficial.gbvb.android.database.GBVBDbHelper;
import com.elvizo.unofficial.gbvb.android.database.ProgressEntry;
import com.elvizo.unofficial.gbvb.android.subclasses.MediaControllerPlus;
import com.elvizo.unofficial.gbvb.android.utils.LocalVideoManager;

public class PlayerActivity extends Activity implements MediaControllerPlus.MediaControllerVisibilityListener {
    private final static String ARG_VIDEO_NAME = "videoName";
    private final static String ARG_VIDEO_URL = "videoUrl";
    private final static String ARG_VIDEO_ID = "videoId";

    /**
     * Milliseconds between focus or a controls change and hiding the system bars.
     */
    private final static int SYSTEM_UI_HIDE_DELAY = 1000;

    private String mVideoName = null;
    private String mVideoUrl = null;
    private Long mVideoId = null;

    private VideoView mVideoView = null;
    private MediaControllerPlus mMediaController = null;
    private View mDecorView = null;


    /**
     * Whether the video was playing when onPause ran, so onResume only restarts playback the user
     * had not paused.
     */
    private boolean mPlaying = false;
    /**
     * Set once the player reports it is prepared and never cleared; until then progress is neither
     * saved nor restored, and hideSystemUI does nothing.
     */
    private boolean mPlaybackStarted = false;

    /**
     * Every message posted here uses what = 0, so removeMessages(0) elsewhere cancels any pending
     * hide. Because the Handler is built as a field, it binds to the main thread's looper.
     */
    private final Handler mHideHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            hideSystemUI();
        }
    };

    /**
     * The id is needed as well as the name and URL, because it keys the saved progress row.
     */
    public static void showPlayer(Context context, String name, String url, Long id)
    {
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtra(ARG_VIDEO_NAME, name);
        intent.putExtra(ARG_VIDEO_URL, url);
        intent.putExtra(ARG_VIDEO_ID, id);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // With rotation lock on, the screen may turn between the two landscape orientations but
        // never to portrait.
        boolean locked = prefs.getBoolean(getString(R.string.pref_rotation_lock_key), false);
        if (locked)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // Volume keys change media volume rather than ringer volume while the player is in front;
        // the dialogs below set the same stream for their own windows.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Intent activityIntent = getIntent();
        Bundle extras = activityIntent.getExtras();
        if (extras != null)
        {
            mVideoName = extras.getString(ARG_VIDEO_NAME);
            mVideoUrl = extras.getString(ARG_VIDEO_URL);
            // getLong returns a primitive, 0 when the key is absent, so once extras exist the
            // boxed mVideoId is non-null.
            mVideoId = extras.getLong(ARG_VIDEO_ID);
        }

        if (mVideoName != null && mVideoUrl != null && mVideoId != null )
        {
            setTitle(mVideoName);

            // The up arrow is handled in onOptionsItemSelected as a back press.
            getActionBar().setDisplayHomeAsUpEnabled(true);

            // The order matters. configurePlayer creates mMediaController before
            // configureFullscreen registers a listener that shows it, and configureFullscreen sets
            // mDecorView before showSystemUI uses it.
            configurePlayer();

            configureFullscreen();

            showSystemUI();

            playVideo();
        }
        else
        {
            finish();
        }
    }

    @Override
    protected void onPause()
    {
        // Before onPrepared has run there is no meaningful position, so nothing is saved.
        if (mVideoView != null && mPlaybackStarted == true)
        {
            int progress = mVideoView.getCurrentPosition();
            // Near the end, progress is stored as 0 so the next viewing restarts. With a 60000 ms
            // duration and a 56000 ms position, 61000 >= 60000 stores 0. This also covers
            // onCompletion's finish(), which leads to onPause at the very end.
            if (progress + 5000 >= mVideoView.getDuration())
            {
                progress = 0;
            }

            ProgressEntry.setProgress(GBVBDbHelper.getSharedWritableDatabase(), mVideoId, progress);

            // The state must be read before pause(), since pause() makes isPlaying false.
            mPlaying = mVideoView.isPlaying();
            mVideoView.pause();
        }

        mHideHandler.removeMessages(0);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (mVideoView != null && mPlaybackStarted == true)
        {
            int previousPosition = ProgressEntry.getProgress(GBVBDbHelper.getSharedWritableDatabase(),
                    mVideoId);

            if (previousPosition >= 0)
            {
                // Rewinds 3 s for context, clamped at zero: a stored 45000 seeks to 42000, and a
                // stored 2000 seeks to 0. Only a non-negative stored value causes a seek.
                mVideoView.seekTo(Math.max(0,previousPosition - 3000));
            }

            if (mPlaying == true)
            {
                mVideoView.start();
            }

            // Restarts the countdown to hide the bars, since onPause cancelled any pending hide.
            delayedHide(SYSTEM_UI_HIDE_DELAY);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Up behaves like Back and leaves the player rather than opening a parent screen.
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void configurePlayer()
    {
        mVideoView = (VideoView) findViewById(R.id.videoView);

        // setListener returns the controller itself, so it is stored in mMediaController as it is
        // attached; its visibility changes arrive in onMediaControlsVisibilityChanged.
        mVideoView.setMediaController(
                mMediaController = new MediaControllerPlus(this).setListener(this));
        mVideoView.setOnErrorListener(new VideoViewErrorListener());
        mVideoView.setOnPreparedListener(new VideoViewPreparedListener());
        mVideoView.setOnCompletionListener(new VideoViewCompletionListener());

        try
        {
            // Throwable rather than Exception is caught because a missing platform method surfaces
            // as a linkage Error.
            mVideoView.setOnInfoListener(new VideoViewInfoListener());
        }
        catch (Throwable ex)
        {
            // VideoView.setOnInfoListener is missing on older platforms
        }
    }

    private void playVideo()
    {
        try
        {
            Uri videoUri = Uri.parse(mVideoUrl);

            // Setting the URI begins preparing asynchronously; onPrepared or onError reports the
            // outcome.
            mVideoView.setVideoURI(videoUri);

            int previousPosition = ProgressEntry.getProgress(GBVBDbHelper.getSharedWritableDatabase(),
                    mVideoId);

            // The saved position is applied before start() with the same 3 s rewind as onResume.
            if (previousPosition >= 0)
            {
                mVideoView.seekTo(Math.max(0,previousPosition - 3000));
            }

            mVideoView.start();
        }
        catch(Exception ex)
        {
            // Either OK or dismissing the dialog closes the player, so a failed video never leaves
            // an empty screen.
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.playback_failed_title)
                    .setMessage(R.string.playback_failed_exception)
                    .setCancelable(true)
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    PlayerActivity.this.finish();
                                }
                            }
                    )
                    .setNeutralButton(R.string.dialog_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PlayerActivity.this.finish();
                                }
                            }
                    )
                    .create();

            dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            dialog.show();
        }
    }

    private void configureFullscreen()
    {
        mDecorView = getWindow().getDecorView();
        // Before KitKat there is no immersive mode, so a touch that brings the bars back clears
        // the hide flags; when the visibility drops to no flags at all, the media controls show
        // with the bars.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            mDecorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                                mMediaController.show();
                            }
                        }
                    });
        }

        // For API levels Honeycomb through Jelly Bean with the alternate fullscreen preference,
        // the window is laid out over the status bar area so toggling FLAG_FULLSCREEN does not
        // resize the content.
        if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT &&
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean alternate = prefs.getBoolean(getString(R.string.pref_alternate_fullscreen_key), false);
            if (alternate)
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            }
        }
    }

    private void delayedHide(int delayMillis)
    {
        // Clearing first restarts the countdown rather than queueing another hide: calls at t=0
        // and t=500 hide once, at t=1500.
        mHideHandler.removeMessages(0);
        mHideHandler.sendEmptyMessageDelayed(0, delayMillis);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus)
        {
            delayedHide(SYSTEM_UI_HIDE_DELAY);
        }
        else
        {
            // When focus goes to a dialog or the notification shade, the pending hide is cancelled
            // so the bars are not pulled away underneath it.
            mHideHandler.removeMessages(0);
        }
    }

    @Override
    public void onMediaControlsVisibilityChanged(boolean visible)
    {
        // Ignored without focus, for example while an error dialog is up.
        if (hasWindowFocus())
        {
            if (visible)
            {
                showSystemUI();
            }
            else
            {
                delayedHide(SYSTEM_UI_HIDE_DELAY);
            }
        }
    }

    private void hideSystemUI()
    {
        // A no-op until prepared, so the bars stay visible while the video loads.
        if (mPlaybackStarted == true)
        {
            // KitKat and later use immersive mode, so a swipe reveals the bars without clearing
            // the hide flags. Jelly Bean uses low profile with the same layout flags. Ice Cream
            // Sandwich has no layout flags, so the action bar is hidden by hand. Honeycomb gets
            // only the alternate window flag below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                mDecorView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                mDecorView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE);
                getActionBar().hide();
            }

            if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT &&
                    Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                boolean alternate = prefs.getBoolean(getString(R.string.pref_alternate_fullscreen_key), false);
                if (alternate)
                {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
        }
    }

    private void showSystemUI()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The layout flags stay set while the hide flags are cleared, so the video keeps the
            // same size whether or not the bars are visible.
            mDecorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE|
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // This reverses the explicit getActionBar().hide() used on Ice Cream Sandwich.
            getActionBar().show();
        }

        if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT &&
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean alternate = prefs.getBoolean(getString(R.string.pref_alternate_fullscreen_key), false);
            if (alternate)
            {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    private class VideoViewInfoListener implements MediaPlayer.OnInfoListener
    {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            // The progress bar serves as a buffering spinner. Returning false leaves the event
            // unmarked as handled.
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
            {
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            }
            else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
            {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
            }
            return false;
        }
    }

    private class VideoViewPreparedListener implements MediaPlayer.OnPreparedListener
    {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // From here on, onPause and onResume save and restore progress and hideSystemUI takes
            // effect.
            mPlaybackStarted = true;

            findViewById(R.id.progressBar).setVisibility(View.GONE);

            delayedHide(SYSTEM_UI_HIDE_DELAY);
        }
    }

    private class VideoViewErrorListener implements MediaPlayer.OnErrorListener
    {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {

            findViewById(R.id.progressBar).setVisibility(View.GONE);

            AlertDialog dialog = new AlertDialog.Builder(PlayerActivity.this)
                    .setTitle(R.string.playback_failed_title)
                    .setMessage(R.string.playback_failed_error)
                    .setCancelable(true)
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    PlayerActivity.this.finish();
                                }
                            }
                    )
                    .setNeutralButton(R.string.dialog_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PlayerActivity.this.finish();
                                }
                            }
                    )
                    .create();

            dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            dialog.show();

            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        }
    }

    private class VideoViewCompletionListener implements MediaPlayer.OnCompletionListener
    {
        @Override
        public void onCompletion(MediaPlayer mp)
        {
            Uri uri = Uri.parse(mVideoUrl);
            // A URL with a scheme, such as http, is treated as a stream and simply closes. A bare
            // path such as /sdcard/v.mp4 parses with a null scheme and is treated as a downloaded
            // file.
            if (uri.getScheme() != null)
            {
                PlayerActivity.this.finish();
            }
            else
            {
                AlertDialog dialog = new AlertDialog.Builder(PlayerActivity.this)
                        .setTitle(R.string.playback_complete_title)
                        .setMessage(R.string.delete_prompt)
                        .setCancelable(true)
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        PlayerActivity.this.finish();
                                    }
                                }
                        )
                        .setPositiveButton(R.string.dialog_yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only the Yes button deletes the file; No and cancel just
                                        // close the player.
                                        LocalVideoManager.deleteDownloadedVideo(mVideoUrl);
                                        PlayerActivity.this.finish();
                                    }
                                }
                        )
                        .setNegativeButton(R.string.dialog_no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        PlayerActivity.this.finish();
                                    }
                                }
                        )
                        .create();

                dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                dialog.show();
            }
        }
    }
}
