/*
 * A fragment that shows a paged list of videos fetched by a remote query, filtered by a search
 * term or a category taken from its arguments. onCreate builds the query, starts the first
 * DownloadTask and opens the database in the background. Each DownloadTask appends its results to
 * mVideoList and swaps the single footer view between loading, empty, error or none. The adapter's
 * getView asks for the next page near the end of the list, and mFooterView acts as the guard: a
 * new page starts only while no footer is shown.
 */
package com.elvizo.unofficial.gbvb.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elvizo.unofficial.defusalkit.objects.DKVideo;
import com.elvizo.unofficial.defusalkit.queries.DKQuery;
import com.elvizo.unofficial.defusalkit.queries.DKVideosQuery;
import com.elvizo.unofficial.gbvb.android.MainActivity;
import com.elvizo.unofficial.gbvb.android.R;
import com.elvizo.unofficial.gbvb.android.database.GBVBDbHelper;
import com.elvizo.unofficial.gbvb.android.helpers.SettingsManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

public class VideoListFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Stays null until the background opener finishes; getView checks for null and shows every row
	 * as unwatched until then.
	 */
	private SQLiteDatabase mDb = null;
	
	private SQLiteOpenHelper mDbHelper;
	
	/**
	 * Argument keys; when both are present, KEY_QUERY wins and the category is ignored.
	 */
	public static final String KEY_CATEGORY = "category";
	public static final String KEY_QUERY = "query";

	/**
	 * Category codes matched by both switches below; CATEGORY_LATEST has no case of its own and is
	 * handled by each switch's default branch.
	 */
	public static final int CATEGORY_LATEST = 0;
	public static final int CATEGORY_ENDURANCE_RUN = 1;
	public static final int CATEGORY_EVENTS = 2;
	public static final int CATEGORY_FEATURES = 3;
	public static final int CATEGORY_QUICK_LOOKS = 4;
	public static final int CATEGORY_REVIEWS = 5;
	public static final int CATEGORY_SUBSCRIBER = 6;
	public static final int CATEGORY_TANG = 7;
	public static final int CATEGORY_TRAILERS = 8;
	public static final int CATEGORY_EXTRA_LIFE = 9;
	public static final int CATEGORY_ENCYCLOPEDIA_BOMBASTICA = 10;
	public static final int CATEGORY_UNFINISHED = 11;

	private DKVideosQuery mQuery;

	private ListView mListView;
	/**
	 * Holds at most one footer (loading, error or empty); while it is non-null, loadNext starts
	 * nothing.
	 */
	private View mFooterView;
	/**
	 * Holds the DKVideo results of all loaded pages in order; getItemId and getView cast each
	 * element back to DKVideo.
	 */
	private List<Object> mVideoList;
	private BaseAdapter mListAdapter;
	
	/**
	 * Redraws the rows so that a video marked as watched elsewhere shows with a disabled title.
	 */
	private BroadcastReceiver mVideoMarkedAsWatchedReceiver = new BroadcastReceiver() {
		@Override
    	public void onReceive(Context context, Intent intent) {
    		mListAdapter.notifyDataSetChanged();
    	}
	};
	
    @Override
    public void onStart() {
    	super.onStart();
    	// Registered in onStart and unregistered in onStop, so updates arrive only while the
    	// fragment is started; onResume refreshes the rows to catch up.
    	getActivity().registerReceiver(mVideoMarkedAsWatchedReceiver, new IntentFilter("action.com.elvizo.unofficial.gbvb.android.fragments.VideoDetailsFragment.VideoMarkedAsWatched"));
    }
    
    @Override
    public void onStop() {
    	getActivity().unregisterReceiver(mVideoMarkedAsWatchedReceiver);
    	super.onStop();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps the query, list, adapter and running tasks across
		// configuration changes; onCreateView attaches the same adapter to each new ListView.
		setRetainInstance(true);
		mQuery = createQueryFromIntent();
		mVideoList = new ArrayList<Object>();
		mListAdapter = new VideoListAdapter();
		(new DownloadTask()).execute();
		openDatabase();
	}
	
	private void openDatabase() {
		mDbHelper = new GBVBDbHelper(getActivity());
		
		AsyncTask<Void, Void, Void> dbOpener = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				mDb = mDbHelper.getReadableDatabase();
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				mListAdapter.notifyDataSetChanged();
			}
			
		};
		
		try {
			// On platform levels that lack executeOnExecutor the call throws, and plain execute()
			// is used instead.
			dbOpener.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
		} catch (Throwable t) {
			dbOpener.execute();
		}
		
	}
	
	@Override
	public void onDestroy() {
		// Because the instance is retained, this runs only when the fragment is finally destroyed,
		// not on rotation.
		if (mDbHelper != null) {
			mDbHelper.close();
		}
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(getTitle());
		mListAdapter.notifyDataSetChanged();
	}
	
	public String getTitle() {
		return getTitleFromIntent();
	}
	
	private DKVideosQuery createQueryFromIntent() {
		DKVideosQuery q = new DKVideosQuery();
		// Results come newest first, and loadNext pages through them in that order.
		q.setSort("publish_date", "desc");
		Bundle extras = getArguments();
		if (extras != null) {
			String searchTerm = extras.getString(KEY_QUERY);
			int category = extras.getInt(KEY_CATEGORY, -1);
			if (searchTerm != null) {
				q.setFilter("name", searchTerm);
			} else if (category > -1) {
				switch (category) {
					case CATEGORY_ENDURANCE_RUN:
						q.setFilter("video_type", "5");
						break;
					case CATEGORY_EVENTS:
						q.setFilter("video_type", "6");
						break;
					case CATEGORY_FEATURES:
						q.setFilter("video_type", "8");
						break;
					case CATEGORY_QUICK_LOOKS:
						q.setFilter("video_type", "3");
						break;
					case CATEGORY_REVIEWS:
						q.setFilter("video_type", "2");
						break;
					case CATEGORY_SUBSCRIBER:
						q.setFilter("video_type", "10");
						break;
					case CATEGORY_TANG:
						q.setFilter("video_type", "4");
						break;
					case CATEGORY_TRAILERS:
						q.setFilter("video_type", "7");
						break;
					case CATEGORY_EXTRA_LIFE:
						q.setFilter("video_type", "11");
						break;
					case CATEGORY_ENCYCLOPEDIA_BOMBASTICA:
						q.setFilter("video_type", "12");
						break;
					case CATEGORY_UNFINISHED:
						q.setFilter("video_type", "13");
						break;
					default:
						// The pipe-separated list holds every type code used in the cases above
						// except the one for CATEGORY_TRAILERS; without the setting, the latest
						// list has no filter at all.
						if (SettingsManager.getInstance(getActivity()).getHideTrailers()) {
							// Every video type except trailers
							q.setFilter("video_type", "5|12|6|11|8|3|2|10|4|13");
						}
						break;
				}
			}
		}
		return q;
	}
	
	private String getTitleFromIntent() {
		Bundle extras = getArguments();
		if (extras != null) {
			String searchTerm = extras.getString(KEY_QUERY);
			int category = extras.getInt(KEY_CATEGORY, -1);
			if (searchTerm != null) {
				// A search for cats gives the title "cats" with the double quotes included.
				return '"' + searchTerm + '"';
			} else if (category > -1) {
				switch (category) {
					case CATEGORY_ENDURANCE_RUN:
						return getString(R.string.category_endurance_run);
					case CATEGORY_EVENTS:
						return getString(R.string.category_events);
					case CATEGORY_FEATURES:
						return getString(R.string.category_features);
					case CATEGORY_QUICK_LOOKS:
						return getString(R.string.category_quick_looks);
					case CATEGORY_REVIEWS:
						return getString(R.string.category_reviews);
					case CATEGORY_SUBSCRIBER:
						return getString(R.string.category_subscriber);
					case CATEGORY_TANG:
						return getString(R.string.category_tang);
					case CATEGORY_TRAILERS:
						return getString(R.string.category_trailers);
					case CATEGORY_EXTRA_LIFE:
						return getString(R.string.category_extra_life);
					case CATEGORY_ENCYCLOPEDIA_BOMBASTICA:
						return getString(R.string.category_encyclopedia_bombastica);
					case CATEGORY_UNFINISHED:
						return getString(R.string.category_unfinished);
					default:
						return getString(R.string.category_latest);
				}
			}
		}
		// With no arguments at all, the home title is used instead of the latest-category title.
		return getString(R.string.home_title);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.video_list, container, false);
		mListView = (ListView)v.findViewById(R.id.list);
		if (mListView != null) {
			// A footer is added before setAdapter; without a real footer a dummy is added and removed again
			View dummyView = new View(getActivity());
			if (mFooterView != null) {
				mListView.addFooterView(mFooterView);
			} else {
				mListView.addFooterView(dummyView);
			}
			// Older ListView versions wrap the adapter for footers only if a footer exists when
			// setAdapter is called, so later footer swaps need the footer added first.
			mListView.setAdapter(mListAdapter);
			mListView.setOnItemClickListener(this);
			if (mFooterView == null) {
				mListView.removeFooterView(dummyView);
			}
		}
		
		return v;
	}

	private class DownloadTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			addLoadingFooter();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs off the UI thread; the boolean reports whether the request ran, and the API
			// status is checked separately in onPostExecute.
			return mQuery.execute(SettingsManager.getInstance(getActivity()).getApiKey());
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// A true result with a status other than STATUS_OK appends nothing, yet the footer is
			// still chosen below as if the page had succeeded.
			if (result && mQuery.getStatusCode() == DKQuery.STATUS_OK) {
				mVideoList.addAll(mQuery.getResults());
				mListAdapter.notifyDataSetChanged();
			}
			if (result) {
				if (mVideoList.isEmpty()) {
					addEmptyFooter();
				} else {
					// Removing the footer clears mFooterView, which lets the next scroll near the
					// end start another page.
					removeFooter();
				}
			} else {
				// The error footer stays in place, so loadNext stays blocked until the retry
				// button removes it.
				addErrorFooter();
			}
		}
	}
	
	private class VideoListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mVideoList.size();
		}

		@Override
		public Object getItem(int position) {
			return mVideoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// This id is what ListView passes to onItemClick.
			return ((DKVideo)mVideoList.get(position)).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// With 50 loaded videos, showing position 30 triggers a request because 30 + 20 >= 50.
			// The loading footer is set synchronously in onPreExecute, so later getView calls
			// during the same scroll start no second task.
			if (position + 20 >= getCount()) {
				loadNext(false);
			}
			
			View v = convertView;
			
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.video_list_item, null);
			}
			
			DKVideo video = (DKVideo)getItem(position);
			
			TextView tv = (TextView)v.findViewById(R.id.title);
			if (tv != null) {
				tv.setText(video.getName());
				// A disabled title marks a watched video; the check needs the video's length as
				// well as its id.
				tv.setEnabled(mDb == null || !GBVBDbHelper.getVideoIsWatched(mDb, video.getId(), video.getLengthSeconds()));
			}
			
			ImageView iv = (ImageView)v.findViewById(R.id.icon);
			if (iv != null) {
				// A placeholder shows while the thumbnail loads; images are cached in memory and
				// on disk.
				DisplayImageOptions options = new DisplayImageOptions.Builder().showStubImage(R.drawable.placeholder_small).cacheInMemory().cacheOnDisc().build();
				ImageLoader.getInstance().displayImage(video.getImage().getSmallUrl(), iv, options);
			}

			return v;
		}
	}
	
	private void loadNext(boolean retrying) {
		// nextPage is called only when no footer is shown; a retry skips it so that the same page
		// is requested again.
		if (mFooterView == null && (retrying || mQuery.nextPage())) {
			(new DownloadTask()).execute();
		}
	}
	
	private void removeFooter() {
		if (mFooterView != null && mListView != null) {
			mListView.removeFooterView(mFooterView);
			mListAdapter.notifyDataSetChanged();
		}
		// Cleared even when there is no ListView yet, so the guard in loadNext opens either way.
		mFooterView = null;
	}
	
	private void addLoadingFooter() {
		// Each footer swap removes the old one first, which keeps at most one footer in the list;
		// with no ListView yet, the new footer is only stored.
		if (mFooterView != null && mListView != null) {
			mListView.removeFooterView(mFooterView);
			mListAdapter.notifyDataSetChanged();
		}
		mFooterView = getLayoutInflater().inflate(R.layout.video_list_item_loading);
		if (mListView != null) {
			mListView.addFooterView(mFooterView);
			mListAdapter.notifyDataSetChanged();
		}
	}
	
	private void addErrorFooter() {
		if (mFooterView != null && mListView != null) {
			mListView.removeFooterView(mFooterView);
			mListAdapter.notifyDataSetChanged();
		}
		mFooterView = getLayoutInflater().inflate(R.layout.video_list_item_error);
		Button b = (Button)mFooterView.findViewById(R.id.retryButton);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The footer must go first, since loadNext returns early while mFooterView is set.
				removeFooter();
				loadNext(true);
			}
		});
		if (mListView != null) {
			mListView.addFooterView(mFooterView);
			mListAdapter.notifyDataSetChanged();
		}
	}
	
	private void addEmptyFooter() {
		if (mFooterView != null && mListView != null) {
			mListView.removeFooterView(mFooterView);
			mListAdapter.notifyDataSetChanged();
		}
		mFooterView = getLayoutInflater().inflate(R.layout.video_list_item_empty);
		if (mListView != null) {
			mListView.addFooterView(mFooterView);
			mListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The footer sits inside the list and holds no video, so clicks on it are ignored.
		if (view != mFooterView) {
			((MainActivity)getActivity()).showDetails((DKVideo)parent.getItemAtPosition(position));
		}
	}
}
