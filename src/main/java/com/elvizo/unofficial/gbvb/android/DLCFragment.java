/*
 * Shows the in-app purchase catalogue and lets the user buy items not yet owned. Creation starts
 * billing setup, and its callback queries the inventory for every SKU from DLCHelper; that fills
 * mProducts, records owned SKUs through DLCHelper.setPurchased and moves mState to LOADED. mState
 * is shared by the billing callbacks and showCorrectView, which shows exactly one of the loading,
 * unavailable, error or list views. Tapping an enabled row starts the purchase flow, whose result
 * only arrives if the host activity forwards onActivityResult here; a successful purchase marks
 * the SKU owned and redraws the list.
 */
package com.elvizo.unofficial.gbvb.android;

import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.elvizo.unofficial.gbvb.android.utils.DLCHelper;

import java.util.ArrayList;
import java.util.List;

public class DLCFragment extends Fragment implements AdapterView.OnItemClickListener, IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener {
    /**
     * The purchase flow is launched with this request code, and its result comes back through
     * onActivityResult to mHelper.
     */
    private static final int REQUEST_CODE_WORKING = 13;

    /**
     * The four mutually exclusive panels chosen by showCorrectView. WORKING is the start state
     * until setup and the inventory query finish.
     */
    enum UIState {
        WORKING,
        UNAVAILABLE,
        ERROR,
        LOADED
    }

    private Application mApplication = null;
    private IabHelper mHelper = null;
    private UIState mState = UIState.WORKING;
    private BaseAdapter mListAdapter = null;
    /**
     * Filled only by a successful inventory query, in getAllDLC order. SKUs without details are
     * skipped.
     */
    private List<SkuDetails> mProducts = new ArrayList<SkuDetails>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance is retained across configuration changes, so the billing helper, its
        // pending async calls and the loaded products survive rotation instead of billing being
        // set up again.
        setRetainInstance(true);

        mApplication = getActivity().getApplication();
        mListAdapter = new DLCListAdapter();

        mHelper = new IabHelper(getActivity(), new DLCHelper().getBillingKey());
        // Setup is asynchronous, and onIabSetupFinished continues with the inventory query.
        mHelper.startSetup(this);
    }

    @Override
    public void onDestroy() {
        // The null check and reset make a repeated call harmless.
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dlc, container, false);

        ListView listView = (ListView) rootView.findViewById(R.id.list);
        if (listView != null) {
            // The view is rebuilt on rotation but the retained adapter and its data are reused, so
            // the list reappears without a new query.
            listView.setAdapter(mListAdapter);
            listView.setOnItemClickListener(this);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Callbacks may have changed mState while no view existed, so the panels are brought in
        // line on every resume.
        showCorrectView();
    }

    private void showCorrectView() {
        // Does nothing before onCreateView or after the view is destroyed; onResume catches up
        // later.
        if (getView() != null) {
            getView().findViewById(R.id.loading).setVisibility(mState == UIState.WORKING ? View.VISIBLE : View.GONE);
            getView().findViewById(R.id.dlc_store_unavailable).setVisibility(mState == UIState.UNAVAILABLE ? View.VISIBLE : View.GONE);
            getView().findViewById(R.id.dlc_store_error).setVisibility(mState == UIState.ERROR ? View.VISIBLE : View.GONE);
            getView().findViewById(R.id.list).setVisibility(mState == UIState.LOADED ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mHelper.launchPurchaseFlow(getActivity(), ((SkuDetails)parent.getItemAtPosition(position)).getSku(), REQUEST_CODE_WORKING, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // mHelper consumes the billing results it recognises, and all other results get the
        // default handling.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        if (result.isSuccess()) {
            mState = UIState.WORKING;
            mHelper.queryInventoryAsync(true, DLCHelper.getAllDLC(), this);
        }
        else {
            // A setup failure with response code 3 is shown as the store being unavailable, and
            // any other failure as a generic error.
            if (result.getResponse() == 3) {
                mState = UIState.UNAVAILABLE;
            }
            else {
                mState = UIState.ERROR;
            }
        }
        showCorrectView();
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        if (result.isFailure()) {
            mState = UIState.ERROR;
        }
        else {
            mState = UIState.LOADED;
            List<String> dlc = DLCHelper.getAllDLC();
            // A SKU without details is left out of the list but can still be recorded as
            // purchased.
            for(String sku : dlc) {
                if (inventory.hasDetails(sku)) {
                    mProducts.add(inventory.getSkuDetails(sku));
                }
                if(inventory.hasPurchase(sku)) {
                    DLCHelper.setPurchased(mApplication, sku);
                }
            }
            mListAdapter.notifyDataSetChanged();
        }
        showCorrectView();
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info) {
        if (result.isSuccess()) {
            // Marking the SKU owned disables its row and shows its thumbnail after the redraw.
            // Failures and cancellations change nothing.
            DLCHelper.setPurchased(mApplication, info.getSku());
            mListAdapter.notifyDataSetChanged();
        }
    }

    private class DLCListAdapter extends BaseAdapter {
        @Override
        public boolean areAllItemsEnabled() {
            // Makes ListView ask isEnabled for each row, so rows of purchased SKUs cannot be
            // clicked.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return !DLCHelper.isPurchased(getActivity(), ((SkuDetails)getItem(position)).getSku());
        }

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
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater vi =
                        (LayoutInflater)getActivity().getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE);
                // Inflated only when no recycled view is given. Every field is set below on each
                // call, because recycled rows still hold an earlier product's data.
                v = vi.inflate(R.layout.dlc_list_item, null);
            }

            TextView title = (TextView) v.findViewById(R.id.title);
            if (title != null) {
                title.setText(((SkuDetails)getItem(position)).getTitle());
            }

            TextView subtitle = (TextView) v.findViewById(R.id.subtitle);
            if (subtitle != null) {
                subtitle.setText(((SkuDetails)getItem(position)).getPrice());
            }

            ImageView thumb = (ImageView) v.findViewById(R.id.thumbnail);
            if (thumb != null) {
                // INVISIBLE rather than GONE keeps the row layout the same whether the item is
                // owned or not.
                thumb.setVisibility(DLCHelper.isPurchased(getActivity(), ((SkuDetails)getItem(position)).getSku()) ? View.VISIBLE : View.INVISIBLE);
            }
            return v;
        }
    }
}
