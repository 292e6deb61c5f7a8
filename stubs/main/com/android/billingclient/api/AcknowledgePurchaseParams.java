// Stand-in for the Google Play billing library (the store; see README).
package com.android.billingclient.api;

public class AcknowledgePurchaseParams
{
    String mPurchaseToken;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private final AcknowledgePurchaseParams mParams = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken)
        {
            mParams.mPurchaseToken = purchaseToken;
            return this;
        }

        /**
         * Unlike Play Billing, accepts an unset purchase token without throwing.
         */
        public AcknowledgePurchaseParams build()
        {
            return mParams;
        }
    }
}
