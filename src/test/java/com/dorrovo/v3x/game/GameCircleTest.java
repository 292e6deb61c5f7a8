/*
 * Drives GameAPI against the in-memory GameCircle client on a device reported as an Amazon tablet.
 * The first test connects, waits on the main looper for sign-in, reports scores and an
 * achievement, adds rival scores straight into LeaderboardsClient, and reads daily and all-time
 * tables back as "rank;score;0;player;0" rows. The second checks what GameAPI answers when it was
 * never connected. Client callbacks run only when the main looper is idled, so each query reads -1
 * until then.
 */
package com.dorrovo.v3x.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.dorrovo.v3x.AppStartTest.idle;

import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.player.Player;
import com.dorrovo.v3x.AppStartTest;
import com.dorrovo.v3x.google.AppActivityGooglePlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class GameCircleTest
{
    @Before
    public void amazonDevice()
    {
        // The device reports as an Amazon KFTT before the app opens; mShown is static, so it is
        // cleared to keep earlier tests' overlays out of the check.
        ShadowBuild.setManufacturer("Amazon");
        ShadowBuild.setModel("KFTT");
        AmazonGamesClient.mShown.clear();
    }

    @Test
    public void signInScoresAchievementsAndDashboard()
    {
        ActivityController<AppActivityGooglePlay> activity = AppStartTest.open();
        assertEquals(0, GameAPI.Connect());
        idle();
        assertEquals(1, GameAPI.IsSignedIn());
        idle();
        String me = GameAPI.GetPlayerID();
        assertTrue(me, GameAPI.GetDisplayName(me, 0).length() > 0);
        // The local player is created without an avatar URL, so the photo comes back empty.
        assertEquals("", GameAPI.GetPhotoURL(me, 1));

        assertEquals(0, GameAPI.ReportScore("lb.race", 500, 0));
        assertEquals(0, GameAPI.ReportScore("lb.race", 900, 0));
        long now = System.currentTimeMillis();
        LeaderboardsClient.addScore("lb.race", new Player("p2", "Rival", "http://avatars/p2.png"), 700, now);
        // 3 × 24 × 3600 × 1000 = 259,200,000 ms, three days back, keeps this score out of the
        // daily table but in the all-time one.
        LeaderboardsClient.addScore("lb.race", new Player("p3", "Old", null), 1000, now - 3L * 24 * 3600 * 1000);

        int day = GameAPI.RetrievesScores("lb.race", 0, 0, 10, 0);
        int ever = GameAPI.RetrievesScores("lb.race", 2, 0, 10, 0);
        assertEquals(-1, GameAPI.GetResultScoreResults(day));
        idle();
        assertEquals(3, GameAPI.GetResultScoreResults(day));
        // Both of the local player's scores are listed as separate rows, ordered from high to low.
        assertEquals("1;900;0;" + me + ";0", GameAPI.GetResultScoresRow(day, 0));
        assertEquals("2;700;0;p2;0", GameAPI.GetResultScoresRow(day, 1));
        assertEquals("3;500;0;" + me + ";0", GameAPI.GetResultScoresRow(day, 2));
        assertEquals("Rival", GameAPI.GetDisplayName("p2", 0));
        assertEquals("http://avatars/p2.png", GameAPI.GetPhotoURL("p2", 0));
        assertEquals(4, GameAPI.GetResultScoreResults(ever));
        assertEquals("1;1000;0;p3;0", GameAPI.GetResultScoresRow(ever, 0));

        assertEquals(0, GameAPI.ReportAchievement("ach.first", false));
        idle();
        assertEquals(100f, AchievementsClient.mProgress.get("ach.first"), 0);

        // Selector 1 opens achievements, while 0 and 7 both open leaderboards.
        assertEquals(0, GameAPI.ShowDashboard(1));
        assertEquals(0, GameAPI.ShowDashboard(0));
        assertEquals(0, GameAPI.ShowDashboard(7));
        assertEquals("[achievements, leaderboards, leaderboards]", AmazonGamesClient.mShown.toString());

        activity.pause();
        // After a pause, the same query id reads -1 again.
        assertEquals(-1, GameAPI.GetResultScoreResults(day));
    }

    @Test
    public void queryBeforeConnecting()
    {
        Robolectric.buildActivity(AppActivityGooglePlay.class).create();
        int id = GameAPI.RetrievesScores("lb.race", 0, 2, 10, 0);
        // Without Connect, a query gives zero rows and empty row strings, reports and dashboards
        // fail with -1, and the sign-in page is the only thing recorded.
        assertEquals(0, GameAPI.GetResultScoreResults(id));
        assertEquals("", GameAPI.GetResultScoresRow(id, 0));
        assertEquals(-1, GameAPI.ReportScore("lb.race", 10, 0));
        assertEquals(-1, GameAPI.ShowDashboard(1));
        assertEquals("[signin]", AmazonGamesClient.mShown.toString());
    }
}
