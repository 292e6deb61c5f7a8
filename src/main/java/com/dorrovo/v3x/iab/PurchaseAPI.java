package com.dorrovo.v3x.iab;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * In-app purchase backend. The engine's product names are translated to the store's SKUs through
 * the map given to onCreate, and every outcome reaches the engine's listener through QueueCallback.
 */
public abstract class PurchaseAPI implements Application.ActivityLifecycleCallbacks
{
    private static IabListener mListener;
    private static final Hashtable<String, String> mPrices = new Hashtable<String, String>();
    private Map<String, String> mProducts;

    public abstract boolean IsSupported();
    public abstract boolean RestoreTransactions(int handle);
    public abstract boolean Purchase(int handle, String product, boolean confirm);
    public abstract boolean Consume(int handle, String product);
    public abstract void onCreate(IabListener iab, Map<String, String> payloads, String key);
    public abstract String getCurrency();
    public abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Keeps the listener and the map of the engine's product names to the store's SKUs.
     */
    public void onCreate(IabListener iab, Map<String, String> products)
    {
        mListener = iab;
        mProducts = products;
    }

    /**
     * The store's SKU of an engine product; a product without one is its own SKU.
     */
    public String ToPrivate(String product)
    {
        String sku = mProducts.get(product);
        return sku != null ? sku : product;
    }

    /**
     * The engine's product name of a store SKU; a SKU without one is its own name.
     */
    public String ToPublicSku(String sku)
    {
        for (Map.Entry<String, String> entry : mProducts.entrySet())
        {
            if (entry.getValue().equals(sku))
                return entry.getKey();
        }
        return sku;
    }

    /**
     * Every SKU of the map: the store answers each one only under its own type.
     */
    public List<String> ToPrivateSkuList()
    {
        return new ArrayList<String>(mProducts.values());
    }

    public List<String> ToPrivateSubList()
    {
        return ToPrivateSkuList();
    }

    public static void QueueCallback(int handle, int result, String product)
    {
        if (mListener != null)
            mListener.onIabResult(handle, result, product);
    }

    public static void SetPriceForProduct(String product, String price)
    {
        mPrices.put(product, price);
    }

    /**
     * The price the store gave for an engine product, or "" while none is known.
     */
    public static String GetPriceForProduct(String product)
    {
        String price = mPrices.get(product);
        return price != null ? price : "";
    }
}
