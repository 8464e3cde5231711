// Stand-in for the play services cast MediaInfo: the media a cast session loads.
package com.google.android.gms.cast;

import org.json.JSONObject;

public class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;

    private final String mContentId;
    private String mContentType;
    private int mStreamType;
    private MediaMetadata mMetadata;
    private JSONObject mCustomData;

    MediaInfo(String contentId) {
        mContentId = contentId;
    }

    public String getContentId() { return mContentId; }
    public String getContentType() { return mContentType; }
    public int getStreamType() { return mStreamType; }
    public MediaMetadata getMetadata() { return mMetadata; }
    public JSONObject getCustomData() { return mCustomData; }

    public static class Builder {
        private final MediaInfo mInfo;

        public Builder(String contentId) {
            mInfo = new MediaInfo(contentId);
        }

        public Builder setContentType(String contentType) {
            mInfo.mContentType = contentType;
            return this;
        }

        public Builder setStreamType(int streamType) {
            mInfo.mStreamType = streamType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            mInfo.mMetadata = metadata;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            mInfo.mCustomData = customData;
            return this;
        }

        public MediaInfo build() {
            return mInfo;
        }
    }
}
