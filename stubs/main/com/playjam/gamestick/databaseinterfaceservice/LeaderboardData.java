// Stand-in for the PlayJam GameStick SDK (not served by any registry): a leaderboard answer.
package com.playjam.gamestick.databaseinterfaceservice;

import java.util.List;

public class LeaderboardData
{
    public static class Entry
    {
        private final String mName;
        private final int mAvatarID;
        private final int mPosition;
        private final int mScore;

        public Entry(String name, int avatarID, int position, int score)
        {
            mName = name;
            mAvatarID = avatarID;
            mPosition = position;
            mScore = score;
        }

        public String Name() { return mName; }

        public int AvatarID() { return mAvatarID; }

        public int Position() { return mPosition; }

        public int Score() { return mScore; }
    }

    private final List<Entry> mEntries;

    public LeaderboardData(List<Entry> entries)
    {
        mEntries = entries;
    }

    public List<Entry> GetEntries()
    {
        return mEntries;
    }
}
