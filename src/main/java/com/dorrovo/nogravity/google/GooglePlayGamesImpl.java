/*
 * Bridges the game's polling loop to Google Play Games through a GameHelper. onCreate stores the
 * context, which must be an Activity, builds the helper and starts a connection unless a sign-in
 * flow or explicit sign-out is flagged. The helper reports the outcome through onSignInSucceeded
 * and onSignInFailed, which set bValid. update, called repeatedly, reads pending requests from
 * rlxApplication and, while signed in and connected, unlocks achievements, submits scores or opens
 * leaderboards; otherwise a dashboard request starts a user sign-in. onStart, onStop and
 * onActivityResult forward to the helper.
 */
package com.dorrovo.nogravity.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dorrovo.nogravity.rlxApplication;
import com.dorrovo.v3x.GameAPI;

public class GooglePlayGamesImpl extends GameAPI implements GameHelper.GameHelperListener {
	// Play API: client types
	public static final int CLIENT_GAMES = 0x01;
	public static final int CLIENT_PLUS = 0x02;
	public static final int CLIENT_APPSTATE = 0x04;
	public static final int CLIENT_ALL = CLIENT_GAMES | CLIENT_PLUS
			| CLIENT_APPSTATE;

	// Requested clients. By default, that's just the games client.
	protected int mRequestedClients = CLIENT_GAMES;

	boolean mExplicitSignOut = false;

	// When set, no automatic connection is attempted in onCreate()
	boolean mInSignInFlow = false;

	Context mContext;

	final String TAG = "GooglePlayGames";
	protected GameHelper mHelper;

	@Override
	public int onDestroy() {
		return 0;
	}

	/**
	 * Casts the stored context, so any context that is not an Activity throws ClassCastException
	 * here.
	 */
	Activity GetAppActivity() {
		return (Activity) mContext;
	}

	@Override
	public int onCreate(Context context) {
		mContext = context;
		mHelper = new GameHelper(GetAppActivity());
		mHelper.setup(this, mRequestedClients);

		// Connects only when the client is neither connected nor already connecting, so a repeated
		// onCreate does not start a second attempt.
		if (!mInSignInFlow && !mExplicitSignOut) {
			// auto sign in
			if (!mHelper.mGamesClient.isConnected()
					&& !mHelper.mGamesClient.isConnecting())
				mHelper.mGamesClient.connect();
		}
		return 0;
	}

	@Override
	public int queryLeaderboard(int lbid, int count) {
		return 0;
	}

	// Achievement ids, indexed by the achievement number reported by the game
	static final String[] lAchievementsList = { "",
			"CgkItNDh_rMeEAIQAw",
			"CgkItNDh_rMeEAIQBA",
			"CgkItNDh_rMeEAIQBQ",
			"CgkItNDh_rMeEAIQBg",
			"CgkItNDh_rMeEAIQBw",
			"CgkItNDh_rMeEAIQCA",
			"CgkItNDh_rMeEAIQCQ",
			"CgkItNDh_rMeEAIQCg",
			"CgkItNDh_rMeEAIQCw",
			"CgkItNDh_rMeEAIQDA",
			"CgkItNDh_rMeEAIQDQ",
			"CgkItNDh_rMeEAIQDg",
			"CgkItNDh_rMeEAIQDw",
			"CgkItNDh_rMeEAIQEA",
			"CgkItNDh_rMeEAIQEQ",
			"CgkItNDh_rMeEAIQEg",
			"CgkItNDh_rMeEAIQEw",
			"CgkItNDh_rMeEAIQFA",
			"CgkItNDh_rMeEAIQFQ",
			"CgkItNDh_rMeEAIQFg",
			"CgkItNDh_rMeEAIQFw",
			"CgkItNDh_rMeEAIQGA",
			"CgkItNDh_rMeEAIQGQ",
			"CgkItNDh_rMeEAIQGg",
			"CgkItNDh_rMeEAIQGw",
			"CgkItNDh_rMeEAIQHA",
			"CgkItNDh_rMeEAIQHQ",
			"CgkItNDh_rMeEAIQHg",
			"CgkItNDh_rMeEAIQHw",
			"CgkItNDh_rMeEAIQIA",
			"CgkItNDh_rMeEAIQIQ",
			"CgkItNDh_rMeEAIQIg"
	};

	// Leaderboard ids, indexed by the leaderboard number reported by the game
	static final String lLeaderboardList[] = { "",
	"CgkItNDh_rMeEAIQAQ",
			"CgkItNDh_rMeEAIQAg" };

	/**
	 * Starting an Activity is posted to the UI thread through runOnUiThread; its result returns
	 * through onActivityResult to the helper.
	 */
	private void OnShowLeaderboard() {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GetAppActivity().startActivityForResult(
							mHelper.mGamesClient.getAllLeaderboardsIntent(), 0);

				}
			});

		} catch (Throwable thr) {
		}
	}

	private void ReportAchievements(String achievementID) {
		try {

			mHelper.mGamesClient.unlockAchievement(achievementID);
		} catch (Throwable thr) {
		}
	}

	private void SubmitScore(String lbID, long longScoreValue) {
		try {

			mHelper.mGamesClient.submitScore(lbID, longScoreValue);
		} catch (Throwable thr) {
		}
	}

	/**
	 * Set only by the sign-in callbacks; update acts on game requests only while this is true and
	 * the client is connected.
	 */
	boolean bValid = false;

	@Override
	public int update() {

		if (bValid && mHelper.mGamesClient.isConnected()) {

			rlxApplication.onInitGameAPI(2);

			int ach = rlxApplication.WouldSubmitAchievement();
			// Entry 0 of the list is blank, so 0 means nothing pending; for example ach 3 unlocks
			// the third id after the blank slot.
			if (ach != 0)
				ReportAchievements(lAchievementsList[ach]);

			if (rlxApplication.WouldOpenDashboard() != 0)
				OnShowLeaderboard();

			int score = rlxApplication.WouldSubmitScore();
			if (score != 0) {
				int lbid = rlxApplication.WouldSubmitScoreLeaderboard();
				// lbid 1 or 2 picks one of the two ids after the blank entry, and the int score
				// widens to long for submitScore.
				SubmitScore(lLeaderboardList[lbid], score);
			}
		} else if (rlxApplication.WouldOpenDashboard() != 0)
			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Reached when not signed in: a dashboard request becomes a user-initiated
					// sign-in instead of opening leaderboards.
					mHelper.beginUserInitiatedSignIn();
				}
			});

		return 0;
	}

	@Override
	public void onSignInFailed() {
		bValid = false;

	}

	@Override
	public void onSignInSucceeded() {
		bValid = true;

	}

	@Override
	public void onStart() {
		mHelper.onStart(GetAppActivity());
	}

	@Override
	public void onStop() {
		mHelper.onStop();
	}

	@Override
	public void onActivityResult(int request, int response, Intent data) {
		mHelper.onActivityResult(request, response, data);
	}

}
