// Stand-in for the Google Play billing library (the store; see README).
package com.android.billingclient.api;

public class BillingResult
{
    private final int mResponseCode;

    BillingResult(int responseCode)
    {
        mResponseCode = responseCode;
    }

    public int getResponseCode()
    {
        return mResponseCode;
    }

    @Override
    public String toString()
    {
        return "BillingResult " + mResponseCode;
    }
}
