/*
 * Shows the details of one video passed in the launching Intent, hosting a VideoDetailsFragment in
 * the masterView container. onCreate first reads the video extra; if it is absent the activity
 * finishes at once, and otherwise it builds the fragment from it. The home, downloads and
 * category-list requests inherited from TemplateActivity are not handled here. Each one instead
 * packs a flag or value into a result Intent, sets RESULT_OK and finishes, so the activity that
 * started this one must read the result to do the navigation.
 */
package com.elvizo.unofficial.gbvb.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.elvizo.unofficial.defusalkit.objects.DKVideo;
import com.elvizo.unofficial.gbvb.android.fragments.VideoDetailsFragment;

import org.holoeverywhere.app.Fragment;

public class DetailActivity extends TemplateActivity
{
    public static final String KEY_DKVIDEO = "dkvideo";
    public static final String ACTIVITY_RESULT_KEY_MENU_SELECTED_HOME = "menu_home";
    public static final String ACTIVITY_RESULT_KEY_MENU_SELECTED_DOWNLOADS = "menu_downloads";
    public static final String ACTIVITY_RESULT_KEY_MENU_SELECTED_LIST = "menu_list";

    private DKVideo mVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // getBundledData fills mVideo as a side effect, so it has to run before the fragment
        // arguments are built from mVideo.
        if(!getBundledData())
        {
            finish();
        }
        else
        {
            // The fragment is only added when the container is empty, because after recreation the
            // fragment manager has already restored the previous fragment and adding another would
            // duplicate it.
            if(getSupportFragmentManager().findFragmentById(R.id.masterView) == null)
            {
                Bundle args = new Bundle();
                args.putParcelable(KEY_DKVIDEO, mVideo);

                Fragment fragment = Fragment.instantiate(VideoDetailsFragment.class, args);

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.masterView, fragment);
                ft.setTransition(FragmentTransaction.TRANSIT_NONE);
                ft.commit();
            }
        }
    }

    /**
     * Returns false both when the Intent has no extras and when nothing parcelable is stored under
     * KEY_DKVIDEO.
     */
    private boolean getBundledData()
    {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if(extras == null)
            return false;
        else
        {
            mVideo = extras.getParcelable(KEY_DKVIDEO);
            return mVideo != null;
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // menu_search is inflated by TemplateActivity's main menu, so it is hidden here on every
        // menu preparation.
        menu.findItem(R.id.menu_search).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = true;
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Up goes through onBackPressed rather than showHome, so the activity closes
                // without setting a navigation result.
                onBackPressed();
                break;
            default:
                processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    @Override
    public void showHome()
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(ACTIVITY_RESULT_KEY_MENU_SELECTED_HOME, true);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void showDownloads()
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(ACTIVITY_RESULT_KEY_MENU_SELECTED_DOWNLOADS, true);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void showList(int videoCategory)
    {
        Intent returnIntent = new Intent();
        // Unlike home and downloads, which return a boolean true, this result carries the category
        // number itself as the extra value.
        returnIntent.putExtra(ACTIVITY_RESULT_KEY_MENU_SELECTED_LIST, videoCategory);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void showList(String searchTerm)
    {

    }


}
