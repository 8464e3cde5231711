// Stand-in for the play services WebImage: an image address.
package com.google.android.gms.common.images;

import android.net.Uri;

public class WebImage {
    private final Uri mUrl;

    public WebImage(Uri url) {
        mUrl = url;
    }

    public Uri getUrl() { return mUrl; }
}
