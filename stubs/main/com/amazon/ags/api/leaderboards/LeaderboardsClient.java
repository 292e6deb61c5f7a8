// Stand-in for the Amazon GameCircle SDK (not served by any registry): every submitted score is
// kept in memory with the time it was submitted; a query ranks those its filter keeps, best first.
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.player.Player;
import com.amazon.ags.constants.LeaderboardFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeaderboardsClient
{
    private static final Map<String, List<Score>> sBoards = new HashMap<String, List<Score>>();

    /**
     * Adds another player's score, submitted at the given time (ms since the epoch).
     */
    public static synchronized void addScore(String leaderboardId, Player player, long value, long time)
    {
        List<Score> board = sBoards.get(leaderboardId);
        if (board == null)
        {
            board = new ArrayList<Score>();
            sBoards.put(leaderboardId, board);
        }
        board.add(new Score(player, value, time));
    }

    public AGResponseHandle<SubmitScoreResponse> submitScore(String leaderboardId, long value, long context)
    {
        Player player = AmazonGamesClient.getInstance().getLocalPlayer();
        if (player == null)
            return new AGResponseHandle<SubmitScoreResponse>(new SubmitScoreResponse("NOT_SIGNED_IN"));
        addScore(leaderboardId, player, value, System.currentTimeMillis());
        return new AGResponseHandle<SubmitScoreResponse>(new SubmitScoreResponse(null));
    }

    /**
     * The scores from startRank (1 is the best), at most count of them.
     */
    public AGResponseHandle<GetScoresResponse> getScores(String leaderboardId, LeaderboardFilter filter,
                                                          int startRank, int count)
    {
        List<Score> kept = new ArrayList<Score>();
        long now = System.currentTimeMillis();
        synchronized (LeaderboardsClient.class)
        {
            List<Score> board = sBoards.get(leaderboardId);
            if (board == null)
                return new AGResponseHandle<GetScoresResponse>(new GetScoresResponse(kept, "UNRECOGNIZED_ID"));
            for (Score score : board)
            {
                if (now - score.mTime <= filter.mWindowMillis)
                    kept.add(score);
            }
        }
        Collections.sort(kept, new Comparator<Score>()
        {
            @Override
            public int compare(Score a, Score b)
            {
                return Long.compare(b.mValue, a.mValue);
            }
        });
        List<Score> page = new ArrayList<Score>();
        for (int rank = startRank; rank <= kept.size() && page.size() < count; rank++)
            page.add(kept.get(rank - 1).ranked(rank));
        return new AGResponseHandle<GetScoresResponse>(new GetScoresResponse(page, null));
    }

    public void showLeaderboardsOverlay()
    {
        AmazonGamesClient.mShown.add("leaderboards");
    }
}
