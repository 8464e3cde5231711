/*
 * Maps a video and a quality to a file path, queues downloads into that path, finds and deletes
 * finished files, and removes database rows that neither a playlist nor a download still uses. The
 * file name is the last path segment of the quality's source URL, so lookup and download derive
 * the same path from the same JSON. Every lookup goes through getRoots, so files stay findable
 * after the storage setting changes. New downloads use getDownloadRoot only.
 */
package com.elvizo.unofficial.gbvb.android.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.elvizo.unofficial.gbvb.android.R;
import com.elvizo.unofficial.gbvb.android.database.GBVBDbHelper;
import com.elvizo.unofficial.gbvb.android.database.PlaylistMemberEntry;
import com.elvizo.unofficial.gbvb.android.database.VideoEntry;
import com.elvizo.unofficial.gbvb.android.downloader.DownloadManagerQueueItem;
import com.elvizo.unofficial.gbvb.android.downloader.DownloadManagerService;

import de.jockels.open.Environment2;
import de.jockels.open.NoSecondaryStorageException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Downloaded files live at <root>/videos/<videoId>/<qualityValue>/<file name from the source URL>.
 * The root is the app's external files folder, or the secondary storage's one when the
 * use-external-storage setting is on and there is one. Lookups search both roots.
 */
public class LocalVideoManager {
    private static final String VIDEOS_FOLDER = "videos";

    /**
     * The finished file's path, or null when the video is not downloaded in this quality.
     */
    public static String getDownloadedVideo(Context context, JSONObject video, VideoQuality quality) {
        // With no source for the quality, fileName is null and no root is searched.
        String fileName = getFileName(GBVBUtilities.sourceForVideoQuality(video, quality));
        if (fileName != null) {
            for (File root : getRoots(context)) {
                // For example, video id 42 in a quality whose value is v, with a source ending in
                // clip.mp4, gives the root followed by videos/42/v/clip.mp4.
                File file = new File(getVideoFolder(root, video, quality), fileName);
                // isFile is false for a missing path or a folder, so the next root is tried.
                if (file.isFile()) {
                    return file.getAbsolutePath();
                }
            }
        }
        return null;
    }

    /**
     * Every finished file under both roots; temporary download files are left out.
     */
    public static List<File> getAllDownloadedVideos(Context context) {
        List<File> files = new ArrayList<File>();
        for (File root : getRoots(context)) {
            // Recurses into every id and quality folder. A missing videos folder adds nothing.
            listFiles(new File(root, VIDEOS_FOLDER), files);
        }
        return files;
    }

    /**
     * Stores the video row and queues the download. Throws when the video has no source for the
     * quality or no folder can hold it.
     */
    public static void downloadVideo(Context context, JSONObject video, VideoQuality quality) throws IOException {
        String source = GBVBUtilities.sourceForVideoQuality(video, quality);
        String fileName = getFileName(source);
        File root = getDownloadRoot(context);
        if (fileName == null || root == null) {
            throw new IOException("No source or no storage for this download");
        }

        // The row is written before the folder exists. cleanOrphanedVideos only removes a row
        // without a playlist when no id folder exists, so this row is kept once the folder is
        // made.
        VideoEntry.addVideo(GBVBDbHelper.getSharedWritableDatabase(), video);

        File folder = getVideoFolder(root, video, quality);
        // An existing folder is reused, and mkdirs also creates the videos and id folders when
        // they are missing.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }

        // The queue pauses itself when it runs empty, so a new download starts it again. No
        // renaming: the file must keep the name getDownloadedVideo looks for.
        DownloadManagerService.addDownload(context, true, false, JSONObjectUtils.optString(video, "name"),
                source, new File(folder, fileName).getAbsolutePath(), false);
    }

    /**
     * Deletes the file, then its quality and video folders once they are empty.
     */
    public static void deleteDownloadedVideo(String path) {
        File file = new File(path);
        // If the file remains, its folder is not empty, so the first folder delete fails and the
        // loop stops.
        file.delete();
        File folder = file.getParentFile();
        // File.delete only removes empty folders, so the loop climbs from the quality folder to
        // the id folder and stops at the first one that still holds files. level < 2 keeps it from
        // reaching videos. For example, deleting the last file under videos/42/v removes v, then
        // removes 42 if no other quality remains.
        for (int level = 0; level < 2 && folder != null && folder.delete(); ++level) {
            folder = folder.getParentFile();
        }
    }

    /**
     * Removes the video rows that no playlist holds and that have no folder of downloads (finished
     * or still downloading).
     */
    public static void cleanOrphanedVideos(Context context) {
        SQLiteDatabase db = GBVBDbHelper.getSharedWritableDatabase();
        if (db == null) {
            return;
        }

        // Names of the id folders across both roots, compared as text with the row ids.
        Set<String> downloadedIds = new HashSet<String>();
        for (File root : getRoots(context)) {
            File[] videoFolders = new File(root, VIDEOS_FOLDER).listFiles();
            if (videoFolders != null) {
                for (File videoFolder : videoFolders) {
                    downloadedIds.add(videoFolder.getName());
                }
            }
        }

        for (Map<String, Object> video : PlaylistMemberEntry.getVideosWithoutPlaylists(db)) {
            Object id = video.get(VideoEntry._ID);
            // Ids are compared as strings, so a Long 42 matches folder "42". A non-numeric id is
            // skipped and its row is kept.
            if (id instanceof Number && !downloadedIds.contains(id.toString())) {
                VideoEntry.removeVideo(db, ((Number)id).longValue());
            }
        }
    }

    private static File getVideoFolder(File root, JSONObject video, VideoQuality quality) {
        // A video without an id falls under folder 0, since optLong defaults to 0.
        return new File(root, VIDEOS_FOLDER + File.separator + video.optLong("id") + File.separator + quality.getValue());
    }

    private static String getFileName(String source) {
        // A null source gives null, which callers treat as nothing to download or find.
        return (source != null) ? Uri.parse(source).getLastPathSegment() : null;
    }

    private static File getInternalRoot(Context context) {
        return context.getExternalFilesDir(null);
    }

    private static File getSecondaryRoot(Context context) {
        // The same lookup the settings screen uses to offer the option.
        try {
            return Environment2.getSecondaryExternalFilesDir(context, "files");
        } catch (NoSecondaryStorageException e) {
            return null;
        }
    }

    /**
     * Where new downloads go.
     */
    private static File getDownloadRoot(Context context) {
        File root = null;
        // The external-storage setting only counts when a secondary root exists. Otherwise
        // downloads use the app's external files folder, which is null when external storage is
        // unavailable.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_use_external_storage_key), false)) {
            root = getSecondaryRoot(context);
        }
        return (root != null) ? root : getInternalRoot(context);
    }

    /**
     * The download root first, then the other one; missing roots are left out.
     */
    private static List<File> getRoots(Context context) {
        List<File> roots = new ArrayList<File>(2);
        File downloadRoot = getDownloadRoot(context);
        if (downloadRoot != null) {
            roots.add(downloadRoot);
        }
        for (File root : new File[] {getInternalRoot(context), getSecondaryRoot(context)}) {
            // contains skips the root already added first, so each root appears once. With the
            // setting off, the order is internal, then secondary.
            if (root != null && !roots.contains(root)) {
                roots.add(root);
            }
        }
        return roots;
    }

    private static void listFiles(File folder, List<File> holder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    listFiles(file, holder);
                } else if (!file.getName().endsWith(DownloadManagerQueueItem.TEMP_FILE_EXTENSION)) {
                    holder.add(file);
                }
            }
        }
    }
}
