// Stand-in for the play services cast MediaMetadata: string fields and images of a media item.
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaMetadata {
    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    public static final String KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE";

    private final Map<String, String> mStrings = new HashMap<String, String>();
    private final List<WebImage> mImages = new ArrayList<WebImage>();

    public MediaMetadata(int mediaType) {
    }

    public void putString(String key, String value) { mStrings.put(key, value); }
    public String getString(String key) { return mStrings.get(key); }
    public void addImage(WebImage image) { mImages.add(image); }
    public List<WebImage> getImages() { return mImages; }
}
