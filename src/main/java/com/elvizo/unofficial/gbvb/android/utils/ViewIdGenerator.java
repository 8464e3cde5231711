/*
 * Hands out view ids that cannot collide with resource ids. API 17 and up use the platform call;
 * older platforms use a counter that all threads share through an AtomicInteger.
 */
package com.elvizo.unofficial.gbvb.android.utils;

import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewIdGenerator {
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * An id that clashes with no id in R. Older platforms get the same scheme as
     * View.generateViewId: ids from aapt have a non-zero top byte, these stay below 0x00FFFFFF.
     */
    public static int generateViewId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return View.generateViewId();
        }
        for (;;) {
            int result = sNextGeneratedId.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) {
                newValue = 1;
            }
            // If another caller changed the counter since the read, the swap fails and the loop
            // retries with the fresh value, so two threads never return the same id. The counter
            // starts at 1 and wraps back to 1, so 0 is never returned.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
