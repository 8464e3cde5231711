/*
 * Abstract base for activities that share a slider drawer layout, the main options menu with
 * search, and custom back-key handling. Subclasses supply the navigation callbacks, and a
 * submitted search query reaches them through showList(String). Two things survive recreation
 * through instance state: whether fullscreenView is hidden, and a non-empty search query.
 * onSaveInstanceState writes them, onCreate reads them back, and onCreateOptionsMenu re-expands
 * search with the saved text. A broadcast receiver, registered only between onStart and onStop,
 * invalidates the menu so the DLC item follows the hide-DLC setting.
 */
package com.elvizo.unofficial.gbvb.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.elvizo.unofficial.gbvb.android.helpers.SettingsManager;

import org.holoeverywhere.ThemeManager;
import org.holoeverywhere.addon.AddonSlider;
import org.holoeverywhere.addon.Addons;
import org.holoeverywhere.app.Activity;

@Addons(AddonSlider.class)
public abstract class TemplateActivity extends Activity
{
    private static final String STATE_FULLSCREEN_HIDDEN = "fullscreen_hidden";
    private static final String STATE_SEARCH_TERM = "search_term";

    /**
     * Assigned in onCreateOptionsMenu; before the menu is created it is null.
     */
    private MenuItem searchItem;
    /**
     * Non-null only when the restored state held a non-empty query. It is consumed by
     * onCreateOptionsMenu to re-expand search.
     */
    private String savedSearchTerm = null;

    /**
     * True only between a back ACTION_DOWN and the next key event. It lets dispatchKeyEvent act on
     * a complete press.
     */
    private boolean mBackDownCaptured = false;

    public AddonSlider.AddonSliderA addonSlider()
    {
        return addon(AddonSlider.class);
    }

    // Event Handlers
    private BroadcastReceiver hideDlcChangedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            supportInvalidateOptionsMenu();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The default theme is chosen before super.onCreate, the same order
        // DownloadManagerActivity uses.
        ThemeManager.setDefaultTheme(SettingsManager.getInstance(this).getDarkTheme() ? ThemeManager.DARK : ThemeManager.MIXED);
        super.onCreate(savedInstanceState);
        addonSlider().setDrawerLayout(R.layout.content);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if(savedInstanceState != null)
        {
            if(savedInstanceState.getBoolean(STATE_FULLSCREEN_HIDDEN))
            {
                // fullscreenView may be absent from a layout, so it is looked up and null-checked
                // first. On restore it is always set to GONE.
                if(findViewById(R.id.fullscreenView) != null)
                    findViewById(R.id.fullscreenView).setVisibility(View.GONE);
            }

            savedSearchTerm = savedInstanceState.getString(STATE_SEARCH_TERM);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        if(findViewById(R.id.fullscreenView) != null)
        {
            // Both INVISIBLE and GONE count as hidden here.
            boolean hidden = findViewById(R.id.fullscreenView).getVisibility() != View.VISIBLE;
            savedInstanceState.putBoolean(STATE_FULLSCREEN_HIDDEN, hidden);
        }

        if(searchItem != null && MenuItemCompat.isActionViewExpanded(searchItem))
        {
            View v = MenuItemCompat.getActionView(searchItem);
            if(v != null && v instanceof SearchView)
            {
                CharSequence c = ((SearchView)v).getQuery();
                // Empty queries are not saved, so after recreation savedSearchTerm stays null and
                // search stays collapsed.
                if(c != null && c.length() > 0)
                    savedInstanceState.putString(STATE_SEARCH_TERM, c.toString());
            }
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Invalidating on every start re-runs onPrepareOptionsMenu. That catches a hide-DLC change
        // made while stopped, when the receiver was not registered.
        supportInvalidateOptionsMenu();
        registerReceiver(hideDlcChangedReceiver, new IntentFilter("action.com.elvizo.unofficial.gbvb.android.settingsManager.hideDlcChanged"));
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Matches the registration in onStart, so the receiver is only live while the activity is
        // started.
        unregisterReceiver(hideDlcChangedReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);

        searchItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView)MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchViewHandler());

        if(savedSearchTerm != null)
        {
            // Restores search to how it was saved, expanded with the previous query text but not
            // submitted.
            MenuItemCompat.expandActionView(searchItem);
            searchView.setQuery(savedSearchTerm, false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean hideDlc = SettingsManager.getInstance(this).getHideDlc();
        menu.findItem(R.id.menu_dlc).setVisible(!hideDlc);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_settings:
                showSettings();
                break;
            case R.id.menu_about:
                showAbout();
                break;
            case R.id.menu_dlc:
                showDLC();
                break;
            default:
                // Unhandled ids return whatever the superclass decides. The three handled ids
                // always return true.
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        // If we loaded the main layout using Holo, let's slide it out
        if (isCreatedByThemeManager() && addonSlider().isAddonEnabled())
        {
            addonSlider().openContentView();
        }

        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Back-key events are never passed to the superclass; they are all consumed here.
        boolean processed = true;

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            if (event.getAction() == KeyEvent.ACTION_UP)
            {
                // A back key action is triggered if the key is pressed down and released back up. If at any point
                // the key is released XOR pressed, we will reset our flag and disregard the action to ensure that
                // it wasn't accidental.
                if (((event.getFlags() & KeyEvent.FLAG_CANCELED) != KeyEvent.FLAG_CANCELED) && mBackDownCaptured)
                {
                    // Back first collapses search, then closes the drawer, then pops the back
                    // stack. It finishes only when no fragment is on the back stack.
                    if (MenuItemCompat.isActionViewExpanded(searchItem))
                        MenuItemCompat.collapseActionView(searchItem);
                    else if (addonSlider().isDrawerOpen(Gravity.LEFT))
                        addonSlider().closeDrawer(Gravity.LEFT);
                    else if (getSupportFragmentManager().getBackStackEntryCount() == 0)
                        finish();
                    else
                        getSupportFragmentManager().popBackStack();
                }

                // Reset after every back up, canceled or not. For example, down then up acts once,
                // but a lone up whose down went elsewhere does nothing.
                mBackDownCaptured = false;
            }
            else if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
                mBackDownCaptured = true;
            }
        }
        else
        {
            // Any other key clears the flag, so back down, another key, then back up is ignored.
            mBackDownCaptured = false;

            // Only a search-key release while search is collapsed is consumed, and it expands
            // search. Everything else, including search-key presses, goes to the superclass.
            if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH && event.getAction() == KeyEvent.ACTION_UP
                    && !MenuItemCompat.isActionViewExpanded(searchItem))
                MenuItemCompat.expandActionView(searchItem);
            else
                processed = super.dispatchKeyEvent(event);
        }

        return processed;
    }

    // Event Handlers
    public void showSettings()
    {
        // The three launchers differ only in the integer extra stored under "fragment".
        Intent i = new Intent(this, DialogWhenLargeActivity.class);
        i.putExtra("fragment", 0);
        startActivity(i);
    }

    public void showAbout()
    {
        Intent i = new Intent(this, DialogWhenLargeActivity.class);
        i.putExtra("fragment", 1);
        startActivity(i);
    }

    public void showDLC()
    {
        Intent i = new Intent(this, DialogWhenLargeActivity.class);
        i.putExtra("fragment", 2);
        startActivity(i);
    }

    public abstract void showHome();
    public abstract void showDownloads();
    public abstract void showList(int videoCategory);
    public abstract void showList(String searchTerm);

    /**
     * On submit, the query goes to the subclass and search then collapses. onQueryTextChange
     * returns false, so the SearchView keeps its default handling of typing.
     */
    private class SearchViewHandler implements SearchView.OnQueryTextListener
    {
        @Override
        public boolean onQueryTextSubmit(String query)
        {
            showList(query);

            MenuItemCompat.collapseActionView(searchItem);

            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText)
        {
            return false;
        }
    }
}
