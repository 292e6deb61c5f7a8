// Stand-in for the Amazon GameCircle SDK (not served by any registry).
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.player.Player;

public class Score
{
    final Player mPlayer;
    final long mValue;
    final long mTime;
    private int mRank;

    Score(Player player, long value, long time)
    {
        mPlayer = player;
        mValue = value;
        mTime = time;
    }

    Score ranked(int rank)
    {
        Score ranked = new Score(mPlayer, mValue, mTime);
        ranked.mRank = rank;
        return ranked;
    }

    public Player getPlayer()
    {
        return mPlayer;
    }

    public long getScoreValue()
    {
        return mValue;
    }

    public int getRank()
    {
        return mRank;
    }
}
