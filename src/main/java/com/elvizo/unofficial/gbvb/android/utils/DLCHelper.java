/*
 * Keeps the product id list and one boolean preference per product, named by the prefix plus the
 * id, such as dlc_purchased_dlc_tip_small. isAnythingPurchased walks the list in order and stops
 * at the first purchased id.
 */
package com.elvizo.unofficial.gbvb.android.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

/**
 * The in-app products and the purchases recorded for them (in the default preferences).
 */
public class DLCHelper {
    private static final String PREF_PURCHASED_PREFIX = "dlc_purchased_";

    /**
     * No key: the billing stand-in checks none.
     */
    public String getBillingKey() {
        return null;
    }

    /**
     * The product ids in display order.
     */
    public static List<String> getAllDLC() {
        return Arrays.asList("dlc_tip_small", "dlc_tip_medium", "dlc_tip_large");
    }

    public static void setPurchased(Context context, String sku) {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // isPurchased returns true right after.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_PURCHASED_PREFIX + sku, true)
                .apply();
    }

    public static boolean isPurchased(Context context, String sku) {
        // Unknown ids read as not purchased.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_PURCHASED_PREFIX + sku, false);
    }

    public static boolean isAnythingPurchased(Context context) {
        for (String sku : getAllDLC()) {
            if (isPurchased(context, sku)) {
                return true;
            }
        }
        return false;
    }
}
