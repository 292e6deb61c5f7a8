// Stand-in for the PlayJam GameStick service, the game's server (not served by any registry):
// scores, completed achievements and saved states are kept in memory for the signed-in user, and
// every answer reaches the listener later on the main looper.
package com.playjam.gamestick.databaseinterfaceservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GameStickService
{
    public interface Listener
    {
        void LeaderBoard_GetTop50_Response(LeaderboardData result);
        void LeaderBoard_GetNearest_Response(LeaderboardData result);
        void LeaderBoard_GetRange_Response(LeaderboardData result);
        void Game_LoadState_Response(InputStream response);
        void Game_SaveState_Response();
    }

    /** The signed-in user of this GameStick. */
    public String mUserName = "GameStick user";
    public int mAvatarID = 1;

    /** Scores (name, avatar, score) of each leaderboard; achievements and states by slot. */
    public final Map<Integer, List<LeaderboardData.Entry>> mScores = new HashMap<Integer, List<LeaderboardData.Entry>>();
    public final Set<String> mAchievements = new HashSet<String>();
    public final Map<Integer, byte[]> mStates = new HashMap<Integer, byte[]>();

    private final Listener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public GameStickService(Context context, Listener listener)
    {
        mListener = listener;
    }

    public synchronized void LeaderBoard_SaveScore(int score, int leaderboard)
    {
        List<LeaderboardData.Entry> board = mScores.get(leaderboard);
        if (board == null)
        {
            board = new ArrayList<LeaderboardData.Entry>();
            mScores.put(leaderboard, board);
        }
        board.add(new LeaderboardData.Entry(mUserName, mAvatarID, 0, score));
    }

    /**
     * Answers the best 50 scores of the leaderboard, best first, positions from 1.
     */
    public synchronized void LeaderBoard_GetTop50(int leaderboard)
    {
        List<LeaderboardData.Entry> sorted = new ArrayList<LeaderboardData.Entry>();
        if (mScores.containsKey(leaderboard))
            sorted.addAll(mScores.get(leaderboard));
        Collections.sort(sorted, new Comparator<LeaderboardData.Entry>()
        {
            @Override
            public int compare(LeaderboardData.Entry a, LeaderboardData.Entry b)
            {
                return Integer.compare(b.Score(), a.Score());
            }
        });
        final List<LeaderboardData.Entry> top = new ArrayList<LeaderboardData.Entry>();
        for (int i = 0; i < sorted.size() && i < 50; i++)
        {
            LeaderboardData.Entry e = sorted.get(i);
            top.add(new LeaderboardData.Entry(e.Name(), e.AvatarID(), i + 1, e.Score()));
        }
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mListener.LeaderBoard_GetTop50_Response(new LeaderboardData(top));
            }
        });
    }

    public synchronized void Achievement_SetAchievementComplete(String achievementId, int flags)
    {
        mAchievements.add(achievementId);
    }

    public synchronized void Game_SaveState(byte[] state, int slot)
    {
        mStates.put(slot, state.clone());
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mListener.Game_SaveState_Response();
            }
        });
    }

    /**
     * Answers the state saved in the slot, empty when none was.
     */
    public synchronized void Game_LoadState(int slot)
    {
        byte[] state = mStates.get(slot);
        final byte[] answer = state == null ? new byte[0] : state.clone();
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mListener.Game_LoadState_Response(new ByteArrayInputStream(answer));
            }
        });
    }
}
