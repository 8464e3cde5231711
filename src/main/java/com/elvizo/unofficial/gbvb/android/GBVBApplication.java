/*
 * Starts app-wide services when the process launches: it gives the utilities the application
 * context and fills in default settings. It sets up the image loader with memory and disk caching,
 * fetches the latest news id, and starts the download manager service. The database is opened on a
 * background thread. When that is done, ACTION_DATABASE_READY is broadcast, video types are
 * refreshed and orphaned videos cleaned at most once every six hours, and the old downloader is
 * cleaned up. A single cast manager is kept for the whole process.
 */
package com.elvizo.unofficial.gbvb.android;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.elvizo.unofficial.gbvb.android.database.GBVBDbHelper;
import com.elvizo.unofficial.gbvb.android.downloader.DownloadManagerService;
import com.elvizo.unofficial.gbvb.android.utils.GBVBUtilities;
import com.elvizo.unofficial.gbvb.android.utils.LocalVideoManager;
import com.elvizo.unofficial.gbvb.android.utils.UpgradeManager;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class GBVBApplication extends Application
{
    /**
     * Broadcast once the shared database is initialized, so screens that read it can wait for this
     * signal.
     */
    public static final String ACTION_DATABASE_READY = "com.elvizo.unofficial.gbvb.android.GBVBApplication.databaseReady";
    public static final String ACTION_NEWS_CHECK_FINISHED = "com.elvizo.unofficial.gbvb.android.GBVBApplication.newsCheckFinished";

    private static VideoCastManager mCastMgr = null;

    @Override
    public void onCreate()
    {
        super.onCreate();

        GBVBUtilities.setApplicationContext(getApplicationContext());
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(options)
                .build();

        ImageLoader.getInstance().init(configuration);

        // On success the id is saved and ACTION_NEWS_CHECK_FINISHED is broadcast; on failure
        // nothing is stored or sent.
        GBVBUtilities.getLatestNewsId(new GBVBUtilities.OnOperationFinished()
        {
            @Override
            public void onOperationFinished(boolean success, Object extra)
            {
                if(success)
                {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GBVBApplication.this);
                    SharedPreferences.Editor editor = prefs.edit();
                    int newsId = (Integer)extra;
                    editor.putInt(getString(R.string.pref_current_news_id), newsId);
                    editor.apply();
                    Intent intent = new Intent(ACTION_NEWS_CHECK_FINISHED);
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                }
            }
        });

        AsyncTask<Void, Void, Void> initDBTask = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                // Runs off the main thread; onPostExecute then runs on the main thread after it
                // returns.
                GBVBDbHelper.initializeSharedInstance(GBVBApplication.this);
                return (null);
            }

            @Override
            protected void onPostExecute(Void result)
            {
                Intent intent = new Intent(ACTION_DATABASE_READY);
                intent.setPackage(getPackageName());
                sendBroadcast(intent);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GBVBApplication.this);

                long curTime = System.currentTimeMillis();
                // A default of 0 makes the first launch always refresh.
                long lastVideoTypeUpdate = prefs.getLong("last_app_refresh", 0);

                // Six hours is 21,600,000 ms: after a refresh at time T, the next happens only
                // once curTime passes T + 21,600,000.
                if (curTime > lastVideoTypeUpdate + (AlarmManager.INTERVAL_HOUR * 6))
                {
                    SharedPreferences.Editor editor = prefs.edit();

                    // The time is saved before the update runs, so a failed update still waits the
                    // full interval.
                    editor.putLong("last_app_refresh", curTime);
                    editor.apply();
                    GBVBUtilities.updateVideoTypes(new GBVBUtilities.OnOperationFinished()
                    {
                        @Override
                        public void onOperationFinished(final boolean success, Object extra)
                        {
                            if (success)
                            {
                                Intent updateMenuIntent = new Intent("action.com.elvizo.unofficial.gbvb.android.NavigationDrawerFragment.updateMenu");
                                updateMenuIntent.setPackage(getPackageName());
                                sendBroadcast(updateMenuIntent);
                            }
                        }
                    });

                    LocalVideoManager.cleanOrphanedVideos(GBVBApplication.this);
                }

                // Runs after every database initialization, outside the six-hour check.
                UpgradeManager.cleanupOldDownloader(GBVBApplication.this);
            }
        };

        // The serial executor runs queued tasks one at a time.
        initDBTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        // Started at once, without waiting for the database task.
        DownloadManagerService.startDownloadManagerService(this);
    }

    /**
     * The manager is created once, on the first call, and every later call points it at the
     * caller's context.
     */
    public static VideoCastManager getVideoCastManager(Context ctx)
    {
        if(mCastMgr == null)
        {
            mCastMgr = VideoCastManager.initialize(ctx, "CAST_APP_ID_PLACEHOLDER", null, null);
            mCastMgr.enableFeatures(7);
        }

        mCastMgr.setContext(ctx);
        return mCastMgr;
    }

    /**
     * Restarts MainActivity in a fresh task, closing every open screen, so a new theme applies.
     */
    public void relaunchApp()
    {
        Intent intent = new Intent(this, MainActivity.class);
        // Starting an activity from a non-activity context needs NEW_TASK, and CLEAR_TASK takes
        // effect only together with it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
