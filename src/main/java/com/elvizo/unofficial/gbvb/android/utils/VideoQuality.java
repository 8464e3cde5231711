/*
 * Maps each video quality setting to a fixed integer code and to a localized display name. fromInt
 * turns a stored code back into a constant, and getName looks up the string resource for a
 * constant.
 */
package com.elvizo.unofficial.gbvb.android.utils;

import android.content.Context;

import com.elvizo.unofficial.gbvb.android.R;

/***
 * enum used to define the quality settings
 *
 */
public enum VideoQuality {
    INVALID(-1), MOBILE(0), LOW(1), HIGH(2), HD(3), YOUTUBE(4);
    private final int value;
    private VideoQuality(final int newValue) {
        value = newValue;
    }
    public int getValue() { return value; }
    /**
     * Scans values() in order for a matching code; an unknown number such as 7 returns INVALID
     * rather than null.
     */
    public static VideoQuality fromInt(final int number) {
        for(VideoQuality q: VideoQuality.values()) {
            if(q.getValue() == number) {
                return q;
            }
        }
        return VideoQuality.INVALID;
    }

    public static String getName(final Context context, final VideoQuality q) {
        String name = "";
        // INVALID has no case here, so its name stays the empty string.
        switch(q) {
            case MOBILE: {name = context.getString(R.string.quality_mobile); break;}
            case LOW: {name = context.getString(R.string.quality_low); break;}
            case HIGH: {name = context.getString(R.string.quality_high); break;}
            case HD: {name = context.getString(R.string.quality_hd); break;}
            case YOUTUBE: {name = context.getString(R.string.quality_youtube); break;}
        }
        return name;
    }
}
