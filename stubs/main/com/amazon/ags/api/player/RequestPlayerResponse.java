// Stand-in for the Amazon GameCircle SDK (not served by any registry).
package com.amazon.ags.api.player;

import com.amazon.ags.api.RequestResponse;

public class RequestPlayerResponse extends RequestResponse
{
    private final Player mPlayer;

    public RequestPlayerResponse(Player player)
    {
        super(player == null ? "NOT_SIGNED_IN" : null);
        mPlayer = player;
    }

    public Player getPlayer()
    {
        return mPlayer;
    }
}
