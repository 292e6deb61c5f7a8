// Stand-in for the Amazon GameCircle SDK (not served by any registry).
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.RequestResponse;

public class SubmitScoreResponse extends RequestResponse
{
    SubmitScoreResponse(String error)
    {
        super(error);
    }
}
