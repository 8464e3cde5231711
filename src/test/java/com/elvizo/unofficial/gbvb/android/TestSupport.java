/*
 * Shared setup for the Robolectric tests. start() clears the previous test's singletons, makes
 * sure the site server is running and pointed at, then creates the application and opens its
 * database; that order matters because the application is loaded lazily. waitFor lets posted and
 * background work finish by running the main looper until a condition holds.
 */
package com.elvizo.unofficial.gbvb.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.util.IabHelper;
import com.elvizo.unofficial.gbvb.android.database.GBVBDbHelper;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import videosite.VideoSiteServer;

/**
 * Shared by the tests: the site replacement, started once and pointed at, waiting for the app's
 * background work, and clearing the app's process-wide singletons between tests.
 */
public class TestSupport {
    /**
     * One server per test JVM, started on first use and reused by later tests.
     */
    private static VideoSiteServer sServer;

    /** The site replacement with pages of 5 and no rate limit; the app points at it. */
    public static VideoSiteServer site() throws Exception {
        if (sServer == null) {
            sServer = VideoSiteServer.start(5, 0);
        }
        // The app is pointed at the server on every call, not only when it is first started.
        sServer.pointAppHere();
        return sServer;
    }

    /**
     * Before a test's application is made: clears the previous test's singletons, points the app at
     * the site replacement, then makes the application and opens its database. Gives the site's address.
     */
    public static String start() throws Exception {
        // Clearing must come first: the next line's getApplication may build the new application,
        // which then has to find no singletons from the last test.
        resetSingletons();
        String url = site().baseUrl();
        GBVBDbHelper.initializeSharedInstance(RuntimeEnvironment.getApplication());
        return url;
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    public static void waitFor(BooleanSupplier condition) {
        // A 10 s deadline; sleeping 10 ms between idles gives background threads time to post
        // their results.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt stops waiting early and falls through to the failure.
                break;
            }
        }
        fail("condition not reached");
    }

    /** Each test gets a new application, so the singletons holding the old one are cleared. */
    public static void resetSingletons() throws Exception {
        // Nulling these static fields makes the next access build them again around the new
        // application; the billing store goes back to none, with purchases failing.
        setStatic(GBVBDbHelper.class, "mInstance", null);
        setStatic(GBVBDbHelper.class, "mDatabase", null);
        setStatic(GBVBApplication.class, "mCastMgr", null);
        setStatic(VideoCastManager.class, "sInstance", null);
        IabHelper.setTestStore(null);
        IabHelper.setTestPurchaseSucceeds(false);
    }

    /**
     * Sets a static field through reflection, even a private one; a renamed field throws
     * NoSuchFieldException.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
