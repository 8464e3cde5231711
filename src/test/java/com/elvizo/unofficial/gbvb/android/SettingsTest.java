/*
 * A Robolectric test that opens settings by deep link and works through the account preferences: a
 * failed link, a successful one and an unlink, then the dark-theme restart and which entries are
 * shown. The helpers find preferences through the fragment kept in a field, click them through the
 * preference list, and answer the newest dialog. The account category shows one preference at a
 * time, and each step begins from the one left by the step before.
 */
package com.elvizo.unofficial.gbvb.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.elvizo.unofficial.gbvb.android.utils.GBVBUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SettingsTest {
    /**
     * Set once the settings activity is built; every helper reads it, so none may run before that.
     */
    private SettingsFragment fragment;

    // The settings deep link; link code (wrong, then ABC123), unlink, dark theme restart, storage and DLC entries.
    @Test
    public void settingsLinkUnlinkThemeAndEntries() throws Exception {
        TestSupport.start();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("giantbombvideobuddy://settings"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        Intent started;
        // Skips started intents whose activityMode extra is not 0; the settings screen's intent
        // carries 0.
        do { // the news screen may pop up as well
            started = shadowOf(main).getNextStartedActivity();
        } while (started.getIntExtra("activityMode", -1) != 0);
        assertEquals(DialogWhenLargeActivity.class.getName(), started.getComponent().getClassName());
        DialogWhenLargeActivity activity = Robolectric.buildActivity(DialogWhenLargeActivity.class, started).setup().get();
        fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        assertEquals(activity.getString(R.string.title_settings), activity.getTitle().toString());
        // This setup shows no external-storage entry but does show the hide-DLC entry.
        assertNull(pref(R.string.pref_use_external_storage_key));
        assertNotNull(pref(R.string.pref_hide_dlc_key));

        // A wrong code leaves the user signed out and puts the link-failed preference alone in the
        // account category.
        linkWith(R.string.pref_link_key, "WRONG1");
        TestSupport.waitFor(() -> showing(R.string.pref_link_failed_key));
        assertFalse(GBVBUtilities.isSignedIn());
        // The retry starts from the link-failed preference, which is the one showing now.
        linkWith(R.string.pref_link_failed_key, "ABC123");
        TestSupport.waitFor(() -> showing(R.string.pref_link_succeeded_key));
        assertTrue(GBVBUtilities.isSignedIn());
        // After sign-in, API URLs carry the key the site gave for that code.
        assertTrue(GBVBUtilities.buildAPIUrl("/api/videos/", null).toString().contains("api_key=user-key-jeff-0001"));

        // Clicking the succeeded preference and confirming unlinks and brings back the plain link
        // preference.
        click(R.string.pref_link_succeeded_key);
        yes();
        assertFalse(GBVBUtilities.isSignedIn());
        assertTrue(showing(R.string.pref_link_key));

        // The dark theme is saved as soon as it is clicked; confirming the dialog then relaunches
        // MainActivity.
        click(R.string.pref_dark_theme_key);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(activity.getString(R.string.pref_dark_theme_key), false));
        yes();
        Intent relaunch = shadowOf(activity.getApplication()).getNextStartedActivity();
        // Other started intents are skipped until the MainActivity relaunch, which must carry
        // FLAG_ACTIVITY_NEW_TASK.
        while (relaunch != null && !MainActivity.class.getName().equals(relaunch.getComponent().getClassName())) {
            relaunch = shadowOf(activity.getApplication()).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    private Preference pref(int key) {
        return fragment.findPreference(fragment.getString(key));
    }

    /**
     * True only when the account category holds exactly one preference and it is the given one,
     * since the link states replace one another.
     */
    private boolean showing(int key) {
        PreferenceCategory account = (PreferenceCategory) pref(R.string.pref_account_category_key);
        return account.getPreferenceCount() == 1 && account.getPreference(0) == pref(key);
    }

    /**
     * Idles before the search so the list shows the latest preferences, clicks the row whose item
     * is that preference, then idles so the click's work runs.
     */
    private void click(int key) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == pref(key)) list.performItemClick(null, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the preference, types the code into the dialog's field and confirms; callers wait for
     * the result because it arrives later.
     */
    private void linkWith(int key, String code) {
        click(key);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Confirms the newest dialog and runs the main looper so its effects land before the caller
     * checks them.
     */
    private void yes() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
