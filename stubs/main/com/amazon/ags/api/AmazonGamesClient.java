// Stand-in for the Amazon GameCircle SDK (not served by any registry): a local player is signed
// in on initialize; leaderboards and achievements are kept in memory; overlays and the sign-in
// page are only recorded in mShown.
package com.amazon.ags.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.player.Player;
import com.amazon.ags.api.player.PlayerClient;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class AmazonGamesClient
{
    private static final AmazonGamesClient sInstance = new AmazonGamesClient();
    private static boolean sInitialized;

    /**
     * What was shown, in order: "signin", "achievements" or "leaderboards".
     */
    public static final List<String> mShown = new ArrayList<String>();

    private Player mLocalPlayer;
    private final LeaderboardsClient mLeaderboards = new LeaderboardsClient();
    private final AchievementsClient mAchievements = new AchievementsClient();

    public static AmazonGamesClient getInstance()
    {
        return sInstance;
    }

    public static boolean isInitialized()
    {
        return sInitialized;
    }

    /**
     * Signs in a local player named after the device and answers the callback later on the main
     * looper.
     */
    public static void initialize(final Activity activity, final AmazonGamesCallback callback,
                                  EnumSet<AmazonGamesFeature> features)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                sInstance.mLocalPlayer = new Player("local-" + id, "Player " + id, null);
                sInitialized = true;
                callback.onServiceReady(sInstance);
            }
        });
    }

    public static void shutdown()
    {
        sInitialized = false;
    }

    public Player getLocalPlayer()
    {
        return mLocalPlayer;
    }

    public PlayerClient getPlayerClient()
    {
        return new PlayerClient(mLocalPlayer);
    }

    public LeaderboardsClient getLeaderboardsClient()
    {
        return mLeaderboards;
    }

    public AchievementsClient getAchievementsClient()
    {
        return mAchievements;
    }

    public void showSignInPage(Object caller, AGResponseCallback<RequestResponse> callback)
    {
        mShown.add("signin");
    }
}
