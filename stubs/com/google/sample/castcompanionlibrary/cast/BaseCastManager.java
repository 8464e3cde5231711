// Stand-in for the cast companion library's BaseCastManager. There are no play services here.
package com.google.sample.castcompanionlibrary.cast;

import android.app.Activity;

public abstract class BaseCastManager {
    public static boolean checkGooglePlayServices(Activity activity) {
        return false;
    }
}
