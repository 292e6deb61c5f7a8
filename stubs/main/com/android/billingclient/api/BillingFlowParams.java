// Stand-in for the Google Play billing library (the store; see README).
package com.android.billingclient.api;

public class BillingFlowParams
{
    SkuDetails mSkuDetails;
    String mDeveloperId;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private final BillingFlowParams mParams = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails)
        {
            mParams.mSkuDetails = skuDetails;
            return this;
        }

        public Builder setDeveloperId(String developerId)
        {
            mParams.mDeveloperId = developerId;
            return this;
        }

        /**
         * Unlike Play Billing, returns without checking that SKU details were set.
         */
        public BillingFlowParams build()
        {
            return mParams;
        }
    }
}
