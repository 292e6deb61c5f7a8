// Stand-in for the Google Play billing library (the store; see README).
package com.android.billingclient.api;

public class SkuDetails
{
    private final String mSku;
    private final String mType;
    private final String mPrice;
    private final String mCurrency;

    SkuDetails(String sku, String type, String price, String currency)
    {
        mSku = sku;
        mType = type;
        mPrice = price;
        mCurrency = currency;
    }

    public String getSku() { return mSku; }

    public String getType() { return mType; }

    public String getPrice() { return mPrice; }

    public String getPriceCurrencyCode() { return mCurrency; }

    /**
     * Title and description both give the SKU id, not store text.
     */
    public String getTitle() { return mSku; }

    public String getDescription() { return mSku; }
}
