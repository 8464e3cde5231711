/*
 * A single host activity that shows one of five screens, chosen by an integer mode in the
 * launching intent. The static show methods build that intent. onCreate applies the dark or light
 * dialog theme from preferences, reads the mode, and on first creation only places the matching
 * fragment in R.id.container and sets the title. Activity results are passed on to that fragment,
 * which is how DLCFragment receives purchase results.
 */
package com.elvizo.unofficial.gbvb.android;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

public class DialogWhenLargeActivity extends Activity {

    /**
     * Intent extra key that carries one of the FRAGMENT_* codes below.
     */
    private static final String ARG_ACTIVITY_MODE = "activityMode";
    private static final int FRAGMENT_SETTINGS = 0;
    private static final int FRAGMENT_ABOUT = 1;
    private static final int FRAGMENT_DLC = 2;
    private static final int FRAGMENT_NEWS = 3;
    private static final int FRAGMENT_LOCAL_CAST = 4;

    public static void showSettings(Context context) {
        Intent i = new Intent(context, DialogWhenLargeActivity.class);
        i.putExtra(ARG_ACTIVITY_MODE, FRAGMENT_SETTINGS);
        context.startActivity(i);
    }

    public static void showAbout(Context context) {
        Intent i = new Intent(context, DialogWhenLargeActivity.class);
        i.putExtra(ARG_ACTIVITY_MODE, FRAGMENT_ABOUT);
        context.startActivity(i);
    }

    public static void showNews(Context context) {
        Intent i = new Intent(context, DialogWhenLargeActivity.class);
        i.putExtra(ARG_ACTIVITY_MODE, FRAGMENT_NEWS);
        context.startActivity(i);
    }

    public static void showDLC(Context context) {
        Intent i = new Intent(context, DialogWhenLargeActivity.class);
        i.putExtra(ARG_ACTIVITY_MODE, FRAGMENT_DLC);
        context.startActivity(i);
    }

    public static void showLocalCast(Context context) {
        Intent i = new Intent(context, DialogWhenLargeActivity.class);
        i.putExtra(ARG_ACTIVITY_MODE, FRAGMENT_LOCAL_CAST);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean hasDarkTheme = sharedPref.getBoolean(getString(R.string.pref_dark_theme_key), false);
        // The theme must be set before super.onCreate and setContentView, or the layout would be
        // inflated with the manifest theme.
        setTheme(hasDarkTheme ? R.style.GBVBDark_DialogWhenLarge : R.style.GBVBLight_DialogWhenLarge);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_when_large);

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // With no extras the mode stays settings. If extras exist but lack the key, getInt returns
        // 0, which is also settings.
        int activityMode = FRAGMENT_SETTINGS;
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            activityMode = extras.getInt(ARG_ACTIVITY_MODE);
        }

        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on first creation.
        if (savedInstanceState == null) {
            Fragment fragment = null;
            switch(activityMode) {
                case FRAGMENT_DLC:
                    fragment = new DLCFragment();
                    setTitle(R.string.title_dlc);
                    break;
                case FRAGMENT_NEWS:
                    // Opening the news stores the current news id as the last seen one, defaulting
                    // to 0 when no current id is saved.
                    int latestNews = sharedPref.getInt(getString(R.string.pref_current_news_id), 0);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt(getString(R.string.pref_last_news_id), latestNews);
                    editor.apply();
                    fragment = WebViewFragment.newInstance("http://gbvb.example/apps/gbvb/news_android_2.html");
                    setTitle(R.string.title_news);
                    break;
                case FRAGMENT_ABOUT:
                    fragment = WebViewFragment.newInstance("file:///android_asset/www/about.html");
                    setTitle(R.string.title_about);
                    break;
                case FRAGMENT_LOCAL_CAST:
                    fragment = WebViewFragment.newInstance("file:///android_asset/www/cast.html");
                    setTitle(R.string.title_cast);
                    break;
                case FRAGMENT_SETTINGS:
                // Any unknown mode value falls back to settings.
                default:
                    fragment = new SettingsFragment();
                    setTitle(R.string.title_settings);
                    break;
            }

            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // The home button acts as back and closes this screen. Other items get the default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // DLCFragment starts the purchase flow on this activity, so the result arrives here and
        // must be handed to the fragment in the container.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.container);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
