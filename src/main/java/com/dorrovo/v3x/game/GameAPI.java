/*
 * Gives the native side one static entry point for leaderboards, achievements, the dashboard and
 * sign-in, and forwards each call to the backend held in AppActivity.mSingleton.mGameAPI,
 * returning a fixed fallback when no backend is installed. Backends extend this class, implement
 * the abstract lifecycle and query methods, and fill the shared static player cache through
 * addPlayer. GetPhotoURL, GetDisplayName and reverseLookupFromAlias then read that cache by player
 * ID. Score queries are asynchronous: RetrievesScores returns a query ID, and the caller polls
 * GetResultScoreResults and GetResultScoresRow with it.
 */
package com.dorrovo.v3x.game;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dorrovo.v3x.AppActivity;
import com.dorrovo.v3x.URLRequest;

import java.util.Enumeration;
import java.util.Hashtable;

public abstract class GameAPI
{
    /**
     * Cached profile of one player; the image URI fields may be null, which GetPhotoURL turns into
     * an empty string.
     */
    public class Player
    {
        public String holderDisplayName;
        public String holderIconImageUri;
        public String holderHiResImageUri;
    }
    /**
     * Returned by GetPlayerID only while the backend reports being signed in.
     */
    public static String mPlayerID;
    public static boolean mWasSigned = false;

    public static final int V3X_GAME_API_NONE           = 0;
    public static final int V3X_GAME_API_GAME_CENTER    = 1;
    public static final int V3X_GAME_API_GOOGLE_PLAY    = 2;
    public static final int V3X_GAME_API_AMAZON_GAMECIRCLE = 3;
    public static final int V3X_GAME_API_PARSE          = 4;
    public static final int V3X_GAME_API_XBLIVE         = 5;
    public static final int V3X_GAME_API_PSN            = 6;

    public static final int V3X_GAME_STATE_LEADERBOARDS = 0;
    public static final int V3X_GAME_STATE_ACHIEVEMENTS = 1;
    public static final int V3X_GAME_STATE_CHALLENGES   = 2;
    public static final int V3X_GAME_STATE_DEFAULT      = -1;

    private static final String LOG_TAG = "GameAPI";

    /**
     * One cache shared by every backend, keyed by player ID; a later addPlayer with the same ID
     * replaces the earlier entry.
     */
    static Hashtable<String, Player>  mPlayerList = new Hashtable<String, Player>();

    /**
     * Linear scan that returns the first key whose display name equals the alias, or null if none
     * does; with duplicate names the winner depends on Hashtable enumeration order, which is
     * unspecified.
     */
    public static String reverseLookupFromAlias(String in_Alias){
        for (Enumeration<String> e = mPlayerList.keys(); e.hasMoreElements();) {
            String key = e.nextElement();
            Player val = mPlayerList.get(key);
            if (val.holderDisplayName.equals(in_Alias))
                return key;
        }
        return null;
    }

    /**
     * Null IDs or players are dropped without error rather than passed to Hashtable, which rejects
     * nulls.
     */
    public static void addPlayer(String in_PlayerID, Player value) {
        if (value != null && in_PlayerID != null && mPlayerList != null)
        {
            mPlayerList.put(in_PlayerID, value);
        }
    }

    public static Player getPlayer(String in_PlayerID){
        if (mPlayerList.containsKey(in_PlayerID))
            return mPlayerList.get(in_PlayerID);
        return null;
    }

    /**
     * A nonzero small picks the icon URI, zero picks the hi-res one; if the chosen URI is null
     * there is no fallback to the other size, and an unknown player also yields "".
     */
    public static String GetPhotoURL(String in_PlayerID, int small) {
        Player value = getPlayer(in_PlayerID);
        if (value != null)
        {
            if (small != 0)
            {
                if (value.holderIconImageUri != null)
                    return value.holderIconImageUri;
            }
            else
            {
                if (value.holderHiResImageUri != null)
                    return value.holderHiResImageUri;
            }
        }
        return "";
    }

    /**
     * Both branches return the same display name, so avatarName has no effect; an unknown player
     * yields "".
     */
    public static String GetDisplayName(String in_PlayerID, int avatarName) {

        Player value = getPlayer(in_PlayerID);
        if (value != null)
        {
            if (avatarName != 0)
            {
                return value.holderDisplayName;
            }
            else
            {
                return value.holderDisplayName;
            }
        }
        return "";
    }

    public static int GetResultScoreResults(int in_QueryID)
    {
        // Each static wrapper follows this pattern: -1 stands for "no backend" on numeric calls.
        return ( AppActivity.mSingleton.mGameAPI == null ? -1 : AppActivity.mSingleton.mGameAPI.getResultScoresResults(in_QueryID));
    }

    public static String GetResultScoresRow(int in_QueryID, int in_Row)
    {
        // The fallback is an empty row with five empty fields, the same shape as rows built by
        // backends.
        return ( AppActivity.mSingleton.mGameAPI == null ? ";;;;" : AppActivity.mSingleton.mGameAPI.getResultScoresRow(in_QueryID, in_Row));
    }

    /**
     * Returns -1 for every input without reaching the backend.
     */
    public static int RetrievesPlayerScore(String in_LeaderboardID, int type, int dir, int in_forceLoad)
    {
        return -1;
    }

    public static int RetrievesScores(String in_LeaderboardID, int in_Type, int in_Start, int in_Size, int in_forceLoad)
    {
        return ( AppActivity.mSingleton.mGameAPI == null ? -1 : AppActivity.mSingleton.mGameAPI.retrievesScores(in_LeaderboardID, in_Type, in_Start, in_Size, in_forceLoad));
    }

    public static int ReportScore(String in_LeaderboardID, long in_Value, long in_Context)
    {
        return ( AppActivity.mSingleton.mGameAPI == null ? -1 : AppActivity.mSingleton.mGameAPI.reportScore(in_LeaderboardID, in_Value, in_Context));
    }

    public static int ChallengeScore(String in_LeaderboardID, long in_Value, long in_Context)
    {
        return ( AppActivity.mSingleton.mGameAPI == null ? -1 : AppActivity.mSingleton.mGameAPI.challengeScore(in_LeaderboardID, in_Value, in_Context));
    }

    public static int ReportAchievement(String in_AchievementID, boolean in_StepCount)
    {
        return ( AppActivity.mSingleton.mGameAPI == null ? -1 : AppActivity.mSingleton.mGameAPI.reportAchievement(in_AchievementID, in_StepCount));
    }

    public static int ShowDashboard(int in_GameState)
    {
        return ( AppActivity.mSingleton.mGameAPI == null ? -1 : AppActivity.mSingleton.mGameAPI.showDashboard(in_GameState));
    }

    public static int GetDashboardStatus()
    {
        return ( AppActivity.mSingleton.mGameAPI == null ? -1 : AppActivity.mSingleton.mGameAPI.getDashboardStatus());
    }

    public static int IsSignedIn()
    {
        // 0 here means not signed in, matching the backend's int convention.
        return ( AppActivity.mSingleton.mGameAPI == null ? 0 : AppActivity.mSingleton.mGameAPI.isSignedIn());
    }

    public static int Connect()
    {
        // Rebuilds the cache if it was nulled, before the backend connects and may add players.
        if ( mPlayerList == null)
            mPlayerList = new Hashtable<String, Player>();
        return ( AppActivity.mSingleton.mGameAPI == null ? -1 : AppActivity.mSingleton.mGameAPI.connect());
    }

    public static String GetPlayerID()
    {
        // Unlike the other wrappers this calls the backend directly, so a backend must be
        // installed first; the literal "nullptr" is returned when not signed in or no ID is set.
        if ( (AppActivity.mSingleton.mGameAPI.isSignedIn() != 0) && (mPlayerID != null)  )
            return mPlayerID;
        return "nullptr";
    }

	/**
	 * Backend contract: onCreate runs before the other hooks and receives the Context the backend
	 * keeps.
	 */
	public abstract int onCreate(Context context);
    public abstract int onDestroy();

    public abstract void onStart();
    public abstract void onResume();
    public abstract void onPause();
    public abstract void onStop();

    public abstract int update();
    public abstract void downloadContentFile(URLRequest.URLDownload urlRequest, int in_ContentFileType, Uri in_Uri);

    public abstract int showDashboard(int in_gameState);
    public abstract int getDashboardStatus();
    public abstract int isSignedIn();
    public abstract int connect();

    public abstract int reportScore(String leaderboardId, long in_Value, long in_Context);
    public abstract int challengeScore(String leaderboardId, long in_Value, long in_Context);

    /**
     * The query ID passed here is the one returned by retrievesScores.
     */
    public abstract int getResultScoresResults(int in_QueryID);
    public abstract String getResultScoresRow( int in_QueryID, int in_Row);
    public abstract int retrievesScores(String leaderboardId, int in_Type, int in_Start, int in_Size, int in_forceLoad);

    public abstract int reportAchievement(String achievementId, boolean in_StepCount);

    public abstract void onActivityResult(int request, int response, Intent data);
}
