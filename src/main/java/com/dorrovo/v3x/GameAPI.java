/*
 * Defines the contract a game-services backend implements: creation with a context, repeated
 * update polling, leaderboard queries, and forwarding of Activity start, stop and results.
 */
package com.dorrovo.v3x;

import android.content.Context;
import android.content.Intent;

public abstract class GameAPI {
	public abstract int onCreate(Context context);

	public abstract int onDestroy();

	public abstract int queryLeaderboard(int lbid, int count);

	public abstract int update();
	
	public abstract void onActivityResult(final int requestCode, final int resultCode, final Intent data);
	
	public abstract void onStart();
	
	public abstract void onStop();	
}
