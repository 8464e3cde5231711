/*
 * Builds the main navigation menu as a list of integer ids, each turned into a label and a header
 * flag by MainMenu and into an action by onItemClick. The list is rebuilt on every onStart and
 * whenever the signed-in-changed broadcast arrives, so the id 2 row appears only while
 * SettingsManager reports that the user is not signed in. Taps are sent to the hosting activity
 * cast to TemplateActivity, so the fragment must be placed in one. The instance is retained across
 * configuration changes.
 */
package com.elvizo.unofficial.gbvb.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.elvizo.unofficial.gbvb.android.R;
import com.elvizo.unofficial.gbvb.android.TemplateActivity;
import com.elvizo.unofficial.gbvb.android.helpers.MainMenu;
import com.elvizo.unofficial.gbvb.android.helpers.SettingsManager;
import com.elvizo.unofficial.gbvb.android.helpers.ThemeHelper;

import java.util.ArrayList;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

public class MenuFragment extends Fragment implements AdapterView.OnItemClickListener {
	
	/**
	 * Navigation callbacks a host can implement; onItemClick itself calls TemplateActivity
	 * directly.
	 */
	public interface OnMainMenuClickListener {
		public void showHome();
		public void showList(String url);
		public void showList(int id);
		public void showDownloads();
	}

	private BaseAdapter mAdapter;
	/**
	 * Menu ids in display order; each id also serves as the row id that onItemClick switches on.
	 */
	private ArrayList<Integer> mItems = new ArrayList<Integer>();
	private BroadcastReceiver mSignedInChangedReceiver = new SignedInChangedReceiver();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);    
	    setRetainInstance(true);
	}
	
	public void onStart() {
		super.onStart();
		
		// Get the list of items
		refreshItemList();
		
		// Register for updates
		getActivity().registerReceiver(mSignedInChangedReceiver, new IntentFilter("action.com.elvizo.unofficial.gbvb.android.settingsManager.signedInChanged"));
	}
	
	public void onStop() {
		super.onStop();
		
		getActivity().unregisterReceiver(mSignedInChangedReceiver);
	}
	
	/**
	 * Refills the same list object the adapter reads; mAdapter is null until onCreateView has run,
	 * and the notify is skipped then.
	 */
	private void refreshItemList() {
		// Clear out the list
		mItems.clear();
		
		// Add the application items
		mItems.add(0);
		mItems.add(1);
		// Id 2 is left out when signed in: signed out the menu has 16 rows, signed in 15.
		if(!SettingsManager.getInstance(getActivity()).isSignedIn()) {
			mItems.add(2);
		}
		
		// Add the remaining menu items
		mItems.add(3);
		mItems.add(4);
		mItems.add(14);
		mItems.add(5);
		mItems.add(6);
		mItems.add(13);
		mItems.add(7);
		mItems.add(8);
		mItems.add(9);
		mItems.add(10);
		mItems.add(11);
		mItems.add(12);
		mItems.add(15);
		
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.main_menu, container, false);
        
        ListView lv = ((ListView) v.findViewById(R.id.list));
        if(lv != null) {
        	// A new adapter is made with each view, and every one reads the shared mItems list.
        	lv.setAdapter(mAdapter = new MainMenuAdapter());
        	lv.setOnItemClickListener(this);
        	lv.setBackgroundColor(ThemeHelper.getMainMenuBackgroundColor());
        }
        
        return v;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TemplateActivity activity = ((TemplateActivity)getActivity());
		
		// Switches on the row id, which getItemId takes from the item itself, so adding or
		// removing rows does not shift actions; ids without a case do nothing.
		switch((int)id) {
		case 0:
			activity.showHome();
			break;
		case 1:
			activity.showDownloads();
			break;
		case 2:
			activity.showSettings();
			break;
		case 4:
			activity.showList(VideoListFragment.CATEGORY_LATEST);
			break;
		case 5:
			activity.showList(VideoListFragment.CATEGORY_ENDURANCE_RUN);
			break;
		case 6:
			activity.showList(VideoListFragment.CATEGORY_EVENTS);
			break;
		case 7:
			activity.showList(VideoListFragment.CATEGORY_FEATURES);
			break;
		case 8:
			activity.showList(VideoListFragment.CATEGORY_QUICK_LOOKS);
			break;
		case 9:
			activity.showList(VideoListFragment.CATEGORY_REVIEWS);
			break;
		case 10:
			activity.showList(VideoListFragment.CATEGORY_SUBSCRIBER);
			break;
		case 11:
			activity.showList(VideoListFragment.CATEGORY_TANG);
			break;
		case 12:
			activity.showList(VideoListFragment.CATEGORY_TRAILERS);
			break;
		case 13:
			activity.showList(VideoListFragment.CATEGORY_EXTRA_LIFE);
			break;
		case 14:
			activity.showList(VideoListFragment.CATEGORY_ENCYCLOPEDIA_BOMBASTICA);
			break;
		case 15:
			activity.showList(VideoListFragment.CATEGORY_UNFINISHED);
			break;
		}
	}
	
	private class MainMenuAdapter extends BaseAdapter {
		public int getCount() {
			return mItems.size();
		}
		
		public Object getItem(int position) {
			return mItems.get(position);
		}
		
		public long getItemId(int position) {
			return mItems.get(position);
		}
		
		/**
		 * Type 1 for headers and 0 for items, matching the two layouts in getView so a recycled
		 * view is only reused for a row of the same kind.
		 */
		public int getItemViewType(int position) {
			// Return the type for the layout to inflate
			return (MainMenu.isHeader(mItems.get(position))) ? 1 : 0;
		}
		
		public int getViewTypeCount() {
			// 2 for the main menu or header item
			return 2;
		}
		
		/**
		 * Row ids are the menu ids, which stay with their item when the list is rebuilt.
		 */
		public boolean hasStableIds() {
			return true;
		}
		
		/**
		 * Returning false makes the list ask isEnabled for each row, which keeps headers from
		 * being tapped.
		 */
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		public boolean isEnabled(int position) {
			// Disable tapping it if it's a header item
			return !MainMenu.isHeader(mItems.get(position));
		}
		
		public View getView(int position, View v, ViewGroup parent) {
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// The header text color is set only when a header view is inflated; a recycled
				// header keeps it, since view types keep headers and items apart.
				if(MainMenu.isHeader((Integer)getItem(position))) {
					v = vi.inflate(R.layout.main_menu_header, null);
					
					// Customize the colors
					TextView tv = ((TextView)v.findViewById(R.id.title));
					if(tv != null) {
						tv.setTextColor(ThemeHelper.getMainMenuHeaderTextColor());
					}
				}
				else {
					v = vi.inflate(R.layout.main_menu_item, null);
				}
			}
			
			// The label is set on every call, for new and recycled views alike, from MainMenu's
			// name for the id.
			TextView tv = (TextView)v.findViewById(R.id.title);
			if(tv != null) {
				tv.setText(MainMenu.getName(getActivity(), (Integer)getItem(position)));
			}
			
			return v;
		}
		
	}

	/**
	 * Rebuilds the menu when the sign-in state changes, so the id 2 row is added or removed.
	 */
	private class SignedInChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Refresh the list
			refreshItemList();
		}
	}
}
