/*
 * Ties the game's achievements and leaderboards to the games service by polling the host from
 * update(). onCreate initializes the client with agsGameCallback, and onServiceReady then sets
 * bValid. Until then update() does nothing. Once the service is ready and the player has opted in,
 * each update pass notifies rlxApplication with 3. It also asks rlxApplication for a pending
 * achievement, a dashboard request and a score, and converts numeric ids to string ids through the
 * two lookup tables before sending them.
 */
package com.dorrovo.nogravity.amazon;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AmazonGames;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.achievements.UpdateProgressResponse;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.leaderboards.SubmitScoreResponse;
import com.amazon.ags.api.overlay.PopUpLocation;
import com.dorrovo.nogravity.rlxApplication;
import com.dorrovo.v3x.GameAPI;

import java.util.EnumSet;

public class GameCircleImpl extends GameAPI {
	boolean bValid=false;
	final String TAG="GameCircle";

	/**
	 * Only these two features are requested when the client is initialized in onCreate.
	 */
	EnumSet<AmazonGamesFeature> agsGameFeatures= EnumSet.of(AmazonGamesFeature.Achievements, AmazonGamesFeature.Leaderboards);
	// Setup Game Connectivity Services to use Achievements and Leaderboards
	AmazonGames agsGameClient;
	
	/**
	 * Indexed by the value from WouldSubmitScoreLeaderboard: 1 gives "SKU_20_LB01" and 2 gives
	 * "SKU_20_LB02"; slot 0 is empty.
	 */
	static final String[] lLeaderboardList = {
		"",
		"SKU_20_LB01",
		"SKU_20_LB02"
	};

	/**
	 * Indexed by the value from WouldSubmitAchievement, e.g. 5 gives "SKU_20_ACHIEV_5". Index 0 is
	 * never looked up because update skips 0, and the last slot, 33, is empty.
	 */
	static final String[] lAchievementsList = {
		"",// Nothing code 0
		"SKU_20_ACHIEV_1",
		"SKU_20_ACHIEV_2",
		"SKU_20_ACHIEV_3",
		"SKU_20_ACHIEV_4",
		"SKU_20_ACHIEV_5",
		"SKU_20_ACHIEV_6",
		"SKU_20_ACHIEV_7",
		"SKU_20_ACHIEV_8",
		"SKU_20_ACHIEV_9",
		"SKU_20_ACHIEV_10",
		"SKU_20_ACHIEV_11",
		"SKU_20_ACHIEV_12",
		"SKU_20_ACHIEV_13",
		"SKU_20_ACHIEV_14",
		"SKU_20_ACHIEV_15",
		"SKU_20_ACHIEV_16",
		"SKU_20_ACHIEV_17",
		"SKU_20_ACHIEV_18",
		"SKU_20_ACHIEV_19",
		"SKU_20_ACHIEV_20",
		"SKU_20_ACHIEV_21",
		"SKU_20_ACHIEV_22",
		"SKU_20_ACHIEV_23",
		"SKU_20_ACHIEV_24",
		"SKU_20_ACHIEV_25",
		"SKU_20_ACHIEV_26",
		"SKU_20_ACHIEV_27",
		"SKU_20_ACHIEV_28",
		"SKU_20_ACHIEV_29",
		"SKU_20_ACHIEV_30",
		"SKU_20_ACHIEV_31",
		"SKU_20_ACHIEV_32",
		""
	};
	
	@Override
	public void onStart() {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {

	}

	@Override
	public int onDestroy() {
		return 0;
	}
	
    // Use the callback to get the client registration status
    AmazonGamesCallback agsGameCallback= new AmazonGamesCallback() {

        @Override
        public void onServiceReady() {
            // bValid is the only gate for update; it is set here on the service callback, not in
            // onCreate.
            bValid=true;
            agsGameClient.setPopUpLocation(PopUpLocation.TOP_CENTER);
            Log.v(TAG, "onServiceReady");
        }

        @Override
        public void onServiceNotReady(AmazonGamesStatus reason) {
        	Log.v(TAG, "onServiceNotReady");
            // Every not-ready reason is only logged, and bValid stays false, so update keeps
            // skipping all work.
            switch (reason) {
            case CANNOT_BIND:
            	Log.v(TAG, "CANNOT_BIND");
                break;
            case CANNOT_AUTHORIZE:
            	Log.v(TAG, "CANNOT_AUTHORIZE");
                break;
            case NOT_AUTHORIZED:
            	Log.v(TAG, "NOT_AUTHORIZED");
                break;
            case SERVICE_NOT_OPTED_IN:
            	Log.v(TAG, "SERVICE_NOT_OPTED_IN");
                break;
            case NOT_AUTHENTICATED:
            	Log.v(TAG, "NOT_AUTHENTICATED");
                break;
            default :
                break;
            }
        }
    }; 

	@Override
	public int onCreate(Context in_Context) {
		// The application context is cast to Application because initialize takes one, and the
		// returned client is kept for all later calls.
		agsGameClient= AmazonGamesClient.initialize((Application) in_Context.getApplicationContext(), agsGameCallback, agsGameFeatures);
		return 0;
	}
	
	@Override
	public int update() {
		// Even after the service is ready, nothing is sent while the player has not opted in.
		if (bValid && agsGameClient.getStatus()!=AmazonGamesStatus.SERVICE_NOT_OPTED_IN) {
			// This is called on every ready update pass, not just once.
			rlxApplication.onInitGameAPI(3);
			// Achievements
			int ach=rlxApplication.WouldSubmitAchievement();
			// A value of 0 means no achievement is pending.
			if (ach!=0)
				ReportAchievements(lAchievementsList[ach]);
			// Open Dashboard
			if (rlxApplication.WouldOpenDashboard()!=0) {
				// Opens the achievements overlay whenever the host reports a dashboard request.
				AchievementsClient acClient = agsGameClient.getAchievementsClient();
				acClient.showAchievementsOverlay();
			}
			// Leaderboards
			int score=rlxApplication.WouldSubmitScore();
			// A score of 0 is treated as nothing to submit; a nonzero score is sent to the
			// leaderboard named by the table entry.
			if (score!=0) {
				int lbid=rlxApplication.WouldSubmitScoreLeaderboard();
				SubmitScore(lLeaderboardList[lbid],score);
			}
		}
			
		return 0;
	}
	
	/* Game Circle Features -not used */
	
	@Override
	public int queryLeaderboard(int lbid, int gameFeature) {
		return 0;
	}
	
	private void OnShowLeaderboard() {
		    // Show the GameCircle overlay with all leaderboards.
		    LeaderboardsClient lbClient = agsGameClient.getLeaderboardsClient();
		    lbClient.showLeaderboardsOverlay();
	}

	private void ReportAchievements(String achievementID) {
		AchievementsClient acClient = agsGameClient.getAchievementsClient();
		// Progress 100.0f completes the achievement in a single call, and this is passed as an
		// extra argument.
		acClient.updateProgress(achievementID, 100.0f, this).setCallback(new AGResponseCallback<UpdateProgressResponse>() {
          @Override
          public void onComplete(final UpdateProgressResponse result) {
          	result.isError();
          }
        });// updateProgress
		
	}
		
	private void SubmitScore(String lbID, long longScoreValue) {
        LeaderboardsClient lbClient = agsGameClient.getLeaderboardsClient();

        // The int score arrives here widened to long, and "V3X" is passed as an extra argument.
        lbClient.submitScore(lbID, longScoreValue, "V3X").setCallback(new AGResponseCallback<SubmitScoreResponse>() {
            @Override
            public void onComplete(final SubmitScoreResponse result) {
            	result.isError();
            }
        });
    }
	
}
