// Stand-in for the billing sample's Inventory: product details by sku. The stand-in store holds no
// purchases.
package com.android.vending.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();

    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
    public boolean hasDetails(String sku) { return mSkuMap.containsKey(sku); }
    public boolean hasPurchase(String sku) { return false; }

    void addSkuDetails(SkuDetails d) { mSkuMap.put(d.getSku(), d); }
}
