/*
 * Shows the DLC items that can be bought through in-app billing and lets the user buy the ones not
 * yet owned. onCreate starts the billing helper's setup; the setup callback then queries the
 * inventory for every SKU from DLCHelper.getAllDLC, and the inventory callback fills mProducts and
 * records owned SKUs through DLCHelper. Tapping a row starts a purchase, whose result comes back
 * through onActivityResult to the helper and then to onIabPurchaseFinished. mState records how far
 * this has got, and showCorrectView maps it onto the list header; it is called from both the
 * callbacks and the view lifecycle because the callbacks can finish before or after the view
 * exists.
 */
package com.elvizo.unofficial.gbvb.android.fragments;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.elvizo.unofficial.gbvb.android.GBVBApplication;
import com.elvizo.unofficial.gbvb.android.R;
import com.elvizo.unofficial.gbvb.android.helpers.DLCHelper;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

/**
 * Fragment to show the DLC page.
 */
public class DLCFragment extends Fragment implements IabHelper.OnIabSetupFinishedListener,
        IabHelper.QueryInventoryFinishedListener,
        IabHelper.OnIabPurchaseFinishedListener {
    /**
     * Request code for launchPurchaseFlow; the helper matches it when handleActivityResult is
     * called.
     */
    private static final int REQUEST_CODE_WORKING = 13;

    /**
     * WORKING, the starting state, covers both setup and the inventory query; each state turns on
     * at most one of the header's loading, unavailable and error views.
     */
    enum UIState { WORKING, BILLING_UNAVAILABLE, ERROR, LOADED }
    private UIState mState = UIState.WORKING;

    /**
     * Created in onCreate, disposed and set to null in onDestroy.
     */
    private IabHelper mHelper;
    /**
     * Held so the billing callbacks can record purchases without going through getActivity().
     */
    private Application mApplication;
    private BaseAdapter mAdapter;
    /**
     * Header holding the loading, unavailable and error views; null while there is no view, in
     * which case showCorrectView does nothing.
     */
    private View mHeaderGroup = null;
    /**
     * Filled only by onQueryInventoryFinished, in the order of DLCHelper.getAllDLC, skipping SKUs
     * the inventory has no details for.
     */
    private List<SkuDetails> mProducts = new ArrayList<SkuDetails>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so the helper and the running asynchronous query are kept when the activity is
        // recreated.
        setRetainInstance(true);
        mApplication = getActivity().getApplication();

        mHelper = new IabHelper(getActivity(), ((GBVBApplication)mApplication).getBillingKey());
        // Asynchronous; the result arrives in onIabSetupFinished.
        mHelper.startSetup(this);
    }

    @Override
    public void onDestroy() {
        if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.dlc);
        // Re-syncs the header with a state that may have changed while the fragment was paused.
        showCorrectView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dlc, container, false);

        ListView lv = (ListView) view.findViewById(R.id.list);
        if (lv != null) {
            // The status container is moved out of the layout into the list header so it scrolls
            // with the rows; it must first leave its old parent because a view can have only one.
            mHeaderGroup = view.findViewById(R.id.dlc_container);
            ((ViewGroup)mHeaderGroup.getParent()).removeView(mHeaderGroup);
            // List children need AbsListView layout params in place of those from the old parent.
            mHeaderGroup.setLayoutParams(
                    new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT,
                            AbsListView.LayoutParams.WRAP_CONTENT
                    )
            );
            // Added as not selectable, so the header at list position 0 cannot be clicked.
            lv.addHeaderView(mHeaderGroup, null, false);

            lv.setAdapter(mAdapter = new DLCAdapter());
            lv.setOnItemClickListener(new OnDLCClickListener());
        }

        // Setup or the query may already have finished before this view existed.
        showCorrectView();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Cleared so showCorrectView does not touch a detached header while the retained fragment
        // waits for a new view.
        mHeaderGroup = null;
        super.onDestroyView();
    }

    /**
     * Show the appropriate view.
     */
    private void showCorrectView() {
        if (mHeaderGroup != null) {
            switch (mState) {
                case BILLING_UNAVAILABLE:
                    mHeaderGroup.findViewById(R.id.loading).setVisibility(View.GONE);
                    mHeaderGroup.findViewById(R.id.dlc_store_unavailable)
                            .setVisibility(View.VISIBLE);
                    mHeaderGroup.findViewById(R.id.dlc_store_error).setVisibility(View.GONE);
                    break;

                case ERROR:
                    mHeaderGroup.findViewById(R.id.loading).setVisibility(View.GONE);
                    mHeaderGroup.findViewById(R.id.dlc_store_unavailable).setVisibility(View.GONE);
                    mHeaderGroup.findViewById(R.id.dlc_store_error).setVisibility(View.VISIBLE);
                    break;

                case LOADED:
                    mHeaderGroup.findViewById(R.id.loading).setVisibility(View.GONE);
                    mHeaderGroup.findViewById(R.id.dlc_store_unavailable).setVisibility(View.GONE);
                    mHeaderGroup.findViewById(R.id.dlc_store_error).setVisibility(View.GONE);
                    break;

                // Reached for WORKING.
                default:
                    mHeaderGroup.findViewById(R.id.loading).setVisibility(View.VISIBLE);
                    mHeaderGroup.findViewById(R.id.dlc_store_unavailable).setVisibility(View.GONE);
                    mHeaderGroup.findViewById(R.id.dlc_store_error).setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * A purchase result reaches onIabPurchaseFinished only through this forwarding to the helper.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the helper, so pass it on to the superclass
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        if (result.isSuccess()) {
            mState = UIState.WORKING;

            // Passing true asks for product details as well as purchases; the state stays WORKING
            // until onQueryInventoryFinished runs.
            mHelper.queryInventoryAsync(true, DLCHelper.getAllDLC(), this);
        }
        // 3: billing unavailable
        else if (result.getResponse() == 3) {
                mState = UIState.BILLING_UNAVAILABLE;
        }
        else {
            mState = UIState.ERROR;
        }

        showCorrectView();
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        if (!result.isFailure()) {
            mState = UIState.LOADED;

            // Ownership is stored through DLCHelper, so the adapter's isPurchased calls see it on
            // the next redraw.
            for (String sku : DLCHelper.getAllDLC()) {
                if (inv.hasDetails(sku)) {
                    mProducts.add(inv.getSkuDetails(sku));
                }

                if (inv.hasPurchase(sku)) {
                    DLCHelper.setPurchased(mApplication, sku);
                }
            }

            mAdapter.notifyDataSetChanged();
        }
        else {
            mState = UIState.ERROR;
        }

        showCorrectView();
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info) {
        // Only a successful purchase is recorded; the redraw shows the owned icon on that row and
        // disables it.
        if (result.isSuccess()) {
            DLCHelper.setPurchased(mApplication, info.getSku());
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rows over mProducts: title and price, with an icon shown only for owned items.
     */
    private class DLCAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mProducts.size();
        }

        @Override
        public Object getItem(int position) {
            return mProducts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Each row reports id 0; clicks are resolved by position, not id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.dlc_list_item, null);
            }

            TextView title = (TextView) view.findViewById(R.id.title);
            if (title != null) {
                title.setText(((SkuDetails) getItem(position)).getTitle());
            }

            TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
            if (subtitle != null) {
                subtitle.setText(((SkuDetails) getItem(position)).getPrice());
            }

            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            if (icon != null) {
                icon.setVisibility(DLCHelper.isPurchased(getActivity(),
                        ((SkuDetails) getItem(position)).getSku()) ? View.VISIBLE : View.INVISIBLE);
            }

            return view;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the list ask isEnabled for each row.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Owned items are disabled so they cannot be bought again.
            return !(DLCHelper.isPurchased(getActivity(),
                    ((SkuDetails) getItem(position)).getSku()));
        }
    }

    private class OnDLCClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mHelper.launchPurchaseFlow(
                    getActivity(),
                    ((SkuDetails)parent.getItemAtPosition(position)).getSku(),
                    REQUEST_CODE_WORKING,
                    DLCFragment.this
            );
        }
    }
}
