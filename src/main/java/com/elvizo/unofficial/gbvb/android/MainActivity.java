/*
 * Serves as the app's single screen. It turns custom-scheme URLs, drawer picks and search intents
 * into list and detail fragments, and sends playback and download requests to the right player or
 * downloader. onCreate applies the theme, sets up the drawer, then either handles the launch
 * intent or loads the configured start screen. Every URL passes through handleUrl, which chooses a
 * show* method by prefix, and all of them end in showListFragment or showDetailsFragment.
 * mVideoCastManager is shared by the cast, menu and playback code. Its UI counter and the news
 * receiver are paired between onResume and onPause, and the mini controller is paired between
 * onCreate and onDestroy.
 */
package com.elvizo.unofficial.gbvb.android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;
import android.widget.Toast;

import com.android.vending.billing.util.IabHelper;
import com.elvizo.unofficial.gbvb.android.database.GBVBDbHelper;
import com.elvizo.unofficial.gbvb.android.database.PlaylistEntry;
import com.elvizo.unofficial.gbvb.android.database.ProgressEntry;
import com.elvizo.unofficial.gbvb.android.database.VideoTypeEntry;
import com.elvizo.unofficial.gbvb.android.utils.CastUtils;
import com.elvizo.unofficial.gbvb.android.utils.GBVBUtilities;
import com.elvizo.unofficial.gbvb.android.utils.JSONObjectUtils;
import com.elvizo.unofficial.gbvb.android.utils.LocalVideoManager;
import com.elvizo.unofficial.gbvb.android.utils.VideoQuality;
import com.google.android.gms.cast.MediaInfo;
import com.google.sample.castcompanionlibrary.cast.BaseCastManager;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.widgets.MiniController;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The main activity whose call is managing the whole user session.
 */
public class MainActivity extends Activity
		implements
			FragmentManager.OnBackStackChangedListener,
			NavigationDrawerFragment.NavigationDrawerCallbacks,
			GBVBUtilities.UIActionListener {

	/**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;
	
    /**
     * Used to store the last screen title. For use in {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;
    
    /**
     * The search menu item.
     */
    private MenuItem mSearchMenuItem;

	/**
	 * Reruns checkNews whenever the application broadcasts that a news check has finished. It is
	 * registered in onResume and unregistered in onPause, so it only fires while this activity is
	 * in the foreground.
	 */
	private BroadcastReceiver mNewsUpdatedReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			checkNews();
		}
	};

	/**
	 * The theme has to be applied before super.onCreate and setContentView so the inflated views
	 * pick it up. The dark-theme preference defaults to false, which gives the light style.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean darkTheme = preferences.getBoolean(getString(R.string.pref_dark_theme_key), false);
		setTheme(darkTheme ? R.style.GBVBDark : R.style.GBVBLight);
		super.onCreate(savedInstanceState);


		setContentView(R.layout.activity_main);
		
		mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
		
		// Runs only on a fresh start. On recreation the FragmentManager restores the previous
		// fragments, and loading a screen here would replace the restored one.
		if(savedInstanceState == null) {
			Intent intent = getIntent();
			
			// A plain launcher intent has neither a search query nor the app scheme, so
			// handleIntent returns false and the configured initial screen is loaded instead.
			if(!handleIntent(intent)) {
				loadInitialFragment();
			}
		}

		// Registering the listener and then calling it once syncs the drawer indicator with the
		// current back stack, which may have been restored with entries.
		getFragmentManager().addOnBackStackChangedListener(this);
		onBackStackChanged();

		// google cast initialization (if applicable)
		if(IabHelper.isBillingAvailable(this)) {
			BaseCastManager.checkGooglePlayServices(this);
			// not much to do if this fails, check again next time we start
		}
		// The cast manager comes from the application. The mini controller attached here is
		// detached in onDestroy, and reconnectSessionIfPossible tries to resume an earlier cast
		// session.
		mVideoCastManager = GBVBApplication.getVideoCastManager(this);
		mMini = (MiniController) findViewById(R.id.miniController1);
		mVideoCastManager.addMiniController(mMini);
		mVideoCastManager.reconnectSessionIfPossible(this, true, 15);
	}

	@Override protected void onDestroy() {
		// Balances the addMiniController call made in onCreate, so the manager no longer holds
		// this activity's view.
		mVideoCastManager.removeMiniController(mMini);
		super.onDestroy();
	}

	/**
	 * If there are news and they aren't caught up, pop up the news dialog.
	 */
	private void checkNews() {
		// Both counters default to 0. News is shown only when the current id is positive and newer
		// than the last one seen. For example, last 3 and current 5 opens the dialog, current 3
		// does not, and current 0 never does.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		int lastNews = sharedPreferences.getInt(getString(R.string.pref_last_news_id), 0);
		int currentNews = sharedPreferences.getInt(getString(R.string.pref_current_news_id), 0);
		if(currentNews > lastNews & currentNews > 0) {
			DialogWhenLargeActivity.showNews(this);
		}
	}

	@Override protected void onResume() {
		super.onResume();
		// The manager is fetched again because onResume can run without a new onCreate. The
		// increment here is matched by decrementUiCounter in onPause.
		mVideoCastManager = GBVBApplication.getVideoCastManager(this);
		mVideoCastManager.incrementUiCounter();
		// Checks once right away, then registers the receiver so a check that finishes while the
		// activity is visible also triggers the dialog.
		checkNews();
		registerReceiver(
			mNewsUpdatedReceiver,
			new IntentFilter("com.elvizo.unofficial.gbvb.android.GBVBApplication.newsCheckFinished"));
	}

	@Override protected void onPause() {
		// Unregisters the receiver registered in onResume, keeping the two calls paired.
		unregisterReceiver(mNewsUpdatedReceiver);
		mVideoCastManager.decrementUiCounter();
		super.onPause();
	}

	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	@Override public void onBackStackChanged() {
		// The drawer indicator is enabled only when the back stack is empty. Otherwise the home
		// button goes to onOptionsItemSelected, which pops the stack.
		int backCount = getFragmentManager().getBackStackEntryCount();
		mNavigationDrawerFragment.setDrawerIndicatorEnabled(backCount == 0);
	}

	public void restoreActionBar() {
        // Puts the saved mTitle back into the action bar and uses standard navigation mode,
        // undoing whatever the drawer showed while it was open.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(mTitle);
        }
    }
	
	@Override public void setTitle(CharSequence title) {
        // Stores the title in mTitle so a later restoreActionBar, after the drawer closes, shows
        // the latest screen title.
        mTitle = title;
		ActionBar actionBar = getActionBar();
		if(actionBar != null) {
        	actionBar.setTitle(mTitle);
		}
		super.setTitle(title);
    }
	
	@Override public void setTitle(int titleId) {
        // Resolves the resource to a string so mTitle always holds text that restoreActionBar can
        // apply.
        mTitle = getString(titleId);
		ActionBar actionBar = getActionBar();
		if(actionBar != null) {
        	actionBar.setTitle(titleId);
		}
		super.setTitle(titleId);
    }

	/** Accesses VideoCastManager for the instance of the application */
	private VideoCastManager mVideoCastManager;
	/** Pointer to the mini controller that shows up on all pages */
	private MiniController mMini;

	/**
     * Sets up the action bar with a search field.
     *
     * @param menu the action bar
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Restore the screen title only while the drawer is closed.
            restoreActionBar();
        }
        // Links the SearchView to this activity's searchable configuration. Submitted queries come
        // back as ACTION_SEARCH intents, which handleIntent turns into a search list.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        mSearchMenuItem = menu.findItem(R.id.action_search);
        
        SearchManager searchManager = (SearchManager)this.getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView)mSearchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override public boolean onQueryTextSubmit(String query) {
				// Collapses the search field on submit. Returning false lets the SearchView carry
				// out its default submit.
				mSearchMenuItem.collapseActionView();
				return false;
			}
			@Override public boolean onQueryTextChange(String newText) {
				return false;
			}
		});

		// The cast route button uses the same billing check as onCreate. Without billing the menu
		// item is removed entirely.
		if(IabHelper.isBillingAvailable(this)) {
			mVideoCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
		} else {
			menu.removeItem(R.id.media_route_menu_item);
		}
        return true;
    }
    
    @Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		// Home acts as back only while fragments are stacked. With an empty stack it falls through
		// to super, where the drawer toggle takes it.
		if(item.getItemId() == android.R.id.home && getFragmentManager().getBackStackEntryCount() > 0) {
    		onBackPressed();
    		handled = true;
    	}
        else {
        	handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

	@Override public void onNavigationDrawerItemSelected(String text, String url) {
		// Drawer entries carry a scheme URL that goes through the same routing as intents. The
		// display text is not used.
		handleUrl(url);
	}
	
	/**
	 * Shows the default initial screen, which defaults to video categories.
	 */
	private void loadInitialFragment() {
		// The stored screen URL defaults to the video types list. When handleUrl returns false,
		// the fixed video types URL is loaded. This happens for a deleted playlist, a bare search
		// URL, or the news or settings URLs, which open their dialog first and still return false.
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		String urlToLoad = sharedPref.getString(
			getString(R.string.pref_initial_screen_key),
			"giantbombvideobuddy://video_type/");
		if(!handleUrl(urlToLoad)) {
			handleUrl("giantbombvideobuddy://video_type/");
		}
	}
	
	/**
	 * Handles any intent pushed to this main activity. 
	 * Specifically looking at search intents and the intent scheme used by GBVB.
	 * 
	 * @param intent the intent to handle
	 * @return {@code true} if screen successfully loaded
	 */
	private boolean handleIntent(Intent intent) {
		boolean res = false;

		if(intent != null) {
			// A search intent with a query returns true at once. Without a query it falls through
			// to the scheme check.
			if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
				String query = intent.getStringExtra(SearchManager.QUERY);
				if(query != null) {
					showSearchQuery(query);
					return true;
				}
			}
			
			// Only intents with the giantbombvideobuddy scheme and non-null data are routed.
			// Anything else leaves res false, so the caller loads the initial screen.
			if(intent.getScheme() != null && intent.getScheme().equals("giantbombvideobuddy")) {
				Uri data = intent.getData();
				if(data != null) {
					res = handleUrl(data.toString());
				}
			}
		}

		return res;
	}
	
	/**
	 * Handles any URLs pushed to GBVB.
	 * Only handles intent scheme, not http(s): ones.
	 * 
	 * @param url the url to handle
	 * @return {@code true} if the screen is successfully loaded
	 */
	private boolean handleUrl(String url) {
		// Prefixes are tested with indexOf == 0. The video_type prefix always succeeds. Playlist
		// and search return their own result. News and settings open a dialog but fall through to
		// false. downloaded_videos succeeds. Null or unknown URLs give false.
		if(url != null) {
			if(url.indexOf("giantbombvideobuddy://video_type/") == 0) {
				showCategory(url);
				return true;
			}
			if(url.indexOf("giantbombvideobuddy://playlist/") == 0) {
				return showPlaylist(url);
			}
			if(url.indexOf("giantbombvideobuddy://search/") == 0) {
				return showSearchUrl(url);
			}
			if(url.equals("giantbombvideobuddy://news")) {
				DialogWhenLargeActivity.showNews(this);
			}
			if(url.equals("giantbombvideobuddy://settings")) {
				DialogWhenLargeActivity.showSettings(this);
			}
			if(url.equals("giantbombvideobuddy://downloaded_videos")) {
				showDownloadedVideos();
				return true;
			}
		}
		return false;
	}

	private boolean showSearchUrl(String url) {
		boolean res;
		if(!url.equals("giantbombvideobuddy://search/")) {
			String query = url.substring("giantbombvideobuddy://search/".length());
			showSearchQuery(query);
			res = true;
		} else {
			res = false;
		}
		return res;
	}

	private void showSearchQuery(String query) {
		// Asks the videos API for newest-first results with a name filter, for example filter
		// "name:mario". If buildAPIUrl returns null the fragment gets a null URL. The title wraps
		// the query in quotes.
		Map<String,String> parameters = new HashMap<String,String>();
		parameters.put("sort", "publish_date:desc");
		parameters.put("filter", "name:" + query);
		URL url = GBVBUtilities.buildAPIUrl("/api/videos/", parameters);
		String urlString = null;
		if(null != url) {
			urlString = url.toString();
		}

		Fragment fragment =
			RemoteVideoListFragment.newInstance(urlString, "\"" + query + "\"");
		showListFragment(fragment);
	}

	private void showCategory(String url) {
		String categoryTitle;
		URL categoryUrl;
		// The bare prefix means the "Latest" list of all video types, newest first.
		if(url.equals("giantbombvideobuddy://video_type/")) {
			categoryTitle = "Latest";
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			// With hide-trailers on, the ids of every type except "Trailers" are collected from
			// the database, or from the defaults when the database is null or has no types.
			// Entries without a Number id or String name are skipped. Ids 1, 2 and 4 give
			// "video_type:1|2|4".
			if(sharedPref.getBoolean(getString(R.string.pref_hide_trailers_key), false)) {
				SQLiteDatabase db = GBVBDbHelper.getSharedWritableDatabase();
				List<Map<String, Object>> videoTypes = null;
				if(null != db) {
					videoTypes = VideoTypeEntry.getVideoTypes(db);
				}
				if(null == videoTypes || videoTypes.size() == 0) {
					videoTypes = VideoTypeEntry.getDefaultVideoTypes();
				}
				List<Number> videoTypeIds = new ArrayList<Number>();
				for(Map<String, Object> videoType : videoTypes) {
					Object videoTypeName = videoType.get("name");
					Object videoTypeId = videoType.get("_id");
					if(videoTypeId instanceof Number && videoTypeName instanceof String &&
						!videoTypeName.equals("Trailers")) {
						videoTypeIds.add((Number)videoTypeId);
					}
				}
				Map<String,String> parameters = new HashMap<String,String>();
				parameters.put("sort", "publish_date:desc");
				parameters.put("filter", "video_type:" + TextUtils.join("|", videoTypeIds));
				categoryUrl = GBVBUtilities.buildAPIUrl("/api/videos/", parameters);
			} else {
				Map<String,String> parameters = new HashMap<String,String>();
				parameters.put("sort", "publish_date:desc");
				categoryUrl = GBVBUtilities.buildAPIUrl("/api/videos/", parameters);
			}
		} else {
			// The text after the prefix is used as the type id. The title stays "Unknown" when
			// there is no database or the text isn't a number, but the raw text is still sent as
			// the video_type parameter. For example ".../video_type/3" gives video_type=3.
			String videoTypeString = url.substring("giantbombvideobuddy://video_type/".length());
			SQLiteDatabase db = GBVBDbHelper.getSharedWritableDatabase();
			categoryTitle = "Unknown";
			if(null != db) {
				try {
					categoryTitle = VideoTypeEntry.getVideoTypeName(db, Long.valueOf(videoTypeString));
				} catch (NumberFormatException e) {
					// keep on with life
				}
			}
			Map<String,String> parameters = new HashMap<String,String>();
			parameters.put("sort", "publish_date:desc");
			parameters.put("video_type", videoTypeString);
			categoryUrl = GBVBUtilities.buildAPIUrl("/api/videos/", parameters);
		}

		String urlString = null;
		if(null != categoryUrl) {
			urlString = categoryUrl.toString();
		}
		Fragment fragment =
			RemoteVideoListFragment.newInstance(urlString, categoryTitle);
		showListFragment(fragment);
	}

	private boolean showPlaylist(String url) {
		boolean res = false;
		// Succeeds only with a non-empty numeric suffix, an open database and an existing
		// playlist. Every other case returns false so loadInitialFragment can fall back.
		if(!url.equals("giantbombvideobuddy://playlist/")) {
			// Show playlist
			String playlistString = url.substring("giantbombvideobuddy://playlist/".length());

			SQLiteDatabase db = GBVBDbHelper.getSharedWritableDatabase();

			if(null != db) {
				try {
					Object playlist =
						PlaylistEntry.getPlaylist(db, Long.valueOf(playlistString));
					if(null != playlist) {
						Fragment fragment =
							PlaylistFragment.newInstance(Long.valueOf(playlistString));
						showListFragment(fragment);
						res = true;
					}
				} catch (NumberFormatException e) {
					// keep on with life
				}
			}
		}

		return res;
	}

	private void showDownloadedVideos() {
		showListFragment(DownloadedVideosFragment.newInstance());
	}

	@Override public void onVideoSelected(JSONObject video) {
		// A null video becomes a null string, which gives an empty details fragment.
		String videoData = video == null ? null : video.toString();
		showDetailsFragment(VideoDetailsFragment.newInstance(videoData));
	}

	private void showListFragment(Fragment fragment) {
		FragmentManager fragmentManager = getFragmentManager();
		// clear back stack
		fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fragmentManager
			.beginTransaction()
			.replace(R.id.container, fragment)
			.commit();
		// In the two-pane layout, the details pane is reset to an empty fragment so it doesn't
		// keep showing a video from the previous list.
		if (findViewById(R.id.detailsContainer) != null) {
			// This is a two-pane layout

			showDetailsFragment(VideoDetailsFragment.newInstance(null));
		}
	}

	private void showDetailsFragment(VideoDetailsFragment fragment) {
		FragmentManager fragmentManager = getFragmentManager();

		// In two-pane mode the details fragment doesn't set the title on resume, so the list's
		// title stays, and it replaces the pane without a back stack entry. In single-pane mode it
		// replaces the list and is pushed onto the back stack, so Back or Home returns to the
		// list.
		if (findViewById(R.id.detailsContainer) != null) {
			// This is a two-pane layout
			fragment.setSetTitleOnResume(false);
			fragmentManager
				.beginTransaction()
				.replace(R.id.detailsContainer, fragment)
				.commit();
		} else {
			fragmentManager
				.beginTransaction()
				.replace(R.id.container, fragment)
				.addToBackStack(null)
				.commit();
		}
	}
	
	@Override public void onVideoPlaybackRequested(
		JSONObject videoData, VideoQuality quality) {

		// YouTube quality opens an external view of the video's youtube_id, and INVALID only shows
		// a toast. Any other quality follows the play-internal preference, which defaults to true,
		// meaning in-app playback.
		if(quality == VideoQuality.YOUTUBE) {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.youtube.com/watch?v=" + JSONObjectUtils.optString(videoData, "youtube_id")));
			startActivity(intent);
		} else if(quality == VideoQuality.INVALID) {
			Toast.makeText(this,
					R.string.invalid_quality_selected, Toast.LENGTH_SHORT).show();
		} else {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			boolean playInternalDefault = sharedPref.getBoolean(getString(R.string.pref_play_internal_key), true);

			if(!playInternalDefault) {
				playExternal(videoData, quality);
			} else {
				playInApp(videoData, quality);
			}
		}
	}

	@Override public void onAlternateVideoPlaybackRequested(
		JSONObject videoData, VideoQuality quality) {
			
		// Mirrors onVideoPlaybackRequested with the preference branches swapped. When in-app is
		// the default this opens the external player, and the other way round.
		if(quality == VideoQuality.YOUTUBE) {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.youtube.com/watch?v=" + JSONObjectUtils.optString(videoData, "youtube_id")));
			startActivity(intent);
		} else if(quality == VideoQuality.INVALID) {
			Toast.makeText(this,
					R.string.invalid_quality_selected, Toast.LENGTH_SHORT).show();
		} else {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			boolean playInternalDefault = sharedPref.getBoolean(getString(R.string.pref_play_internal_key), true);
			
			if(playInternalDefault) {
				playExternal(videoData, quality);
			} else {
				playInApp(videoData, quality);
			}
		}
	}
	
	private void playInApp(
		JSONObject videoData,
		VideoQuality quality) {

		// In-app playback goes to the cast device while a session is connected, and to the local
		// player otherwise.
		if (mVideoCastManager.isConnected()) {
			playGoogleCast(videoData, quality);
		} else {
			playLocal(videoData, quality);
		}
	}

	private void playLocal(JSONObject videoData, VideoQuality quality) {
		String name = JSONObjectUtils.optString(videoData, "name");
		// A downloaded copy takes priority over the stream URL for this quality. optLong gives 0
		// when the video has no id.
		String downloadedLocation = LocalVideoManager.getDownloadedVideo(this, videoData, quality);
		String streamLocation;
		if(null == downloadedLocation) {
			streamLocation = GBVBUtilities.sourceForVideoQuality(videoData, quality);
		} else {
			streamLocation = downloadedLocation;
		}
		Long videoId = videoData.optLong("id");
		PlayerActivity.showPlayer(this, name, streamLocation, videoId);
	}

	private void playGoogleCast(final JSONObject videoData, final VideoQuality quality) {
		String downloadedLocation = LocalVideoManager.getDownloadedVideo(this, videoData, quality);
		// If a downloaded copy exists, the user is asked before casting. No does nothing, Why
		// opens the explanation screen, and Yes casts. Without a download, casting starts straight
		// away.
		if(null != downloadedLocation) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.local_chromecast_title)
				.setMessage(R.string.local_chromecast_message)
				.setNegativeButton(R.string.dialog_no, null)
				.setNeutralButton(R.string.dialog_why, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						DialogWhenLargeActivity.showLocalCast(MainActivity.this);
					}
				})
				.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						playGoogleCastImpl(videoData, quality);
					}
				})
				.show();
		} else {
			playGoogleCastImpl(videoData, quality);
		}
	}

	private void playGoogleCastImpl(JSONObject videoData, VideoQuality quality) {
		SQLiteDatabase db = GBVBDbHelper.getSharedWritableDatabase();
		// Saved progress is moved back 3000 and clamped at 0. For example 10000 becomes 7000 and
		// 2000 becomes 0. A negative value is passed on unchanged.
		int lastPlayed = ProgressEntry.getProgress(db, videoData.optLong("id"));
		if(lastPlayed >= 0) {
			lastPlayed = Math.max(0, lastPlayed - 3000);
		}
		MediaInfo mediaInfo = CastUtils.buildMediaInfo(this, videoData, quality);
		// Adds a progress-saving consumer to the manager before the cast controller starts, so
		// playback position keeps being recorded while casting.
		mVideoCastManager.addVideoCastConsumer(new CastUtils.SaveProgressConsumer());
		mVideoCastManager.startCastControllerActivity(this, mediaInfo, lastPlayed, true);
	}
	
	private void playExternal(JSONObject videoData, VideoQuality quality) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Prefers the downloaded file as a file Uri, then the stream URL for the quality. If
		// neither exists, the intent has no data. A missing handler for the intent is reported
		// with a toast instead of crashing.
		String videoUrl = LocalVideoManager.getDownloadedVideo(this, videoData, quality);
		if(null != videoUrl) {
			File f = new File(videoUrl);
			intent.setDataAndType(Uri.fromFile(f), "video/*");
		} else {
			videoUrl = GBVBUtilities.sourceForVideoQuality(videoData, quality);
			if(null != videoUrl) {
				intent.setDataAndType(Uri.parse(videoUrl), "video/*");
			}
		}
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(MainActivity.this,
				R.string.no_external_player, Toast.LENGTH_SHORT).show();
		}
	}

	@Override public void onVideoDownloadRequested(
		JSONObject videoData, VideoQuality quality) {
		// Checks run in order. With no HD source the premium toast is shown whatever quality was
		// asked for. Then YouTube, INVALID and already-downloaded each get their own toast. Only
		// after all of these does the download start, and any exception it throws becomes a toast.
		if(null == GBVBUtilities.sourceForVideoQuality(videoData, VideoQuality.HD)) {
			Toast.makeText(this,
				R.string.downloads_for_premium, Toast.LENGTH_SHORT).show();
		} else if(quality == VideoQuality.YOUTUBE) {
			Toast.makeText(this,
				R.string.downloading_youtube, Toast.LENGTH_SHORT).show();
		} else if(quality == VideoQuality.INVALID) {
			Toast.makeText(this,
				R.string.invalid_quality_selected, Toast.LENGTH_SHORT).show();
		} else if(null != LocalVideoManager.getDownloadedVideo(this, videoData, quality)) {
			Toast.makeText(this,
				R.string.already_downloaded, Toast.LENGTH_SHORT).show();
		} else {
			try {
				LocalVideoManager.downloadVideo(this, videoData, quality);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this,
					R.string.download_exception, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
