// Stand-in for the billing sample's Purchase: only the sku bought.
package com.android.vending.billing.util;

public class Purchase {
    private final String mSku;

    Purchase(String sku) { mSku = sku; }

    public String getSku() { return mSku; }
}
