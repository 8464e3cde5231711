/*
 * Extends the platform MediaController so that each show and hide call also reports true or false
 * to one optional listener. The listener is set through a chainable setter, and with none set the
 * controller behaves as its parent.
 */
package com.elvizo.unofficial.gbvb.android.subclasses;

import android.content.Context;
import android.widget.MediaController;

/**
 * A MediaController that tells its listener when the controls show and hide.
 */
public class MediaControllerPlus extends MediaController {
    public interface MediaControllerVisibilityListener {
        void onMediaControlsVisibilityChanged(boolean visible);
    }

    /**
     * Null until setListener is called; both overrides check for null before calling it.
     */
    private MediaControllerVisibilityListener mListener = null;

    public MediaControllerPlus(Context context) {
        super(context);
    }

    /**
     * Returns this, so it can be chained after the constructor.
     */
    public MediaControllerPlus setListener(MediaControllerVisibilityListener listener) {
        mListener = listener;
        return this;
    }

    @Override
    public void show(int timeout) {
        // show() without a timeout also ends up here.
        super.show(timeout);
        // Reported after super.show, so the controls are already shown. Repeated shows report true
        // again each time.
        if (mListener != null) {
            mListener.onMediaControlsVisibilityChanged(true);
        }
    }

    @Override
    public void hide() {
        super.hide();
        if (mListener != null) {
            mListener.onMediaControlsVisibilityChanged(false);
        }
    }
}
