// Stand-in for the in-app billing helper of the billing sample code. It reaches no store: billing is
// unavailable (setup answers response 3) until a test calls setTestStore, and a purchase fails
// unless a test calls setTestPurchaseSucceeds(true). It checks no key.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.Map;

public class IabHelper {
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    // sku -> {title, price}; null means no store on the device.
    private static Map<String, String[]> sProducts = null;
    private static boolean sPurchaseSucceeds = false;

    /** Test hook: makes billing available with these products (sku -> {title, price}); null makes it unavailable. */
    public static void setTestStore(Map<String, String[]> products) {
        sProducts = products;
    }

    /** Test hook: whether launchPurchaseFlow succeeds. */
    public static void setTestPurchaseSucceeds(boolean succeeds) {
        sPurchaseSucceeds = succeeds;
    }

    public static boolean isBillingAvailable(Context context) {
        return sProducts != null;
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(sProducts != null ? new IabResult(0, "Setup successful.")
                : new IabResult(3, "Billing service unavailable on device."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        Inventory inv = new Inventory();
        if (querySkuDetails && sProducts != null && moreSkus != null) {
            for (String sku : moreSkus) {
                String[] p = sProducts.get(sku);
                if (p != null) {
                    inv.addSkuDetails(new SkuDetails(sku, p[0], p[1]));
                }
            }
        }
        listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inv);
    }

    /** Completes at once (no store activity is started), so no flow is ever left pending. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        if (sPurchaseSucceeds && sProducts != null && sProducts.containsKey(sku)) {
            listener.onIabPurchaseFinished(new IabResult(0, "Success"), new Purchase(sku));
        } else {
            listener.onIabPurchaseFinished(new IabResult(6, "Purchase failed."), null);
        }
    }

    /** False: the stand-in never leaves a purchase flow pending. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
