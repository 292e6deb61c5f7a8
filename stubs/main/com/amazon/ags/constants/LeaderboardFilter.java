// Stand-in for the Amazon GameCircle SDK (not served by any registry): which scores a leaderboard
// query counts, by how long ago they were submitted.
package com.amazon.ags.constants;

public enum LeaderboardFilter
{
    GLOBAL_DAY(24L * 3600 * 1000),
    GLOBAL_WEEK(7L * 24 * 3600 * 1000),
    GLOBAL_ALL_TIME(Long.MAX_VALUE);

    public final long mWindowMillis;

    LeaderboardFilter(long windowMillis)
    {
        mWindowMillis = windowMillis;
    }
}
