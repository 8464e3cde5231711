/*
 * Builds the cast MediaInfo for a video and saves cast playback progress. buildMediaInfo puts the
 * video's id into the media's custom data. SaveProgressConsumer reads that id back from whatever
 * the receiver is playing, together with the current position, and writes both to the progress
 * table. The custom-data key is the only link between the two.
 */
package com.elvizo.unofficial.gbvb.android.utils;

import android.content.Context;
import android.net.Uri;

import com.elvizo.unofficial.gbvb.android.GBVBApplication;
import com.elvizo.unofficial.gbvb.android.database.GBVBDbHelper;
import com.elvizo.unofficial.gbvb.android.database.ProgressEntry;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class CastUtils {
    private static final String CUSTOM_DATA_VIDEO_ID = "id";

    /**
     * The cast media for the quality's stream, carrying the video's id as custom data so the
     * progress can be saved against it.
     */
    public static MediaInfo buildMediaInfo(Context context, JSONObject video, VideoQuality quality) {
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        // optString yields null for an absent or JSON-null field, not the text "null".
        metadata.putString(MediaMetadata.KEY_TITLE, JSONObjectUtils.optString(video, "name"));
        metadata.putString(MediaMetadata.KEY_SUBTITLE, JSONObjectUtils.optString(video, "deck"));
        // The super_url image becomes the cast artwork. With no image, or a malformed URL, none is
        // added.
        URL imageUrl = GBVBUtilities.buildContentUrlForImage(video, "super_url");
        if (imageUrl != null) {
            metadata.addImage(new WebImage(Uri.parse(imageUrl.toString())));
        }

        JSONObject customData = new JSONObject();
        try {
            // optLong gives 0 when the video has no id, and saveProgress then skips it because it
            // needs an id above 0.
            customData.put(CUSTOM_DATA_VIDEO_ID, video.optLong("id"));
        } catch (JSONException e) {
            // Cannot happen with a plain long.
        }

        // The source follows the chosen quality. A quality the video lacks gives a null source.
        return new MediaInfo.Builder(GBVBUtilities.sourceForVideoQuality(video, quality))
                .setContentType("video/mp4")
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(metadata)
                .setCustomData(customData)
                .build();
    }

    /**
     * Saves the playing video's cast position as the remote player's status changes, and the last
     * known position again when the session ends.
     */
    public static class SaveProgressConsumer extends VideoCastConsumerImpl {
        /**
         * -1 means nothing has been seen yet. saveProgress writes only after a positive id and a
         * non-negative position have been read.
         */
        private long mVideoId = -1;
        private int mPosition = -1;

        @Override
        public void onRemoteMediaPlayerStatusUpdated() {
            try {
                VideoCastManager castManager = GBVBApplication.getVideoCastManager(GBVBUtilities.getApplicationContext());
                MediaInfo mediaInfo = castManager.getRemoteMediaInformation();
                if (mediaInfo != null && mediaInfo.getCustomData() != null) {
                    // Media loaded without the id key gives -1, which saveProgress ignores.
                    mVideoId = mediaInfo.getCustomData().optLong(CUSTOM_DATA_VIDEO_ID, -1);
                    mPosition = (int)castManager.getCurrentMediaPosition();
                    saveProgress();
                }
            } catch (Exception e) {
                // No session or no media loaded: nothing to save.
            }
        }

        @Override
        public void onApplicationDisconnected(int errorCode) {
            // Writes the values from the last status update again as the session's final position.
            // With no earlier update both values are -1, so nothing is written.
            saveProgress();
        }

        private void saveProgress() {
            if (mVideoId > 0 && mPosition >= 0) {
                ProgressEntry.setProgress(GBVBDbHelper.getSharedWritableDatabase(), mVideoId, mPosition);
            }
        }
    }
}
