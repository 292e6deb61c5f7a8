/*
 * Exercises the in-app purchase layer against a BillingClient whose store is static and filled by
 * each test. Every test seeds two products, then starts PurchaseAPI with alias names, a result
 * callback and an RSA public key. Paid purchases are signed with the matching private key, so
 * signature checks pass. Results arrive as "handle result product" strings once the main looper is
 * idled. A second client, mStore, reads the store directly to see acknowledgement and consumption.
 */
package com.dorrovo.v3x.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.dorrovo.v3x.AppStartTest;
import com.dorrovo.v3x.google.AppActivityGooglePlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
    /**
     * Kept static and made only on first use, so every test's PurchaseAPI gets the same public
     * key.
     */
    static KeyPair sKeys;
    AppActivityGooglePlay mActivity;
    final List<String> mResults = new ArrayList<String>();
    BillingClient mStore;

    /**
     * Returns a Base64 SHA1withRSA signature of the JSON's UTF-8 bytes, which setPaid receives
     * beside that same JSON.
     */
    static String sign(KeyPair keys, String data) throws Exception
    {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    static KeyPair newKeys() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * The handle goes into developerPayload as a string, so handle 8 gives "8"; purchaseState is
     * fixed at 1.
     */
    static String purchaseJson(String token, int handle)
    {
        return "{\"productId\":\"com.game.coins\",\"purchaseToken\":\"" + token + "\",\"developerPayload\":\""
                + handle + "\",\"purchaseState\":1}";
    }

    @Before
    public void engineStartsPurchases() throws Exception
    {
        if (sKeys == null)
            sKeys = newKeys();
        // The store is static, so it is emptied before seeding INAPP coins and a SUBS vip, both
        // priced in EUR.
        BillingClient.clearStore();
        BillingClient.addSkuDetails("com.game.coins", BillingClient.SkuType.INAPP, "0,99 €", "EUR");
        BillingClient.addSkuDetails("com.game.vip", BillingClient.SkuType.SUBS, "4,99 €", "EUR");
        mActivity = AppStartTest.open().get();
        Map<String, String> products = new HashMap<String, String>();
        products.put("coins", "com.game.coins");
        products.put("vip", "com.game.vip");
        mActivity.mPurchaseAPI.onCreate((handle, result, product) -> mResults.add(handle + " " + result + " " + product),
                products, Base64.getEncoder().encodeToString(sKeys.getPublic().getEncoded()));
        AppStartTest.idle();
        // Clearing here leaves each test with only the results of its own calls, not those of
        // startup.
        mResults.clear();
        mStore = BillingClient.newBuilder(mActivity).build();
    }

    @Test
    public void pricesAndCurrency()
    {
        assertEquals("0,99 €", PurchaseAPI.GetPriceForProduct("coins"));
        assertEquals("4,99 €", PurchaseAPI.GetPriceForProduct("vip"));
        assertEquals("EUR", mActivity.mPurchaseAPI.getCurrency());
    }

    @Test
    public void unpaidPurchaseIsCancelled()
    {
        assertTrue(mActivity.mPurchaseAPI.Purchase(7, "coins", true));
        AppStartTest.idle();
        // With nothing paid, the purchase is reported as -1002 with an empty product name.
        assertEquals("[7 -1002 ]", mResults.toString());
    }

    @Test
    public void paidPurchaseCompletesAndIsConsumed() throws Exception
    {
        String json = purchaseJson("token-8", 8);
        BillingClient.setPaid("com.game.coins", json, sign(sKeys, json));
        assertTrue(mActivity.mPurchaseAPI.Purchase(8, "coins", true));
        AppStartTest.idle();
        assertEquals("[8 2 coins]", mResults.toString());
        // A completed purchase is acknowledged in the store before it is consumed.
        assertTrue(mStore.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().get(0).isAcknowledged());

        assertTrue(mActivity.mPurchaseAPI.Consume(9, "coins"));
        AppStartTest.idle();
        assertEquals("[8 2 coins, 9 3 coins]", mResults.toString());
        assertTrue(mStore.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().isEmpty());

        // The same consumable bought again: only the new purchase is reported and consumed.
        json = purchaseJson("token-14", 14);
        BillingClient.setPaid("com.game.coins", json, sign(sKeys, json));
        assertTrue(mActivity.mPurchaseAPI.Purchase(14, "coins", true));
        AppStartTest.idle();
        assertTrue(mActivity.mPurchaseAPI.Consume(15, "coins"));
        AppStartTest.idle();
        assertEquals("[8 2 coins, 9 3 coins, 14 2 coins, 15 3 coins]", mResults.toString());
        assertTrue(mStore.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().isEmpty());
    }

    @Test
    public void purchaseWithBadSignatureIsNotCompleted() throws Exception
    {
        String json = purchaseJson("token-10", 10);
        // It is signed by a new, unrelated key pair, so the check against the public key of sKeys
        // fails.
        BillingClient.setPaid("com.game.coins", json, sign(newKeys(), json));
        mActivity.mPurchaseAPI.Purchase(10, "coins", true);
        AppStartTest.idle();
        assertFalse(mResults.toString(), mResults.contains("10 2 coins"));
        // Since the purchase never completed, Consume returns false.
        assertFalse(mActivity.mPurchaseAPI.Consume(11, "coins"));
    }

    @Test
    public void restoreWithNothingOwned()
    {
        assertTrue(mActivity.mPurchaseAPI.RestoreTransactions(12));
        AppStartTest.idle();
        // An empty store answers restore with -1003 and no product.
        assertEquals("[12 -1003 ]", mResults.toString());
    }

    @Test
    public void productWithoutDetails()
    {
        // "gems" is no alias in the product map, so Purchase returns false at once.
        assertFalse(mActivity.mPurchaseAPI.Purchase(13, "gems", true));
    }
}
