// Stand-in for the Google Play billing library (the store; see README).
// The store answers unpaid: a billing flow ends USER_CANCELED unless a test's own call to setPaid
// marked that SKU paid. Only a test's call to addSkuDetails fills the catalogue. Setup,
// acknowledge and consume answer OK. Listeners are answered later on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient
{
    public @interface SkuType
    {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /**
     * Only three of the library's response codes, at the same values the library gives them.
     */
    public @interface BillingResponseCode
    {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
    }

    public @interface FeatureType
    {
        String SUBSCRIPTIONS = "subscriptions";
    }

    private static final Map<String, SkuDetails> sCatalogue = new LinkedHashMap<String, SkuDetails>();
    private static final Map<String, Purchase> sPaid = new LinkedHashMap<String, Purchase>();

    /** Empties the catalogue and the paid purchases. */
    public static synchronized void clearStore()
    {
        sCatalogue.clear();
        sPaid.clear();
    }

    public static synchronized void addSkuDetails(String sku, String type, String price, String currency)
    {
        sCatalogue.put(sku, new SkuDetails(sku, type, price, currency));
    }

    /** Marks the SKU paid, by the purchase whose JSON (with its productId) and signature are given. */
    public static synchronized void setPaid(String sku, String purchaseJson, String signature) throws JSONException
    {
        sPaid.put(sku, new Purchase(purchaseJson, signature));
    }

    public static Builder newBuilder(Context context)
    {
        return new Builder();
    }

    public static class Builder
    {
        private PurchasesUpdatedListener mListener;

        /**
         * Does nothing here, while Play Billing's build throws unless pending purchases were
         * enabled.
         */
        public Builder enablePendingPurchases()
        {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            mListener = listener;
            return this;
        }

        /**
         * Unlike Play Billing, this does not throw when no purchases listener was set.
         */
        public BillingClient build()
        {
            return new BillingClient(mListener);
        }
    }

    private final PurchasesUpdatedListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mReady;

    private BillingClient(PurchasesUpdatedListener listener)
    {
        mListener = listener;
    }

    private static BillingResult result(int code)
    {
        return new BillingResult(code);
    }

    public void startConnection(final BillingClientStateListener listener)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mReady = true;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK));
            }
        });
    }

    public boolean isReady()
    {
        return mReady;
    }

    public void endConnection()
    {
        mReady = false;
    }

    public BillingResult isFeatureSupported(String feature)
    {
        // Answers OK for any feature, connected or not, where Play Billing reports whether the
        // feature is supported.
        return result(BillingResponseCode.OK);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener)
    {
        final List<SkuDetails> found = new ArrayList<SkuDetails>();
        synchronized (BillingClient.class)
        {
            for (String sku : params.mSkus)
            {
                SkuDetails details = sCatalogue.get(sku);
                if (details != null && details.getType().equals(params.mType))
                    found.add(details);
            }
        }
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onSkuDetailsResponse(result(BillingResponseCode.OK), found);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        final List<Purchase> purchases = new ArrayList<Purchase>();
        synchronized (BillingClient.class)
        {
            Purchase paid = sPaid.get(params.mSkuDetails.getSku());
            if (paid != null)
                purchases.add(paid);
        }
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (purchases.isEmpty())
                    mListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
                else
                    mListener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases);
            }
        });
        // Answers OK even before setup finishes, ignores the activity and shows no purchase
        // screen, unlike Play Billing.
        return result(BillingResponseCode.OK);
    }

    /** The paid purchases of that type (a SKU outside the catalogue counts as in-app). */
    public Purchase.PurchasesResult queryPurchases(String type)
    {
        List<Purchase> owned = new ArrayList<Purchase>();
        synchronized (BillingClient.class)
        {
            for (Map.Entry<String, Purchase> paid : sPaid.entrySet())
            {
                SkuDetails details = sCatalogue.get(paid.getKey());
                if ((details == null ? SkuType.INAPP : details.getType()).equals(type))
                    owned.add(paid.getValue());
            }
        }
        // Answers OK with no ready check, where Play Billing reports a disconnected service before
        // setup or after endConnection.
        return new Purchase.PurchasesResult(BillingResponseCode.OK, owned);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener)
    {
        synchronized (BillingClient.class)
        {
            for (Purchase purchase : sPaid.values())
            {
                if (purchase.getPurchaseToken().equals(params.mPurchaseToken))
                    purchase.mAcknowledged = true;
            }
        }
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener)
    {
        synchronized (BillingClient.class)
        {
            Iterator<Purchase> it = sPaid.values().iterator();
            while (it.hasNext())
            {
                if (it.next().getPurchaseToken().equals(params.mPurchaseToken))
                    it.remove();
            }
        }
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onConsumeResponse(result(BillingResponseCode.OK), params.mPurchaseToken);
            }
        });
    }
}
