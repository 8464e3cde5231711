package com.elvizo.unofficial.gbvb.android;

import static com.elvizo.unofficial.gbvb.android.MainActivityTest.list;
import static com.elvizo.unofficial.gbvb.android.MainActivityTest.rows;
import static com.elvizo.unofficial.gbvb.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.Button;
import android.widget.ListView;

import com.elvizo.unofficial.gbvb.android.utils.GBVBUtilities;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import videosite.VideoSiteServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class VideoListTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.start();
    }

    static ListView latest() {
        return list(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    static Button retry(ListView l) {
        return l.getFooterViewsCount() == 0 ? null : (Button) l.getAdapter().getView(l.getCount() - 1, null, l).findViewById(R.id.retryButton);
    }

    /** Calls the list's pull-to-refresh listener as a pull does, with the spinner shown. */
    static SwipeRefreshLayout refresh(ListView l) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) l.getParent();
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        return swipe;
    }

    static void footer(ListView l, int message) {
        String text = RuntimeEnvironment.getApplication().getString(message);
        waitFor(() -> retry(l) != null && text.equals(retry(l).getText().toString()));
    }

    /** The list pages by offset to all 12 videos, reloads on pull to refresh, and never asks past the last page (limit 7 = types + 2 x 3 pages). */
    @Test
    public void listPagesToEndAndRefreshes() throws Exception {
        VideoSiteServer s = VideoSiteServer.start(5, 7);
        try {
            s.pointAppHere();
            ListView l = latest();
            assertEquals(Arrays.asList(112L, 111L, 110L, 109L, 108L, 106L, 107L, 105L, 104L, 103L, 102L, 101L), rows(l, 12));
            refresh(l);
            assertEquals(1, l.getFooterViewsCount());
            assertNull(retry(l));
            assertEquals(12, rows(l, 12).size());
            l.getAdapter().getView(11, null, l);
            assertEquals(0, l.getFooterViewsCount());
        } finally {
            s.stop();
            TestSupport.site();
        }
    }

    /** Rule: error footers for a bad key, the rate limit signed in or not, and no connection; Retry and a pull fetch again. */
    @Test
    public void errorFootersAndRetry() throws Exception {
        VideoSiteServer s = VideoSiteServer.start(5, 1);
        try {
            s.pointAppHere();
            System.setProperty("gbvb.api.key", "bad");
            footer(latest(), R.string.video_list_error_bad_key);
            s.pointAppHere();
            footer(latest(), R.string.video_list_error_rate_limit_anon);
            GBVBUtilities.setUserApiKey("user-key-jeff-0001");
            footer(latest(), R.string.video_list_error_rate_limit_user);

            s.stop();
            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
            ListView l = latest();
            footer(l, R.string.video_list_error_connection);
            retry(l).performClick();
            assertEquals(1, l.getFooterViewsCount());
            assertNull(retry(l));
            footer(l, R.string.video_list_error_connection);
            SwipeRefreshLayout swipe = refresh(l);
            assertNull(retry(l));
            waitFor(() -> !swipe.isRefreshing());
            footer(l, R.string.video_list_error_connection);
        } finally {
            s.stop();
            TestSupport.site();
        }
    }

    /** Rule: a request that fails while the list is being rotated shows its error footer on the new list. */
    @Test
    public void failureDuringRotation() throws Exception {
        System.setProperty("gbvb.api.key", "bad");
        List<Runnable> held = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The held requests run while the old activity is gone and the new one is not yet made.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {Application.ActivityLifecycleCallbacks.class}, (proxy, method, args) -> {
                    while (method.getName().equals("onActivityDestroyed") && !held.isEmpty()) held.remove(0).run();
                    return null;
                }));
        footer(list(c.recreate().get()), R.string.video_list_error_bad_key);
    }
}
