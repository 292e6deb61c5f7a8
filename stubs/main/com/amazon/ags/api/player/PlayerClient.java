// Stand-in for the Amazon GameCircle SDK (not served by any registry).
package com.amazon.ags.api.player;

import com.amazon.ags.api.AGResponseHandle;

public class PlayerClient
{
    private final Player mLocalPlayer;

    public PlayerClient(Player localPlayer)
    {
        mLocalPlayer = localPlayer;
    }

    public AGResponseHandle<RequestPlayerResponse> getLocalPlayer()
    {
        return new AGResponseHandle<RequestPlayerResponse>(new RequestPlayerResponse(mLocalPlayer));
    }
}
