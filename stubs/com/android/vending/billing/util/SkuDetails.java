// Stand-in for the billing sample's SkuDetails: a product's sku, title and price.
package com.android.vending.billing.util;

public class SkuDetails {
    private final String mSku;
    private final String mTitle;
    private final String mPrice;

    SkuDetails(String sku, String title, String price) {
        mSku = sku;
        mTitle = title;
        mPrice = price;
    }

    public String getSku() { return mSku; }
    public String getTitle() { return mTitle; }
    public String getPrice() { return mPrice; }
}
