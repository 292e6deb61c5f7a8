/*
 * Implements the game backend on the PlayJam service: scores and achievements are sent straight to
 * PlayJamServices.mService, and leaderboard reads run as numbered queries. retrievesScores bumps
 * queryID and asks for the top 50; the matching *_Response callback caches each entry's player in
 * the shared GameAPI cache and stores the data under the current queryID, where
 * getResultScoresResults and getResultScoresRow read it. onCreate must run first because it
 * creates the result tables, and onPause empties them.
 */
package com.dorrovo.v3x.game.playjam;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.playjam.gamestick.databaseinterfaceservice.LeaderboardData;
import com.dorrovo.v3x.PlayJamServices;
import com.dorrovo.v3x.URLRequest;
import com.dorrovo.v3x.game.GameAPI;

import java.util.Hashtable;

public class PlayJamGameImpl extends GameAPI
{
	static final String TAG = "GamePlayJamImpl";

	boolean mConnected = false;

    /**
     * Last issued query ID; starts at 0, so the first request gets 1, and every response is filed
     * under whatever value it holds when it arrives.
     */
    int queryID;

	/**
	 * Both tables are keyed by query ID and created in onCreate.
	 */
	Hashtable<Integer, LeaderboardData> 		mPendingResults;
	Hashtable<Integer, String> 		            mFailedResults;

    Context mContext;

    /**
     * Players are keyed by the avatar ID as a decimal string, the same value written into column
     * four of each row; empty URIs make GetPhotoURL return "".
     */
    private void cachePlayer(LeaderboardData.Entry value) {
        Player player = new Player();
        player.holderDisplayName = value.Name();
        player.holderHiResImageUri = "";
        player.holderIconImageUri = "";
        addPlayer("" + value.AvatarID(), player);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public int onDestroy() {
        if (mConnected)
        {
            mConnected = false;
        }
        return 0;
    }

	@Override
	public int onCreate(Context in_Context)
	{
        mContext = in_Context;
        mPendingResults = new Hashtable<Integer, LeaderboardData>();
		mFailedResults  = new Hashtable<Integer, String>();

		return 0;
	}

    @Override
    public int showDashboard(int in_gameState)
    {
        return 0;
    }

    @Override
    public void onStart()
    {
    }

    @Override
    public void onResume()
    {
        connect();
    }

    /**
     * After this, earlier query IDs report -1 again until a new response is stored.
     */
    @Override
    public void onPause()
    {
        // close the list
        mFailedResults.clear();
        mPendingResults.clear();
    }

    @Override
    public void onStop()
    {
    }


    /**
     * Only the value is sent; leaderboardId and in_Context are ignored, and the int cast keeps the
     * low 32 bits, so 4294967301 becomes 5.
     */
    @Override
    public int reportScore(String leaderboardId, long in_Value, long in_Context)
    {
        // will report score
        PlayJamServices.mService.LeaderBoard_SaveScore((int) in_Value, 0);
        return 0;
    }

    @Override
    public int reportAchievement(String achievementId, boolean in_StepCount)
    {
        // will report the achievement status
        PlayJamServices.mService.Achievement_SetAchievementComplete(achievementId, 0);
        return 0;
    }

	@Override
	public int update()
	{
		return 0;
	}

	@Override
	public void downloadContentFile(URLRequest.URLDownload urlRequest, int in_ContentFileType, Uri in_Uri)
	{
	}


	@Override
	public int getDashboardStatus()
	{
		return 0;
	}

	/**
	 * Always 0, so GameAPI.GetPlayerID returns "nullptr" with this backend.
	 */
	@Override
	public int isSignedIn()
	{
		return 0;
	}

	@Override
	public void onActivityResult(int request, int response, Intent data)
	{
	}

    @Override
    public int challengeScore(String leaderboardId, long in_Value, long in_Context)
    {
        return 0;
    }

    @Override
	public int connect()
	{
		return 0;
	}

    /**
     * Board, type, range and force flag are ignored; the caller gets the new ID at once and the
     * data later through a response callback.
     */
    @Override
	public int retrievesScores(String leaderboardId, int in_Type, int in_Start, int in_Size, int in_forceLoad)
    {
        queryID++;

        // request the top 50 scores
        PlayJamServices.mService.LeaderBoard_GetTop50(0);

        return queryID;
    }

	/**
	 * -1 means no data yet for this ID, 0 means failed or empty data, otherwise the entry count.
	 */
	@Override
	public int getResultScoresResults(int in_QueryID)
	{
		if (mFailedResults.containsKey(in_QueryID))
			return 0;
		if (mPendingResults.containsKey(in_QueryID))
		{
			LeaderboardData leaderboardData = mPendingResults.get(in_QueryID);
            if ( leaderboardData != null)
			    return leaderboardData.GetEntries().size();
            else
                return 0;
		}

		return -1;
	}

	@Override
	public String getResultScoresRow( int in_QueryID, int in_Row)
	{
		if (mFailedResults.containsKey(in_QueryID))
			return "";
		if (mPendingResults.containsKey(in_QueryID))
		{
			LeaderboardData leaderboardData = mPendingResults.get(in_QueryID);
            // counts down to the requested row
            int idItem = in_Row;
            for (LeaderboardData.Entry v : leaderboardData.GetEntries())
            {
                if (idItem == 0)
                {
                    // Five fields, position;score;0;avatarID;0, with the third and fifth fixed at
                    // 0.
                    String line = v.Position() + ";" + v.Score() + ";" + 0 + ";" + v.AvatarID() + ";" + 0;
                    Log.v(TAG, "Row[" + idItem + "] = " + line);

                    return line;
                }
                idItem--;
            }
		}

		return "";
	}


    /**
     * All three responses cache players first, then overwrite any data already stored under the
     * current queryID.
     */
    public void LeaderBoard_GetNearest_Response(LeaderboardData result)
    {
        // cache the players
        for (LeaderboardData.Entry v : result.GetEntries() )
        {
            cachePlayer(v);
        }
        // save pending request
        mPendingResults.put(queryID, result);
    }

    public void LeaderBoard_GetRange_Response(LeaderboardData result)
    {
        // cache the players
        for (LeaderboardData.Entry v : result.GetEntries() )
        {
            cachePlayer(v);
        }
        // save pending request
        mPendingResults.put(queryID, result);
    }

    public void LeaderBoard_GetTop50_Response(LeaderboardData result)
    {
        // cache the players
        for (LeaderboardData.Entry v : result.GetEntries() )
        {
            cachePlayer(v);
        }
        // save pending request
        mPendingResults.put(queryID, result);
    }
}
