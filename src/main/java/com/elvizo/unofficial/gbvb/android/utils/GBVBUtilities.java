/*
 * Holds the app context and the signed-in user's API key (in the default preferences), and builds
 * API and image URLs from them. The fetch and update methods each run a GBAPIAsyncTask on the
 * thread pool and report through OnOperationFinished on the main thread. updateVideoTypes also
 * rewrites the video type table in one transaction on the background thread. setApplicationContext
 * must run first: until then there is no user key and setUserApiKey does nothing.
 */
package com.elvizo.unofficial.gbvb.android.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.elvizo.unofficial.gbvb.android.database.GBVBDbHelper;
import com.elvizo.unofficial.gbvb.android.database.VideoTypeEntry;

import java.net.URL;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GBVBUtilities {
    // Settings (JVM system properties) with the real addresses as defaults. Read at call time.
    private static final String SETTING_SITE_URL = "gbvb.site.url";
    private static final String SETTING_NEWS_URL = "gbvb.news.url";
    private static final String SETTING_API_KEY = "gbvb.api.key";
    private static final String DEFAULT_SITE_URL = "https://www.elvizo.com";
    private static final String DEFAULT_NEWS_URL = "http://gbvb.example/apps/gbvb/news_android_2.json";

    private static final String PREF_USER_API_KEY = "user_api_key";

    /**
     * Set by setApplicationContext. The key methods read it, and so does CastUtils through the
     * package-private getter.
     */
    private static Context sApplicationContext = null;

    /**
     * Called on the main thread when an operation ends. extra holds its result, if any.
     */
    public interface OnOperationFinished {
        void onOperationFinished(boolean success, Object extra);
    }

    /**
     * Implemented by the activity that hosts the video fragments.
     */
    public interface UIActionListener {
        void onVideoSelected(JSONObject videoData);
        void onVideoPlaybackRequested(JSONObject videoData, VideoQuality quality);
        void onAlternateVideoPlaybackRequested(JSONObject videoData, VideoQuality quality);
        void onVideoDownloadRequested(JSONObject videoData, VideoQuality quality);
    }

    public static void setApplicationContext(Context context) {
        sApplicationContext = context;
    }

    static Context getApplicationContext() {
        return sApplicationContext;
    }

    /**
     * Stores the linked user's API key; null clears it (signs out).
     */
    public static void setUserApiKey(String key) {
        // Without a context the key is dropped silently, so a sign-in made before
        // setApplicationContext is lost.
        if (sApplicationContext != null) {
            PreferenceManager.getDefaultSharedPreferences(sApplicationContext).edit()
                    .putString(PREF_USER_API_KEY, key)
                    .apply();
        }
    }

    public static boolean isSignedIn() {
        // True whenever a key is stored; setUserApiKey(null) is what signs out.
        return getUserApiKey() != null;
    }

    private static String getUserApiKey() {
        if (sApplicationContext == null) {
            return null;
        }
        return PreferenceManager.getDefaultSharedPreferences(sApplicationContext).getString(PREF_USER_API_KEY, null);
    }

    /**
     * The site's address + path + api_key + format=json + the parameters, values encoded. The URL
     * always has a query string, so callers can append "&name=value". Null when it is malformed.
     */
    public static URL buildAPIUrl(String path, Map<String, String> parameters) {
        // The user's key is used first, and the key from the system property only when no user key
        // is stored.
        String apiKey = getUserApiKey();
        if (apiKey == null) {
            apiKey = System.getProperty(SETTING_API_KEY, "");
        }

        StringBuilder url = new StringBuilder(System.getProperty(SETTING_SITE_URL, DEFAULT_SITE_URL));
        // For example, path "/api/video_types/" with no parameters gives the site address, then
        // /api/video_types/?api_key=, the key and &format=json. Each map entry then adds
        // &name=value in the map's iteration order.
        url.append(path).append("?api_key=").append(Uri.encode(apiKey)).append("&format=json");
        if (parameters != null) {
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                // Uri.encode escapes each key and value, so a value containing & or = cannot split
                // into extra parameters.
                url.append('&').append(Uri.encode(parameter.getKey())).append('=').append(Uri.encode(parameter.getValue()));
            }
        }

        try {
            return new URL(url.toString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The stream URL for the quality, or null when the video has none. INVALID always gives null.
     */
    public static String sourceForVideoQuality(JSONObject video, VideoQuality quality) {
        String source = null;
        if (quality != null) {
            switch (quality) {
                // Each case reads the matching URL field. A missing or JSON-null field gives null
                // through JSONObjectUtils.optString.
                case MOBILE: {source = JSONObjectUtils.optString(video, "mobile_url"); break;}
                case LOW: {source = JSONObjectUtils.optString(video, "low_url"); break;}
                case HIGH: {source = JSONObjectUtils.optString(video, "high_url"); break;}
                case HD: {source = JSONObjectUtils.optString(video, "hd_url"); break;}
                case YOUTUBE: {
                    String youtubeId = JSONObjectUtils.optString(video, "youtube_id");
                    if (youtubeId != null) {
                        // Only YOUTUBE builds its URL, from the video's youtube_id. Without that
                        // id the result stays null.
                        source = "http://www.youtube.com/watch?v=" + youtubeId;
                    }
                    break;
                }
                // Covers INVALID and any other value, both of which leave source null.
                default: break;
            }
        }
        return source;
    }

    /**
     * The URL of video.image.<size> ("small_url", "super_url"), or null.
     */
    public static URL buildContentUrlForImage(JSONObject video, String size) {
        // A null video or a missing image object flows through as null, since
        // JSONObjectUtils.optString returns null for a null object.
        JSONObject image = (video != null) ? video.optJSONObject("image") : null;
        String imageUrl = JSONObjectUtils.optString(image, size);
        if (imageUrl == null) {
            return null;
        }
        try {
            return new URL(imageUrl);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Hands the video's detail object to the listener as extra.
     */
    public static void fetchVideoDetails(long videoId, final OnOperationFinished listener) {
        // The video id goes into the path after the fixed prefix, so id 42 gives
        // /api/video/2300-42/.
        URL url = buildAPIUrl("/api/video/2300-" + videoId + "/", null);
        new GBAPIAsyncTask() {
            @Override
            protected void onPostExecute(Boolean success) {
                // success is false whenever mResponse is null, so mResponse is read only after it
                // was parsed. A missing results object is still reported as failure.
                JSONObject video = success ? mResponse.optJSONObject("results") : null;
                listener.onOperationFinished(video != null, video);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Replaces the stored video types with the site's. Succeeds only when every type was stored;
     * otherwise the old rows stay.
     */
    public static void updateVideoTypes(final OnOperationFinished listener) {
        URL url = buildAPIUrl("/api/video_types/", null);
        new GBAPIAsyncTask() {
            @Override
            protected Boolean doInBackground(URL... params) {
                // Runs the fetch on this background thread first, so the database write below also
                // stays off the main thread.
                boolean success = super.doInBackground(params);
                JSONArray types = success ? mResponse.optJSONArray("results") : null;
                SQLiteDatabase db = GBVBDbHelper.getSharedWritableDatabase();
                // A failed fetch, missing results or no database yet all fail before the
                // transaction, which leaves the table untouched.
                if (types == null || db == null) {
                    return false;
                }

                db.beginTransaction();
                try {
                    success = VideoTypeEntry.removeAllVideoTypes(db);
                    // The loop stops at the first row that fails to store. Without
                    // setTransactionSuccessful, endTransaction rolls back the removal and every
                    // row added so far.
                    for (int index = 0; success && index < types.length(); ++index) {
                        success = VideoTypeEntry.addVideoType(db, types.optJSONObject(index));
                    }
                    if (success) {
                        db.setTransactionSuccessful();
                    }
                } finally {
                    db.endTransaction();
                }
                return success;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // Runs on the main thread and passes no extra.
                listener.onOperationFinished(success, null);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Hands the latest news id to the listener as an Integer extra.
     */
    public static void getLatestNewsId(final OnOperationFinished listener) {
        URL url = null;
        try {
            // The address can be overridden with a system property. A malformed address leaves url
            // null.
            url = new URL(System.getProperty(SETTING_NEWS_URL, DEFAULT_NEWS_URL));
        } catch (Exception e) {
            // A null URL makes the task fail.
        }
        // The news file is no API answer (no status_code): only its "id" counts.
        new GBAPIAsyncTask() {
            @Override
            protected void onPostExecute(Boolean success) {
                // success is false even for a good file, because a missing status_code reads as 0.
                // So this check goes by mResponse and its id key instead.
                if (mResponse != null && mResponse.has("id")) {
                    listener.onOperationFinished(true, mResponse.optInt("id"));
                } else {
                    listener.onOperationFinished(false, null);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }
}
