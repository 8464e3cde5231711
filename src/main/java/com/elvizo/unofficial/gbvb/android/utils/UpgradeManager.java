package com.elvizo.unofficial.gbvb.android.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.elvizo.unofficial.gbvb.android.database.GBVBDbHelper;
import com.elvizo.unofficial.gbvb.android.database.VideoEntry;

import de.jockels.open.Environment2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UpgradeManager {
    public static void cleanupOldDownloader(Context ctx) {
        // first, we delete the old download queue file
        File file = new File(ctx.getFilesDir(), "download_queue.json");
        if (file.exists())
            file.delete();

        // now we list the stuff and update the database if more videos have been
        // downloaded that the system does not yet know.
        List<File> files = new ArrayList<File>(10);
        // A null path becomes the string "null/videos", which does not exist, so that location
        // adds no files.
        listRecursive(new File(getExternalFilesPathInternal(ctx) + File.separator + "videos"), files);
        listRecursive(new File(getExternalFilesPathSDCard(ctx) + File.separator + "videos"), files);
        for (File f: files) {
            // The system is not 100% safe. It is possible to delete half the files
            // of a video. But is that the user's fault or the system's fault? We do
            // not deal with that and assume everything is saved _properly_.
            if (f.getName().equals("videoData.json")) {
                // The file is deleted before the ID is parsed, so it is removed even when parsing
                // fails.
                f.delete();
                String[] pathParts = f.getAbsolutePath().split("/");
                // A non-numeric segment or a lookup failure silently skips this file only.
                try {
                    // The video ID is the directory two levels above the file. For example,
                    // ".../videos/42/a/videoData.json" yields "42".
                    String video_id = pathParts[pathParts.length-3];
                    Map<String, Object> existingVideo = VideoEntry.getVideo(GBVBDbHelper.getSharedWritableDatabase(), Long.parseLong(video_id));
                    // The fetch and insert run only when the database has no row for this ID. The
                    // insert happens later in the callback, and only on success.
                    if (existingVideo == null)
                        GBVBUtilities.fetchVideoDetails(Long.parseLong(video_id), new GBVBUtilities.OnOperationFinished() {
                            @Override
                            public void onOperationFinished(boolean succeeded, Object returnData) {
                                if (succeeded)
                                    VideoEntry.addVideo(GBVBDbHelper.getSharedWritableDatabase(), (JSONObject) returnData);
                            }
                        });
                } catch (Exception e) {}
            }
            else if (f.getName().equals("video.mp4.downloading")) {
                f.delete();
                continue;
            }
        }
    }

    private static String getExternalFilesPathInternal(Context ctx) {
        String ret = null;
        // The directory may be null when storage is unavailable. The resulting exception makes
        // this return null.
        try { ret = ctx.getExternalFilesDir(null).getAbsolutePath(); } catch (Exception e) {
            ret = null;
        }

        return ret;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String getExternalFilesPathSDCard(Context ctx) {
        String ret = null;
        // getExternalFilesDirs needs API 19. An entry can be null when that storage is
        // unavailable.
        if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
            // the second external files dir, if any, is the secondary storage
            if (ctx.getExternalFilesDirs(null).length>=2) {
                File loc = ctx.getExternalFilesDirs(null)[1];
                if (loc != null)
                    ret = loc.getAbsolutePath();
            }
        }
        else {
            try { ret = Environment2.getSecondaryExternalFilesDir(ctx, "files").getAbsolutePath(); } catch (Exception e) {
                ret = null;
            }
        }
        return ret;
    }

    /**
     * A missing path adds nothing, and a plain file adds itself. Files from every depth go into
     * holder, which is also returned.
     */
    private static List<File> listRecursive(File dir, List<File> holder) {
        if (!dir.exists())
            return holder;

        if (dir.isDirectory())
            for (File sub: dir.listFiles()) {
                if (sub.isDirectory())
                    listRecursive(sub, holder);
                else
                    holder.add(sub);
            }
        else
            holder.add(dir);

        return holder;
    }
}
