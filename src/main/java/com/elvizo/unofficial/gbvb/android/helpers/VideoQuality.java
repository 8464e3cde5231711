/*
 * Defines integer codes for video quality levels, checks whether a code is one of them, and looks
 * up its localized label.
 */
package com.elvizo.unofficial.gbvb.android.helpers;

import android.content.Context;

import com.elvizo.unofficial.gbvb.android.R;

public class VideoQuality {
    /**
     * Marks no chosen quality: isValid rejects it and getName gives an empty string for it.
     */
    public static final int INVALID = -1;
    public static final int MOBILE = 0;
    public static final int LOW = 1;
    public static final int HIGH = 2;
    public static final int HD = 3;
    public static final int YOUTUBE = 4;

    public static boolean isValid(int quality) {
        boolean valid = true;

        // Only the five codes 0 to 4 count as valid; any other int, including INVALID, falls to
        // default.
        switch (quality) {
            case MOBILE:
                break;
            case LOW:
                break;
            case HIGH:
                break;
            case HD:
                break;
            case YOUTUBE:
                break;
            default:
                valid = false;
        }

        return valid;
    }

    public static String getName(Context ctx, int quality) {
        // This stays empty for any code outside 0 to 4, so callers get "" rather than an
        // exception.
        String qualityString = "";
        switch (quality) {
            case MOBILE:
                qualityString = ctx.getString(R.string.quality_mobile);
                break;
            case LOW:
                qualityString = ctx.getString(R.string.quality_low);
                break;
            case HIGH:
                qualityString = ctx.getString(R.string.quality_high);
                break;
            case HD:
                qualityString = ctx.getString(R.string.quality_hd);
                break;
            case YOUTUBE:
                qualityString = ctx.getString(R.string.quality_youtube);
                break;
        }

        return qualityString;
    }
}
