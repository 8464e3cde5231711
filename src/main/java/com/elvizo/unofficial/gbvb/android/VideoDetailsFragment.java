/*
 * Shows the details of one video whose JSON arrives as an argument string: title, byline,
 * description, runtime with saved progress, thumbnail, and a spinner of the qualities that have a
 * remote source or a downloaded file. Play, long-press play and download hand the video data and
 * the chosen quality to the hosting activity, which must implement the listener. Menu actions open
 * or share the site URL, set or clear the watched state in the progress table and broadcast the
 * change, or add the video to a playlist through a picker dialog that can lead into a create
 * dialog. Two receivers, registered in onResume and unregistered in onPause, rebuild the spinner
 * when downloads finish or are deleted. The chosen quality is saved to default shared preferences
 * and read back in onCreate.
 */
package com.elvizo.unofficial.gbvb.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elvizo.unofficial.gbvb.android.database.GBVBDbHelper;
import com.elvizo.unofficial.gbvb.android.database.PlaylistEntry;
import com.elvizo.unofficial.gbvb.android.database.PlaylistMemberEntry;
import com.elvizo.unofficial.gbvb.android.database.ProgressEntry;
import com.elvizo.unofficial.gbvb.android.database.VideoEntry;
import com.elvizo.unofficial.gbvb.android.helpers.VideoDetailsUtils;
import com.elvizo.unofficial.gbvb.android.subclasses.SetTitleOnResumeFragment;
import com.elvizo.unofficial.gbvb.android.utils.GBVBUtilities;
import com.elvizo.unofficial.gbvb.android.utils.JSONObjectUtils;
import com.elvizo.unofficial.gbvb.android.utils.LocalVideoManager;
import com.elvizo.unofficial.gbvb.android.utils.VideoQuality;
import com.elvizo.unofficial.gbvb.android.utils.ViewIdGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class VideoDetailsFragment extends SetTitleOnResumeFragment {
    /**
     * Bundle key for the raw video JSON; newInstance writes it and onCreate reads it back.
     */
    private static final String ARG_VIDEO_JSON_STRING = "videoJsonString";
    /**
     * Stays null when arguments are missing or the JSON fails to parse; the view, menu and update
     * methods check for null and then disable controls or add nothing.
     */
    private JSONObject mVideoData = null;
    /**
     * Quality handed to play and download. selectInitialQuality sets it in onCreate, and spinner
     * selections change it later; it is INVALID when no source or download exists for any quality.
     */
    private VideoQuality mSelectedQuality;
    /**
     * Hosting activity, cast in onAttach and cleared in onDetach; every click handler checks it
     * for null before calling it.
     */
    private GBVBUtilities.UIActionListener mListener;
    /**
     * Playlists read when the picker opens, kept so the item click handler can map the tapped
     * index back to a playlist row.
     */
    private List<Map<String, Object>> mPlaylists;
    /**
     * Whichever dialog was shown last, picker or create, so onDestroyView can dismiss it and the
     * create dialog's Done key can press its own OK button.
     */
    private AlertDialog mDialog;
    /**
     * Generated id of the name field in the create dialog; the OK handler uses it to find the
     * field through the dialog.
     */
    private Integer mDialogEditTextId;

    /**
     * Action of the broadcast sent, limited to this app's package, after the menu marks the video
     * watched or unwatched.
     */
    public static final String ACTION_WATCHED_STATE_CHANGED = "com.elvizo.unofficial.gbvb.android.VideoDetailsFragment.watchedStateChanged";

    // The downloadFinishedReceiver notifies us that downloads have completed, so we update
    // our video quality spinner.
    private BroadcastReceiver mDownloadFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The fragment's view can be absent, so the spinner is rebuilt only when one exists.
            if (getView() != null) {
                updateQualitySpinner(getView());
            }
        }
    };

    // The mDownloadDeletedReceiver notifies us that downloads have been deleted, so we update
    // our video quality spinner.
    private BroadcastReceiver mDownloadDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getView() != null) {
                updateQualitySpinner(getView());
            }
        }
    };

    /**
     * Only the raw string is stored; parsing waits until onCreate, so the arguments carry plain
     * text.
     */
    public static VideoDetailsFragment newInstance(String videoJsonString) {
        VideoDetailsFragment fragment = new VideoDetailsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_VIDEO_JSON_STRING, videoJsonString);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected CharSequence getTitle() {
        // Title string the superclass shows; only the resource is chosen here.
        return getString(R.string.title_video_details);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            try {
                // Any parse failure is swallowed and leaves mVideoData null, which later turns
                // into disabled controls and an empty menu.
                mVideoData = new JSONObject(getArguments().getString(ARG_VIDEO_JSON_STRING));
            } catch (Exception e) { }
        }
        setHasOptionsMenu(true);
        // Runs after parsing because it looks up sources and downloads in mVideoData; it also
        // reads preferences through getActivity, so the fragment must already be attached.
        selectInitialQuality();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_details, container, false);
        // Fills the newly inflated views before they are returned, so the first frame already
        // shows the video data.
        updateViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Dismissing here keeps an open picker or create dialog from outliving the view, and
        // clearing the field drops the reference to it.
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is rethrown with a message naming the activity, so attaching to an
            // activity without the listener fails at once.
            mListener = (GBVBUtilities.UIActionListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement GBVBUtilities.UIActionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Progress can change while the fragment is not visible, so runtime, download state and the
        // watched items of the menu are read again on every resume.
        updateRuntime(getView());
        updateQualitySpinner(getView());
        // Forces onPrepareOptionsMenu to run again so the watched and unwatched items match the
        // stored progress.
        getActivity().invalidateOptionsMenu();
        // Both receivers stay registered only while the fragment is resumed; onPause removes
        // exactly these two.
        getActivity().registerReceiver(mDownloadFinishedReceiver, new IntentFilter("action.com.elvizo.unofficial.gbvb.android.downloader.downloadManagerService.downloadComplete"));
        getActivity().registerReceiver(mDownloadDeletedReceiver, new IntentFilter("com.elvizo.unofficial.gbvb.android.DownloadedVideosFragment.downloadedVideoDeleted"));
    }

    @Override
    public void onPause() {
        // Must mirror the registrations in onResume, since unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(mDownloadFinishedReceiver);
        getActivity().unregisterReceiver(mDownloadDeletedReceiver);
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Without video data no items are added, so the video actions below can only be chosen
        // when mVideoData exists.
        if (mVideoData != null) {
            inflater.inflate(R.menu.video_details, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (mVideoData != null) {
            boolean isWatched = false;
            // When the database is unavailable the video counts as unwatched, so only "mark
            // watched" is shown.
            SQLiteDatabase db = GBVBDbHelper.getSharedWritableDatabase();
            if (db != null) {
                isWatched = ProgressEntry.getVideoIsWatched(db, mVideoData.optLong("id", -1));
            }
            MenuItem item = menu.findItem(R.id.action_mark_watched);
            // The watched state alone decides, so a menu prepared again shows the other action.
            item.setVisible(!isWatched);
            item = menu.findItem(R.id.action_mark_unwatched);
            item.setVisible(isWatched);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True for every action handled here; any other item goes to the superclass and its answer
        // is returned.
        boolean retValue = true;
        int id = item.getItemId();

        if (id == R.id.action_view_on_elvizo) {
            boolean success = false;
            // A missing URL and a failure to start an activity, for example when no app handles
            // the view intent, both end in the same toast.
            String url = JSONObjectUtils.optString(mVideoData, "site_detail_url");
            if (url != null) {
                try {
                    startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url)));
                    success = true;
                } catch(Exception e) { }
            }
            if (!success) {
                Toast.makeText(getActivity(), getString(R.string.unable_to_open_site), Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.action_share) {
            boolean success = false;
            String url = JSONObjectUtils.optString(mVideoData, "site_detail_url");
            String name = JSONObjectUtils.optString(mVideoData, "name");

            if (url != null) {
                try {
                    // Plain-text share with the URL as body and the name as subject when present,
                    // offered through a chooser.
                    Intent i = new Intent(android.content.Intent.ACTION_SEND);
                    i.setType("text/plain");
                    if (name != null) {
                        i.putExtra(android.content.Intent.EXTRA_SUBJECT, name);
                    }
                    i.putExtra(android.content.Intent.EXTRA_TEXT, url);
                    startActivity(Intent.createChooser(i, getString(R.string.share_url_to)));
                    success = true;
                } catch (Exception e) { }
            }
            if (!success) {
                Toast.makeText(getActivity(), getString(R.string.unable_to_share_site), Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.action_mark_unwatched) {
            SQLiteDatabase db = GBVBDbHelper.getSharedWritableDatabase();
            if (db != null) {
                // Clearing progress is what marks the video unwatched; the views then show the
                // plain runtime again, the menu swaps items and other receivers in the app are
                // told.
                ProgressEntry.clearProgress(db, mVideoData.optLong("id", -1));
                updateViews(getView());
                getActivity().invalidateOptionsMenu();

                Intent intent = new Intent(ACTION_WATCHED_STATE_CHANGED);
                intent.setPackage(getActivity().getPackageName());
                getActivity().sendBroadcast(intent);
            }
        } else if (id == R.id.action_mark_watched) {
            SQLiteDatabase db = GBVBDbHelper.getSharedWritableDatabase();
            if (db != null) {
                // Progress 0 stands for completed: getRuntime then shows the full length on both
                // sides of the slash.
                ProgressEntry.setProgress(db, mVideoData.optLong("id", -1), 0);
                updateViews(getView());
                getActivity().invalidateOptionsMenu();

                Intent intent = new Intent(ACTION_WATCHED_STATE_CHANGED);
                intent.setPackage(getActivity().getPackageName());
                getActivity().sendBroadcast(intent);
            }
        } else if (id == R.id.action_add_to_playlist) {
            showPlaylistPicker();
        } else {
            retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" and reformats it as the default locale's long date style; any
     * failure, including a null or differently shaped string, returns "unknown".
     */
    public static String formatPublishDate(String s) {
        String retValue = "unknown";
        try {
            // No locale or time zone is passed, so parsing uses the device defaults.
            Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s);
            retValue = SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG, Locale.getDefault()).format(d);
        } catch (Exception e) { }
        return retValue;
    }

    /**
     * Called from onCreateView and again after a menu action changes the watched state, so it must
     * be safe to repeat on the same views.
     */
    private void updateViews(View rootView) {
        if (mVideoData != null) {
            ((TextView)rootView.findViewById(R.id.title)).setText(JSONObjectUtils.optString(mVideoData, "name"));
            ((TextView)rootView.findViewById(R.id.byline)).setText(getString(R.string.video_byline,
                                                                             VideoDetailsUtils.getRealName(JSONObjectUtils.optString(mVideoData, "user")),
                                                                             formatPublishDate(JSONObjectUtils.optString(mVideoData, "publish_date"))));
            ((TextView)rootView.findViewById(R.id.description)).setText(JSONObjectUtils.optString(mVideoData, "deck"));
            updateRuntime(rootView);

            // Listeners are set again on each call; they read mSelectedQuality at click time, so
            // later spinner changes apply without binding them again.
            updateQualitySpinner(rootView);
            setClickListeners(rootView);

            ImageView imageView = (ImageView)rootView.findViewById(R.id.thumbnail);
            if (imageView != null) {
                URL imageUrl = GBVBUtilities.buildContentUrlForImage(mVideoData, "super_url");
                // Cancels any pending load on this ImageView first, so a repeated call does not
                // leave an older request to finish later.
                ImageLoader.getInstance().cancelDisplayTask(imageView);
                if (imageUrl != null) {
                    ImageLoader.getInstance().displayImage(imageUrl.toString(), imageView);
                }
            }
        } else {
            // With no video data, playback, download and quality choice are disabled and a
            // placeholder image is shown.
            rootView.findViewById(R.id.playButton).setEnabled(false);
            rootView.findViewById(R.id.downloadButton).setEnabled(false);
            rootView.findViewById(R.id.qualitySpinner).setEnabled(false);

            ((ImageView)rootView.findViewById(R.id.thumbnail)).setImageResource(R.drawable.placeholder_small);
        }
    }

    private void setClickListeners(View rootView) {
        ((ImageButton)rootView.findViewById(R.id.playButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onVideoPlaybackRequested(mVideoData, mSelectedQuality);
                }
            }
        });

        ((ImageButton)rootView.findViewById(R.id.playButton)).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mListener != null) {
                    mListener.onAlternateVideoPlaybackRequested(mVideoData, mSelectedQuality);
                }
                return true;  // We handled the click
            }
        });

        ((ImageButton)rootView.findViewById(R.id.downloadButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onVideoDownloadRequested(mVideoData, mSelectedQuality);
                }
            }
        });

        ((Spinner)rootView.findViewById(R.id.qualitySpinner)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Labels may be wrapped in the "downloaded" format, so the match is a substring
                // test of each quality's name; the loop does not stop at the first match, so the
                // last matching quality in enum order is kept.
                for (VideoQuality quality : VideoQuality.values()) {
                    String selected = (String)adapterView.getItemAtPosition(position);
                    if (selected.contains(VideoQuality.getName(getActivity(), quality))) {
                        mSelectedQuality = quality;
                        // Each matched quality is saved as the last used one, which
                        // selectInitialQuality reads when the next video opens.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                        editor.putInt(getString(R.string.pref_last_quality_key), mSelectedQuality.getValue());
                        editor.apply();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Do nothing
            }
        });
    }

    private void updateRuntime(View rootView) {
        if ((rootView != null) && (mVideoData != null)) {
            // Stored progress is in milliseconds; a negative value means no record, 0 means
            // completed and a positive value is the position reached.
            int progress = ProgressEntry.getProgress(GBVBDbHelper.getSharedWritableDatabase(), mVideoData.optLong("id", -1));
            // Negative values stay as they are so getRuntime still sees "not played"; positive
            // ones become whole seconds by integer division, e.g. 90500 ms becomes 90.
            if (progress > -1) {
                progress = (progress / 1000);
            }
            TextView textView = (TextView)rootView.findViewById(R.id.runtime);
            // optInt yields 0 when the length is missing, so the total then formats as zero.
            String runtimeText = getRuntime(progress, mVideoData.optInt("length_seconds"));
            if (textView != null) {
                textView.setText(runtimeText);
            }
        }
    }

    /**
     * Splits a second count into hours, minutes and seconds, e.g. 3725 gives 62 minutes and 5
     * seconds, then 1 hour and 2 minutes, so 1, 2, 5.
     */
    private String formatRuntime(int runtime) {
        int seconds = runtime;
        int minutes = (seconds - (seconds % 60)) / 60;
        seconds = seconds % 60;
        int hours = (minutes - (minutes % 60)) / 60;
        minutes = minutes % 60;
        return getString(R.string.video_runtime_format, hours, minutes, seconds);
    }

    /**
     * Picks one of three texts from progress in seconds: length only, length over length, or
     * position over length.
     */
    private String getRuntime(int progress, int runtime) {
        String retValue;

        // progress is in seconds at this point
        if (progress < 0) {
            // Not played yet
            retValue = getString(R.string.video_runtime,
                                 formatRuntime(runtime));
        } else if (progress == 0) {
            // Completed
            retValue = getString(R.string.video_runtime,
                                 formatRuntime(runtime) + " / " +
                                 formatRuntime(runtime));
        } else {
            // Have played a bit, and didn't complete
            retValue = getString(R.string.video_runtime,
                                 formatRuntime(progress) + " / " +
                                 formatRuntime(runtime));
        }
        return retValue;
    }

    /**
     * Lists, in enum order, only qualities with a remote source or a downloaded file, wrapping
     * downloaded ones in a separate label format; the current quality's position in this filtered
     * list becomes the selection.
     */
    private void updateQualitySpinner(View rootView) {
        if ((rootView == null) || (mVideoData == null)) {
            return;
        }

        Spinner spinner = (Spinner)rootView.findViewById(R.id.qualitySpinner);
        if (spinner != null) {
            // Stays 0 when mSelectedQuality is not in the list, so the first listed quality is
            // shown.
            int selectedQualityIndex = 0;
            List<CharSequence> qualityItems = new ArrayList<>();

            for (VideoQuality quality : VideoQuality.values()) {
                if ((GBVBUtilities.sourceForVideoQuality(mVideoData, quality) != null) ||
                    (LocalVideoManager.getDownloadedVideo(getActivity(), mVideoData, quality) != null)) {
                    if (quality.equals(mSelectedQuality)) {
                        // The list size before adding equals the position the new item takes, e.g.
                        // the third listed quality gets index 2.
                        selectedQualityIndex = qualityItems.size();
                    }
                    String qualityString = VideoQuality.getName(getActivity(), quality);
                    if (LocalVideoManager.getDownloadedVideo(getActivity(), mVideoData, quality) != null) {
                        qualityString = getString(R.string.video_quality_downloaded, qualityString);
                    }
                    qualityItems.add(qualityString);
                }
            }
            if (qualityItems.size() == 0) {
                // A single placeholder keeps the spinner from being empty when no quality is
                // available.
                qualityItems.add(getString(R.string.quality_invalid));
            }
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, qualityItems);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setSelection(selectedQualityIndex);
        }
    }

    /**
     * Falls back in order: the saved quality, HIGH when the saved value is absent (-1) or maps to
     * INVALID, then the first quality in enum order with a source or download, and finally
     * INVALID.
     */
    private void selectInitialQuality() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int savedQuality = prefs.getInt(getString(R.string.pref_last_quality_key), -1);
        VideoQuality videoQuality = VideoQuality.fromInt(savedQuality);
        if (videoQuality.equals(VideoQuality.INVALID)) {
            videoQuality = VideoQuality.HIGH;
        }
        String url = GBVBUtilities.sourceForVideoQuality(mVideoData, videoQuality);
        String downloadedVideoFilename = LocalVideoManager.getDownloadedVideo(getActivity(), mVideoData, videoQuality);
        if ((url != null) || (downloadedVideoFilename != null)) {
            mSelectedQuality = videoQuality;
        } else {
            for (VideoQuality quality : VideoQuality.values()) {
                url = GBVBUtilities.sourceForVideoQuality(mVideoData, quality);
                downloadedVideoFilename = LocalVideoManager.getDownloadedVideo(getActivity(), mVideoData, quality);
                if ((url != null) || (downloadedVideoFilename != null)) {
                    mSelectedQuality = quality;
                    return;
                }
            }
            mSelectedQuality = VideoQuality.INVALID;
        }
    }

    /**
     * Reads playlists fresh each time; with none, the create dialog opens directly instead of a
     * picker.
     */
    private void showPlaylistPicker() {
        SQLiteDatabase db = GBVBDbHelper.getSharedWritableDatabase();
        if (db != null) {
            mPlaylists = PlaylistEntry.getPlaylists(db);
            if (mPlaylists.size() == 0) {
                showPlaylistCreate();
            } else {
                // One extra slot at the end for the create entry; its index equals
                // mPlaylists.size(), which the click handler routes to showPlaylistCreate.
                String[] names = new String[mPlaylists.size() + 1];  // +1 for "Create"
                for (int i = 0; i < mPlaylists.size(); i++) {
                    names[i] = (String)mPlaylists.get(i).get("name");
                }
                names[mPlaylists.size()] = "<Create New List>";
                mDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.add_to_playlist_title)
                    .setItems(names, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which >= mPlaylists.size()) {
                                showPlaylistCreate();
                            } else {
                                addToPlaylist(mPlaylists.get(which));
                            }
                        }
                    })
                    .show();
            }
        } else {
            Toast.makeText(getActivity(), R.string.no_database, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses an EditText as the dialog's custom view; the keyboard's Done action presses the
     * positive button through mDialog, which holds this dialog once show returns.
     */
    private void showPlaylistCreate() {
        // Weird that Android's dialog system has no direct-edit option at its disposal
        EditText view = new EditText(getActivity());
        // The generated id is kept in the field so the OK handler can find this EditText through
        // the dialog.
        view.setId(mDialogEditTextId = ViewIdGenerator.generateViewId());
        view.setHint(R.string.create_playlist_hint);
        view.setSingleLine(true);
        view.setImeOptions(EditorInfo.IME_ACTION_DONE);
        view.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                mDialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
                return true;
            }
        });
        mDialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.create_playlist_title)
            .setView(view)
            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String playlistName = ((EditText)((AlertDialog)dialog).findViewById(mDialogEditTextId)).getText().toString();
                    // An empty name is replaced by the unnamed-playlist string, so a playlist is
                    // always created with some name.
                    if (playlistName.length() == 0) {
                        playlistName = getString(R.string.create_playlist_unnamed);
                    }
                    // A null result means creation failed; on success the navigation menu is told
                    // to refresh before the video is added to the new playlist.
                    Map<String, Object> playlist = PlaylistEntry.addPlaylist(GBVBDbHelper.getSharedWritableDatabase(), playlistName);
                    if (playlist != null) {
                        Intent intent = new Intent("action.com.elvizo.unofficial.gbvb.android.NavigationDrawerFragment.updateMenu");
                        intent.setPackage(getActivity().getPackageName());
                        getActivity().sendBroadcast(intent);

                        addToPlaylist(playlist);
                    } else {
                        Toast.makeText(getActivity(), R.string.create_playlist_failure, Toast.LENGTH_LONG).show();
                    }
                }
            })
            .setNegativeButton(R.string.dialog_cancel, null)
            .show();
    }

    /**
     * Stores the video row first and links it to the playlist's "_id" only if that worked; a
     * failure at either step shows the same failure toast.
     */
    private void addToPlaylist(Map<String, Object> playlist) {
        SQLiteDatabase db = GBVBDbHelper.getSharedWritableDatabase();
        boolean success = VideoEntry.addVideo(db, mVideoData);
        if (success) {
            success = PlaylistMemberEntry.addVideoToPlaylist(db, (Long)playlist.get("_id"), mVideoData.optLong("id"));
        }
        if (success) {
            Toast.makeText(getActivity(), getString(R.string.add_to_playlist_success,
                                                    JSONObjectUtils.optString(mVideoData, "name"),
                                                    playlist.get("name")),
                           Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), R.string.add_to_playlist_failure, Toast.LENGTH_LONG).show();
        }
    }
}
