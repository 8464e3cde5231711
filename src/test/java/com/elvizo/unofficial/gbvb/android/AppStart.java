/*
 * Starts the site replacement, builds MainActivity under Robolectric and waits until its first
 * list has loaded rows. It then prints the title, every drawer entry and each row's "name" field
 * to standard output. It asserts nothing, so it only fails if startup or loading throws or never
 * finishes.
 */
package com.elvizo.unofficial.gbvb.android;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * The start (README): the site replacement, then the app under Robolectric; prints the title, the
 * drawer's entries and the rows of the first list. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AppStart {
    @Test
    public void start() throws Exception {
        System.out.println("Site replacement at " + TestSupport.start());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        // The footer stays counted in the adapter while loading, so the wait ends only once at
        // least one real row sits in front of it.
        TestSupport.waitFor(() -> list.getAdapter().getCount() > list.getFooterViewsCount());

        System.out.println("Title: " + activity.getTitle());
        // The drawer fragment's root view is itself the ListView, and its items are the entry
        // labels that get printed.
        ListView drawer = (ListView) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        for (int i = 0; i < drawer.getCount(); i++) {
            System.out.println("Drawer: " + drawer.getItemAtPosition(i));
        }
        // The count excludes the trailing footer views, and each remaining item is a JSONObject
        // whose name is printed.
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            System.out.println("Row: " + ((org.json.JSONObject) list.getItemAtPosition(i)).optString("name"));
        }
    }
}
