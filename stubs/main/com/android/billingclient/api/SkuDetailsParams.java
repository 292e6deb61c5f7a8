// Stand-in for the Google Play billing library (the store; see README).
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams
{
    List<String> mSkus;
    String mType;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private final SkuDetailsParams mParams = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus)
        {
            mParams.mSkus = skus;
            return this;
        }

        public Builder setType(String type)
        {
            mParams.mType = type;
            return this;
        }

        /**
         * Unlike the billing library's build, this one does not check that the type and SKU list
         * are set.
         */
        public SkuDetailsParams build()
        {
            return mParams;
        }
    }
}
