// Stand-in for the Amazon GameCircle SDK (not served by any registry).
package com.amazon.ags.api;

public interface AmazonGamesCallback
{
    void onServiceReady(AmazonGamesClient client);

    void onServiceNotReady(AmazonGamesStatus reason);
}
