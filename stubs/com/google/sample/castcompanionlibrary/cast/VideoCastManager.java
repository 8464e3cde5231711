// Stand-in for the cast companion library's VideoCastManager. No cast device is ever found:
// isConnected() stays false until a test calls setTestConnected(true). startCastControllerActivity
// keeps the media and position it is given (no activity, no rendering); the test hooks
// setTestPosition and setTestConnected(false) pass status updates and the session's end to the
// registered consumers.
package com.google.sample.castcompanionlibrary.cast;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.MediaInfo;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.sample.castcompanionlibrary.widgets.MiniController;

import java.util.ArrayList;
import java.util.List;

public class VideoCastManager extends BaseCastManager {
    private static VideoCastManager sInstance;

    private final List<VideoCastConsumerImpl> mConsumers = new ArrayList<VideoCastConsumerImpl>();
    private boolean mConnected = false;
    private MediaInfo mMedia = null;
    private long mPosition = 0;

    public static synchronized VideoCastManager initialize(Context context, String applicationId, Class<?> targetActivity, String dataNamespace) {
        if (sInstance == null) {
            sInstance = new VideoCastManager();
        }
        return sInstance;
    }

    public void enableFeatures(int capabilities) {
    }

    public void setContext(Context context) {
    }

    public void addMiniController(MiniController miniController) {
    }

    public void removeMiniController(MiniController miniController) {
    }

    public void reconnectSessionIfPossible(Context context, boolean showDialog, int timeoutInSeconds) {
    }

    public void incrementUiCounter() {
    }

    public void decrementUiCounter() {
    }

    public boolean isConnected() {
        return mConnected;
    }

    public MenuItem addMediaRouterButton(Menu menu, int menuResourceId) {
        return menu.findItem(menuResourceId);
    }

    public void addVideoCastConsumer(VideoCastConsumerImpl listener) {
        mConsumers.add(listener);
    }

    public void startCastControllerActivity(Context context, MediaInfo mediaInfo, int position, boolean shouldStart) {
        mMedia = mediaInfo;
        mPosition = position;
    }

    /** Null when nothing is loaded. */
    public MediaInfo getRemoteMediaInformation() {
        return mMedia;
    }

    /** Milliseconds. */
    public long getCurrentMediaPosition() {
        return mPosition;
    }

    /** Test hook: connects a device, or ends the session (consumers get onApplicationDisconnected). */
    public void setTestConnected(boolean connected) {
        boolean ended = mConnected && !connected;
        mConnected = connected;
        if (ended) {
            for (VideoCastConsumerImpl c : new ArrayList<VideoCastConsumerImpl>(mConsumers)) {
                c.onApplicationDisconnected(0);
            }
            mMedia = null;
            mPosition = 0;
        }
    }

    /** Test hook: the remote player reports this position (ms); consumers get onRemoteMediaPlayerStatusUpdated. */
    public void setTestPosition(long positionMs) {
        mPosition = positionMs;
        for (VideoCastConsumerImpl c : new ArrayList<VideoCastConsumerImpl>(mConsumers)) {
            c.onRemoteMediaPlayerStatusUpdated();
        }
    }
}
