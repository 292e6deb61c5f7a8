package com.dorrovo.v3x.iab;

/**
 * The engine's listener for in-app purchase outcomes, handed in through PurchaseAPI.onCreate.
 */
public interface IabListener
{
    void onIabResult(int handle, int result, String product);
}
