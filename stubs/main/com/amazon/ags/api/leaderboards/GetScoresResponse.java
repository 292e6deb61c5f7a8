// Stand-in for the Amazon GameCircle SDK (not served by any registry).
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.RequestResponse;

import java.util.List;

public class GetScoresResponse extends RequestResponse
{
    private final List<Score> mScores;

    GetScoresResponse(List<Score> scores, String error)
    {
        super(error);
        mScores = scores;
    }

    public List<Score> getScores()
    {
        return mScores;
    }

    public int getNumScores()
    {
        return mScores.size();
    }
}
