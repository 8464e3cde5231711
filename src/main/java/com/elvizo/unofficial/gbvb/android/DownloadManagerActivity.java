/*
 * Hosts a DownloadManagerFragment in the contentView container. The theme is picked from the
 * user's dark-theme setting and applied before super.onCreate. The activity title comes from a
 * string resource.
 */
package com.elvizo.unofficial.gbvb.android;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.elvizo.unofficial.gbvb.android.fragments.DownloadManagerFragment;
import com.elvizo.unofficial.gbvb.android.helpers.SettingsManager;

import org.holoeverywhere.ThemeManager;
import org.holoeverywhere.app.Activity;

public class DownloadManagerActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        ThemeManager.setDefaultTheme(SettingsManager.getInstance(this).getDarkTheme() ? ThemeManager.DARK : ThemeManager.MIXED);

        // On API levels 11 to 13 the plain default theme is applied. On every other version the
        // DIALOG_WHEN_LARGE flag is OR-ed in.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            setTheme(ThemeManager.getDefaultTheme());
        }
        else
        {
            setTheme(ThemeManager.getDefaultTheme() | ThemeManager.DIALOG_WHEN_LARGE);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.download_manager_activity);
        setTitle(R.string.download_manager);

        FragmentManager fm = getSupportFragmentManager();

        // The fragment is added only when the back stack holds no entries.
        if (fm.getBackStackEntryCount() == 0)
        {
            DownloadManagerFragment fragment = new DownloadManagerFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.contentView, fragment);
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            ft.commit();
        }
    }
}
