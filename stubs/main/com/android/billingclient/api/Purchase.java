// Stand-in for the Google Play billing library (the store; see README).
// A purchase is made only by a test's own call (BillingClient.setPaid), from the purchase JSON and
// the signature the test made; its fields are read from that JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase
{
    public static class PurchaseState
    {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public static class PurchasesResult
    {
        private final int mResponseCode;
        private final List<Purchase> mPurchases;

        PurchasesResult(int responseCode, List<Purchase> purchases)
        {
            mResponseCode = responseCode;
            mPurchases = purchases;
        }

        public int getResponseCode() { return mResponseCode; }

        public List<Purchase> getPurchasesList() { return mPurchases; }
    }

    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mJson;
    boolean mAcknowledged;

    Purchase(String originalJson, String signature) throws JSONException
    {
        mOriginalJson = originalJson;
        mSignature = signature;
        mJson = new JSONObject(originalJson);
    }

    public String getOriginalJson() { return mOriginalJson; }

    public String getSignature() { return mSignature; }

    public String getSku() { return mJson.optString("productId"); }

    public String getPurchaseToken() { return mJson.optString("purchaseToken"); }

    public String getDeveloperPayload() { return mJson.optString("developerPayload"); }

    public int getPurchaseState() { return mJson.optInt("purchaseState", PurchaseState.PURCHASED); }

    public boolean isAcknowledged() { return mAcknowledged; }

    @Override
    public String toString() { return "Purchase " + mOriginalJson; }
}
