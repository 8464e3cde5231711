/*
 * Home screen that shows a news page in a WebView and, when MainActivity reports the tablet
 * interface, the ten newest videos fetched in the background. The fragment is retained across
 * configuration changes, so the video list and the saved WebView state survive activity
 * re-creation; onPause saves the WebView state and onCreateView restores it instead of loading the
 * page again. The WebView starts invisible and is made visible 250 milliseconds after a page
 * finishes loading or its state is restored. Tapping a video opens the latest-videos list and then
 * that video's details.
 */
package com.elvizo.unofficial.gbvb.android.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elvizo.unofficial.defusalkit.objects.DKVideo;
import com.elvizo.unofficial.defusalkit.queries.DKQuery;
import com.elvizo.unofficial.defusalkit.queries.DKVideosQuery;
import com.elvizo.unofficial.gbvb.android.MainActivity;
import com.elvizo.unofficial.gbvb.android.R;
import com.elvizo.unofficial.gbvb.android.helpers.SettingsManager;
import com.elvizo.unofficial.gbvb.android.helpers.SimpleWebViewClient;
import com.elvizo.unofficial.gbvb.android.helpers.ThemeHelper;
import com.elvizo.unofficial.gbvb.android.helpers.VideoDetailsUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

/**
 * Home screen showing the news page and, on tablets, the latest videos.
 * 
 */
public class HomeFragment extends Fragment implements AdapterView.OnItemClickListener {
	
	private static final String NEWS_URL = "http://gbvb-news.example/apps/gbvb/news_android.html";
	/**
	 * Filled in onPause and read in onCreateView; it outlives the view because the instance is
	 * retained.
	 */
	private Bundle mWebViewState = null;
	/**
	 * Only DKVideo results are added, by DownloadTask; the adapter casts each item to DKVideo.
	 */
	private List<Object> mVideoList;
	private BaseAdapter mListAdapter;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps this instance, its list and its web state through configuration changes, so
		// onCreate and the fetch below are not repeated on each rotation.
		setRetainInstance(true);
		
		mVideoList = new ArrayList<Object>();
		mListAdapter = new VideoListAdapter();
		
		// Fetch the new videos
		if(((MainActivity)getActivity()).isUsingTabletInterface()) {
			// The fetch runs only for the tablet interface; otherwise the list stays empty.
			new DownloadTask().execute();
		}
	}
	
	public void onResume() {
		super.onResume();
		getActivity().setTitle(getTitle());
	}
	
	public String getTitle() {
		return getString(R.string.home_title);
	}
	
	public void onPause() {
		super.onPause();
		
		// Looks up the WebView in the view built by onCreateView; when it is absent any earlier
		// saved state is left as it was.
		WebView w = (WebView) getView().findViewById(R.id.webview);
		if(w != null) {
			// A fresh Bundle each time, so only the latest page state is kept.
			mWebViewState = new Bundle();
			w.saveState(mWebViewState);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home, container, false);
        
        // Setup the webview
        WebView w = (WebView) v.findViewById(R.id.webview);
        if(w != null) {
	        // Setup the webview
	        w.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	        // With caching off, each load fetches the news page from the network again.
	        w.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	        w.getSettings().setJavaScriptEnabled(true);
	        // After each page load the client applies the theme's body style and then schedules
	        // the reveal.
	        w.setWebViewClient(new SimpleWebViewClient(NEWS_URL) {
	        	public void onPageFinished(WebView view, String url) {
	        		ThemeHelper.applyBodyStyleToWebView(view);
	        		showWebViewDelayed(view);
	        	}
	        });
	        
	        // Restoring state skips the network load, so the reveal is scheduled here directly
	        // rather than left to onPageFinished.
	        if(mWebViewState != null) {
	        	w.restoreState(mWebViewState);
	        	showWebViewDelayed(w);
	        }
	        else {
	        	// Try loading the URL
	        	w.loadUrl(NEWS_URL);
	        }
	        
	        // Set it to invisible and make it visible after a delay
	        w.setVisibility(View.INVISIBLE);
        }
        
        // The background and the list both take the WebView background color from ThemeHelper.
        View background = v.findViewById(R.id.background);
        if(background != null) {
        	background.setBackgroundColor(ThemeHelper.getWebViewBackgroundColor());
        }
        
        ListView lv = (ListView) v.findViewById(R.id.list);
        if(lv != null) {
        	lv.setAdapter(mListAdapter);
        	lv.setOnItemClickListener(this);
        	lv.setBackgroundColor(ThemeHelper.getWebViewBackgroundColor());
        }
        
        return v;
	}
	
	/**
	 * The posted task looks the WebView up again through getView when it runs instead of using v,
	 * so it does nothing if the fragment's view has gone within the 250 ms delay.
	 */
	private void showWebViewDelayed(View v) {
		if(v != null) {
	    	// Show it after a delay
	    	v.postDelayed(new Runnable() {
	    		public void run() {
	    			View v = getView();
	    			if(v != null) {
	    				v = v.findViewById(R.id.webview);
	    			}
	    			if(v != null) {
	    				v.setVisibility(View.VISIBLE);
	    			}
	    		}
	    	}, 250);
		}
	}
	
	/**
	 * Opens the latest-videos list first and then the tapped video's details; an item that is not
	 * a DKVideo only opens the list.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Show the list screen and the details
		((MainActivity)getActivity()).showList(VideoListFragment.CATEGORY_LATEST);
		
		Object item = parent.getItemAtPosition(position);
		if(item instanceof DKVideo) {
			((MainActivity)getActivity()).showDetails((DKVideo)item);
		}
	}
	
	private class DownloadTask extends AsyncTask<Void, Void, Boolean> {
		private DKVideosQuery mQuery;

		@Override
		protected Boolean doInBackground(Void... params) {
			// Fetch the last 10 videos
			mQuery = new DKVideosQuery();
			// Ten newest videos, sorted by publish_date in descending order.
			mQuery.setLimit(10);
			mQuery.setSort("publish_date", "desc");
			if(SettingsManager.getInstance(getActivity()).getHideTrailers()) {
				// When the hide-trailers setting is on, results are limited to the listed
				// video_type values.
				mQuery.setFilter("video_type", "5|12|6|11|8|3|2|10|4|13");
			}
			// Runs the request with the stored API key; the query stays in mQuery so onPostExecute
			// can read its status and results on the main thread.
			return mQuery.execute(SettingsManager.getInstance(getActivity()).getApiKey());
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Results are used only when execution succeeded and the status is STATUS_OK;
			// otherwise the list is left unchanged.
			if(result && mQuery.getStatusCode() == DKQuery.STATUS_OK) {
				mVideoList.addAll(mQuery.getResults());
				mListAdapter.notifyDataSetChanged();
			}
		}

	}
	
	private class VideoListAdapter extends BaseAdapter {
		public int getCount() {
			return mVideoList.size();
		}
		
		public Object getItem(int position) {
			return mVideoList.get(position);
		}
		
		public long getItemId(int position) {
			return ((DKVideo)mVideoList.get(position)).getId();
		}
		
		public View getView(int position, View v, ViewGroup parent) {
			// Reuses a recycled row view when one is passed in and inflates a new row only
			// otherwise.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.home_latest_list_item, null);
			}
			
			DKVideo video = (DKVideo)getItem(position);
			
			// Title
			TextView title = (TextView)v.findViewById(R.id.title);
			title.setText(video.getName());
			
			// Byline
			TextView byline = (TextView)v.findViewById(R.id.byline);
			byline.setText(getString(
					R.string.video_byline,
					VideoDetailsUtils.getRealName(video.getUser()),
					VideoDetailsUtils.getDateString(video.getPublishDate())));
			
			// Running time
			TextView runtime = (TextView)v.findViewById(R.id.runtime);
			runtime.setText(VideoDetailsUtils.getRuntime(getActivity(), 0, video.getLengthSeconds()));
			
			// Description
			TextView description = (TextView) v.findViewById(R.id.description);
			description.setText(video.getDeck());
			
			// Set the small icon
			String imgUrl = video.getImage().getSmallUrl();
			// When the resource flag marks an xhdpi or denser display, the larger super image
			// replaces the small one.
			if(getResources().getBoolean(R.bool.device_display_at_least_xhdpi)) {
				imgUrl = video.getImage().getSuperUrl();
			}
			DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.placeholder_small)
				.cacheInMemory()
				.cacheOnDisc()
				.build();
			ImageLoader.getInstance().displayImage(imgUrl, (ImageView)v.findViewById(R.id.icon), options);

			return v;
		}	
	}
}
