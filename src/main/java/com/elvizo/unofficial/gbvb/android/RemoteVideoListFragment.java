/*
 * Shows a paged, pull-to-refresh list of videos fetched as JSON from a query URL passed in the
 * fragment arguments. fetchVideos appends an offset to that URL and runs a GBAPIAsyncTask, whose
 * onPostExecute adds the "results" objects to mVideoList and picks a footer for loading, error,
 * empty or none. The adapter's getView calls fetchVideos again as rows near the end, so fetching
 * depends on the guards in fetchVideos. The instance is retained across configuration changes, so
 * the list, the running task and the current footer outlive the views, which are rebuilt in
 * onCreateView. A broadcast about watched state refreshes rows so watched titles can be dimmed.
 */
package com.elvizo.unofficial.gbvb.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvizo.unofficial.gbvb.android.database.GBVBDbHelper;
import com.elvizo.unofficial.gbvb.android.database.ProgressEntry;
import com.elvizo.unofficial.gbvb.android.subclasses.SetTitleOnResumeFragment;
import com.elvizo.unofficial.gbvb.android.utils.GBAPIAsyncTask;
import com.elvizo.unofficial.gbvb.android.utils.GBVBUtilities;
import com.elvizo.unofficial.gbvb.android.utils.JSONObjectUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteVideoListFragment extends SetTitleOnResumeFragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    // the fragment initialization parameters
    private static final String ARG_API_URL_STRING = "queryURL";
    private static final String ARG_LIST_TITLE = "listName";

    /**
     * Set in onAttach and cleared in onDetach, so item clicks reach the activity only while it is
     * attached.
     */
    private GBVBUtilities.UIActionListener mListener;

    private String mQueryString;
    private String mTitle;

    private GBAPIAsyncTask mTask = null;
    /**
     * Offset of the next page to request; 0 means the next result replaces the list, and a
     * negative value stops further fetching.
     */
    private int mNextOffset = 0;
    private List<JSONObject> mVideoList = new ArrayList<JSONObject>();

    private SwipeRefreshLayout mSwipeLayout = null;
    private ListView mListView = null;
    private View mFooterView = null;

    /**
     * Created once in onCreate and kept with the retained instance, so each rebuilt ListView
     * reuses the same adapter and data.
     */
    private BaseAdapter mListAdapter = null;

    /**
     * While true, fetchVideos does nothing; only Retry and onRefresh clear it.
     */
    private boolean mErrorCondition = false;

    /**
     * Use this factory method to create a new instance.
     *
     * @return A new instance of fragment RemoteVideoListFragment.
     */
    public static RemoteVideoListFragment newInstance(String queryString, String title) {
        RemoteVideoListFragment fragment = new RemoteVideoListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_API_URL_STRING, queryString);
        args.putString(ARG_LIST_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    public RemoteVideoListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps mVideoList, mTask and mFooterView across rotation, so the list is not
        // downloaded again.
        setRetainInstance(true);
        if (getArguments() != null) {
            mQueryString = getArguments().getString(ARG_API_URL_STRING);
            mTitle = getArguments().getString(ARG_LIST_TITLE);
        }

        mListAdapter = new VideoListAdapter();

        // Registered on the application context and removed in onDestroy, so the receiver lives as
        // long as the fragment instance, not one view.
        this.getActivity().getApplicationContext().registerReceiver(mWatchedStateChangedReceiver, new IntentFilter("com.elvizo.unofficial.gbvb.android.VideoDetailsFragment.watchedStateChanged"));
    }

    @Override
    public void onDestroy() {
        this.getActivity().getApplicationContext().unregisterReceiver(mWatchedStateChangedReceiver);
        if (mTask != null) {
            // Cancels with interruption so a request in flight does not update a destroyed
            // fragment.
            mTask.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast with a clear message when the host activity does not implement the
            // listener.
            mListener = (GBVBUtilities.UIActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement GBVBUtilities.UIActionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_list, container, false);
        mListView = (ListView)rootView.findViewById(R.id.list);
        if (mListView != null) {
            // Adding a footer before setAdapter makes the ListView wrap the adapter so footers can
            // be added and removed later; a retained footer is reused, otherwise a throwaway view
            // is added and taken out again below.
            View dummyView = new View(getActivity());
            mListView.addFooterView(mFooterView != null ? mFooterView : dummyView);
            mListView.setAdapter(mListAdapter);
            mListView.setOnItemClickListener(this);
            mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
            if (mFooterView == null) {
                mListView.removeFooterView(dummyView);
            }
        }
        mSwipeLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Cleared so the request callback, which checks these for null, does not touch views of a
        // destroyed layout.
        mListView = null;
        mSwipeLayout = null;

        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A retained footer means a request, error or empty state already exists, and a non-empty
        // list is already loaded; either way no new fetch is started.
        if (mFooterView == null && mVideoList.size() == 0) {
            fetchVideos();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebinds rows so watched-state dimming reflects changes made while the fragment was
        // paused.
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    protected CharSequence getTitle() {
        return mTitle;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The footer row has no video behind it, so clicks on it are ignored.
        if (mListener != null && view != mFooterView) {
            mListener.onVideoSelected((JSONObject)parent.getItemAtPosition(position));
        }
    }

    @Override
    public void onRefresh() {
        // A running request already covers the refresh, so the spinner is stopped instead of
        // starting a second one. A pull after an error retries as Retry does.
        if (mTask == null) {
            mErrorCondition = false;
            mNextOffset = 0;
            fetchVideos();
        } else {
            mSwipeLayout.setRefreshing(false);
        }
    }

    private void setFooterView(View footerView) {
        // Old footer is removed before the new one is added, so at most one footer is shown;
        // without a ListView the view is only remembered and added in onCreateView.
        if (mFooterView != null && mListView != null) {
            mListView.removeFooterView(mFooterView);
        }
        mFooterView = footerView;
        if (mFooterView != null && mListView != null) {
            mListView.addFooterView(mFooterView);
        }
    }

    private void addLoadingFooter() {
        setFooterView(((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.video_list_item_loading, null));
    }

    private void addErrorFooter(String errorMessage) {
        // Blocks the automatic fetches from getView until Retry is pressed or the list is pulled.
        mErrorCondition = true;

        View footer = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.video_list_item_error, null);
        ((Button)footer.findViewById(R.id.retryButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mErrorCondition = false;
                fetchVideos();
            }
        });
        // A null message keeps the button's text from the layout.
        if (errorMessage != null) {
            ((Button)footer.findViewById(R.id.retryButton)).setText(errorMessage);
        }
        setFooterView(footer);
    }

    private void addEmptyFooter() {
        setFooterView(((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.video_list_item_empty, null));
    }

    public void fetchVideos() {
        // One request at a time, never after an error until Retry or a pull clears the flag, and
        // never once mNextOffset is negative. That makes the repeated calls from getView harmless.
        if (!mErrorCondition && mNextOffset >= 0 && mTask == null) {
            URL requestUrl = null;
            try {
                // The query string must already carry its own parameters, since the offset is
                // appended with "&"; the first page uses offset=0.
                requestUrl = new URL(mQueryString + "&offset=" + mNextOffset);
            } catch (Exception e) {
                e.printStackTrace();
                // A malformed URL also sets the error flag, so getView does not retry it on every
                // row.
                addErrorFooter("Invalid Request");
                return;
            }
            addLoadingFooter();
            // The application context, since the fragment may be detached while the request runs.
            final Context context = getActivity().getApplicationContext();
            mTask = new GBAPIAsyncTask() {
                JSONArray mResults = null;
                boolean mUnreachable = false;

                @Override
                protected Boolean doInBackground(URL... params) {
                    boolean success = super.doInBackground(params);

                    if (success) {
                        Object results = mResponse.opt("results");
                        // A response counts as a success only if it has a JSON array under
                        // "results"; anything else goes down the error path.
                        success = results instanceof JSONArray;
                        if (success) {
                            mResults = (JSONArray)results;
                        }
                    } else {
                        // May have failed due to connectivity
                        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                        // No active or connected network selects the connection message instead of
                        // a generic one.
                        mUnreachable = networkInfo == null || !networkInfo.isConnected();
                    }

                    return success;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    // clear past results
                    if (success && !this.isCancelled()) {
                        // Offset 0 means a first load or a pull-to-refresh, so old rows are
                        // dropped only now, after the new page arrived, keeping them visible
                        // during the request.
                        if (RemoteVideoListFragment.this.mNextOffset == 0) {
                            mVideoList.clear();
                        }
                        // Copies the task's own next offset into the fragment; a negative value
                        // here ends paging through the guard in fetchVideos.
                        RemoteVideoListFragment.this.mNextOffset = this.mNextOffset;
                        Object obj;
                        for (int index = 0; index < mResults.length(); ++index) {
                            obj = mResults.opt(index);
                            // Entries that are not JSON objects are skipped, so the list holds
                            // only objects the adapter can cast.
                            if (obj instanceof JSONObject) {
                                mVideoList.add((JSONObject)obj);
                            }
                        }
                        mListAdapter.notifyDataSetChanged();
                        if (mListView != null) {
                            // Moves one pixel and back, leaving the position unchanged while
                            // making the list process a scroll with the new rows.
                            mListView.scrollBy(0, 1);
                            mListView.scrollBy(0, -1);
                        }
                    }

                    // determine if the list is at the end or not and if we need a footer or not.
                    if (this.isCancelled()) {
                        setFooterView(null);

                    } else if (!success) {
                        // With no response at all the status code is 0, which falls through to the
                        // generic error footer.
                        int statusCode = (mResponse != null) ? mResponse.optInt("status_code", 0) : 0;

                        if (mUnreachable) {
                            addErrorFooter(getString(R.string.video_list_error_connection));
                        } else if (statusCode == 100) {
                            addErrorFooter(getString(R.string.video_list_error_bad_key));
                        } else if (statusCode == 107) {
                            if (GBVBUtilities.isSignedIn()) {
                                addErrorFooter(getString(R.string.video_list_error_rate_limit_user));
                            } else {
                                addErrorFooter(getString(R.string.video_list_error_rate_limit_anon));
                            }
                        } else {
                            addErrorFooter(null);
                        }
                    } else if (mVideoList.size() == 0) {
                        addEmptyFooter();
                    } else {
                        setFooterView(null);
                    }

                    if (mSwipeLayout != null) {
                        mSwipeLayout.setRefreshing(false);
                    }
                    // Only the current task clears mTask, which reopens fetchVideos for the next
                    // page.
                    if (this == mTask) {
                        mTask = null;
                    }
                }
            };
            mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestUrl);
        }
    }

    private BroadcastReceiver mWatchedStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebinding reruns getView, which reads watched state again from the database.
            mListAdapter.notifyDataSetChanged();
        }
    };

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
            // Falls back to 0 when a video has no "id".
            return mVideoList.get(position).optLong("id");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Load the next set if we're getting close to the end
            if (position + 20 >= getCount()) {
                fetchVideos();
            }

            View v = convertView;
            if (v == null) {
                v = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.video_list_item, null);
            }

            JSONObject video = (JSONObject)getItem(position);

            TextView textView = (TextView)v.findViewById(R.id.title);
            if (textView != null) {
                textView.setText(JSONObjectUtils.optString(video, "name"));
                boolean isWatched = false;
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // Dimming is on unless the preference is turned off; watched videos get a
                // disabled, dimmed title.
                if (sharedPreferences.getBoolean(getString(R.string.pref_dim_watched_key), true)) {
                    SQLiteDatabase db = GBVBDbHelper.getSharedWritableDatabase();
                    if (db != null) {
                        // A video without "id" is looked up as -1.
                        isWatched = ProgressEntry.getVideoIsWatched(db, video.optLong("id", -1));
                    }
                }
                textView.setEnabled(!isWatched);
            }

            ImageView imageView = (ImageView)v.findViewById(R.id.thumbnail);
            if (imageView != null) {
                URL imageUrl = GBVBUtilities.buildContentUrlForImage(video, "small_url");

                // Rows are recycled, so any pending load for this ImageView is cancelled and the
                // old bitmap cleared before a new one is requested; a video with no image URL
                // stays blank.
                ImageLoader.getInstance().cancelDisplayTask(imageView);
                imageView.setImageBitmap(null);
                if (imageUrl != null) {
                    ImageLoader.getInstance().displayImage(imageUrl.toString(), imageView);
                }
            }

            return v;
        }
    }
}
