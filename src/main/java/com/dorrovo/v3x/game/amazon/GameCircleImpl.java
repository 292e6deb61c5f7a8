/*
 * Adapts the Amazon GameCircle client to the GameAPI interface. onCreate must run first because it
 * creates the two result tables. connect, also run from onResume, starts asynchronous
 * initialization, and isSignedIn then fetches the local player once. Leaderboard reads are
 * asynchronous: retrievesScores returns a query id whose callback later files the response in
 * mPendingResults or marks it in mFailedResults. Callers poll getResultScoresResults and then read
 * rows with getResultScoresRow. onPause clears both tables.
 */
package com.dorrovo.v3x.game.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.achievements.UpdateProgressResponse;
import com.amazon.ags.api.leaderboards.GetScoresResponse;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.leaderboards.Score;
import com.amazon.ags.api.leaderboards.SubmitScoreResponse;
import com.amazon.ags.api.player.PlayerClient;
import com.amazon.ags.api.player.RequestPlayerResponse;
import com.amazon.ags.constants.LeaderboardFilter;
import com.dorrovo.v3x.URLRequest;
import com.dorrovo.v3x.game.GameAPI;

import java.util.EnumSet;
import java.util.Hashtable;
import java.util.List;

public class GameCircleImpl extends GameAPI
{
	Context 	    				mContext;

	/**
	 * Set while initialize is outstanding so that repeated connect calls do not start a second
	 * initialization; both service callbacks clear it.
	 */
	boolean         	    		mConnecting;
	/**
	 * Only becomes true once the local player has been fetched in isSignedIn, and it controls
	 * whether onDestroy shuts the client down.
	 */
	boolean         	    		mConnected    = false;
	/**
	 * Never reset, so the local-player request is sent at most once per instance.
	 */
	boolean 	    	    		mQueryPlayer;

	/**
	 * Query ids whose score request failed; the stored string is unused and only the key matters.
	 */
	Hashtable<Integer,String> 		mFailedResults;
	Hashtable<Integer, GetScoresResponse> mPendingResults;

    /**
     * Increments before each score query, so ids start at 1 and differ for every call during this
     * instance's life.
     */
    int    queryID;

    AmazonGamesStatus		   	    mStatus;
    
	static final String TAG = "GameCircle"; 

    /**
     * The features requested from the service when connect initializes the client.
     */
    EnumSet<AmazonGamesFeature> agsGameFeatures = EnumSet.of(AmazonGamesFeature.Achievements,
            												 AmazonGamesFeature.Leaderboards,
            												 AmazonGamesFeature.Whispersync);
	                                      
    AmazonGamesCallback agsGameCallback = new AmazonGamesCallback() 
    {
              @Override
              public void onServiceReady(AmazonGamesClient inNewClient) 
              {
            	  mConnecting = false;
            	  Log.v(TAG,"onServiceReady");
              }

              @Override
              public void onServiceNotReady(AmazonGamesStatus reason) 
              {
            	  Log.v(TAG,"onServiceNotReady");
            	  
            	  // Keeps the failure reason; mConnecting is still cleared so a later connect can
            	  // retry.
            	  mStatus = reason;
            	  mConnecting = false;
              }
    };
    
    /**
     * Converts a GameCircle player into GameAPI's cached form, using "Player" when there is no
     * alias and the avatar URL, or an empty string, for both image fields; players without an id
     * are not cached.
     */
    private void cachePlayer(final com.amazon.ags.api.player.Player value)
    {
    	GameAPI.Player player = new GameAPI.Player();
    	
        player.holderDisplayName = (value.getAlias()!=null) ? value.getAlias() : "Player";
        player.holderHiResImageUri = (value.getAvatarUrl()!=null) ? value.getAvatarUrl() : "";
        player.holderIconImageUri = (value.getAvatarUrl()!=null) ? value.getAvatarUrl() : "";

        if (value.getPlayerId()!=null)
        	addPlayer(value.getPlayerId(),player);
    }
    
    private boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }    
	
	@Override
	public int onDestroy() 
	{
		if (mConnected)
		{
			AmazonGamesClient.shutdown();
			mConnected = false;
		}
	
		return 0;
		
	}

	@Override
	public int onCreate(Context in_Context) 
	{
        // Drops any client left from an earlier activity before fresh tables are built and a new
        // connect begins.
        AmazonGamesClient.shutdown();
        
		mContext = in_Context;
		
		mPendingResults = new Hashtable<Integer, GetScoresResponse>();
		mFailedResults  = new Hashtable<Integer,String>();
		
		return 0;
	}

	@Override
	public int challengeScore(String LeaderboardID, long in_Score, long in_Mode) 
	{
		return 0;
	}

	@Override
	public void onStart() 
	{
		
	}

	@Override
	public void onStop() 
	{
	}

	@Override
	public int showDashboard(final int scope) 
	{
		int status = -1;

		// Without an initialized client, the sign-in page is shown instead and -1 is returned.
		if (!AmazonGamesClient.isInitialized())
		{
			final AmazonGamesClient agsClient = AmazonGamesClient.getInstance();
			agsClient.showSignInPage(this, null);
		}
		else
		{
			Log.v(TAG, "showDashboard: show scope " + scope);
	
	    	((Activity) mContext).runOnUiThread(new Runnable() 
	    	{
	        	public void run() 
	        	{
	        	   switch (scope)
	        	   {
	        	   case 1:
	              		 AchievementsClient acClient = AmazonGamesClient.getInstance().
							             						  getAchievementsClient();
						 acClient.showAchievementsOverlay();
                     break;
	        	   case 0:
              		 LeaderboardsClient _lbClient = AmazonGamesClient.getInstance().
						             				  			      getLeaderboardsClient();
              		 _lbClient.showLeaderboardsOverlay();
                     break;
	        	   default:
              		 LeaderboardsClient _lbClient1 = AmazonGamesClient.getInstance().
						             				  			      getLeaderboardsClient();
              		 _lbClient1.showLeaderboardsOverlay();
                     break;
	        	   }
			  	}
			});
			status=0;
		}

		return status;
	}

	@Override
	public int connect() 
	{
		int status = -1;
		
		// Returns -1 only in this branch; otherwise the result is 0 even though initialization
		// finishes later in agsGameCallback.
		if (mConnecting)
		{
			Log.v(TAG, "AmazonGamesClient is currently connecting");
			return status;
		}
		else 
		if (! AmazonGamesClient.isInitialized())
		{
			Log.v(TAG,"AmazonGamesClient.initialize");
			mConnecting = true;
			AmazonGamesClient.initialize((Activity) mContext, agsGameCallback, agsGameFeatures);
		}
		else
		{
			Log.v(TAG, "AmazonGamesClient already initialized");
		}

		status = 0;
		
		return status;
	}
	
	@Override
	public int isSignedIn() 
	{
		// Reports 1 as soon as the client is initialized, even before the player request below has
		// answered.
		int isAuth = 1;
		
		if (AmazonGamesClient.isInitialized())
		{
			if (!mQueryPlayer)
			{
				mQueryPlayer = true;
				
				final AmazonGamesClient agsClient = AmazonGamesClient.getInstance();
				final PlayerClient playerClient = agsClient.getPlayerClient();
				AGResponseHandle<RequestPlayerResponse> response = playerClient.getLocalPlayer();
			
				// The callback records the global player id, caches the player and marks the
				// client connected, which is what lets onDestroy shut it down.
				response.setCallback(new AGResponseCallback<RequestPlayerResponse>()
							{
					
								@Override
								public void onComplete(RequestPlayerResponse result) 
								{
									if (result.getPlayer()!=null)
									{
										GameAPI.mPlayerID = result.getPlayer().getPlayerId();
										cachePlayer(result.getPlayer());
										mConnected = true;
										Log.v(TAG,"PlayerID: " + GameAPI.mPlayerID);
									}
								}
				});	
			}
		}
		else 
			isAuth = 0;
		
		return isAuth;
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

	@Override
	public int retrievesScores(String LeaderboardID, int in_Collection, int in_Start, int max,
			int in_forceReload) 
	{
	         queryID++;
	         
	         Log.v(TAG,	"RetrievesScores " + LeaderboardID + ", " + in_Collection);	         
	         
	         if (!AmazonGamesClient.isInitialized()) 
	         {
	        	 Log.v(TAG,	"Not connected");	        	 
	             // Marked failed immediately, so polling this id returns 0 rather than staying
	             // pending.
	             mFailedResults.put(queryID, "");	             	             
	         }
	         else
	         {
	             LeaderboardFilter lbFilter = LeaderboardFilter.GLOBAL_ALL_TIME;
	         
	             // 0 = day, 1 = week, anything else = all time
	             switch (in_Collection)
	             {
	             case 0: 
	        	 	lbFilter = LeaderboardFilter.GLOBAL_DAY;
	        	 	break;
	             case 1: 
		        	lbFilter = LeaderboardFilter.GLOBAL_WEEK;
		        	break;	             	             
	             } 
	        	 
	             // the callback stores its result under the id of this query
	             final int currentQuery = queryID;
	             final AmazonGamesClient agsClient = AmazonGamesClient.getInstance();
	             final LeaderboardsClient lbClient = agsClient.getLeaderboardsClient();
	             final AGResponseHandle<GetScoresResponse> handle = 
	            		 lbClient.getScores(LeaderboardID,lbFilter,1,max+1);  

	             // Each score in a successful response has its player cached before the response
	             // is stored, so rows can later resolve ids and names.
	             handle.setCallback(new AGResponseCallback<GetScoresResponse>() 
		         {
		             @Override
		             public void onComplete(GetScoresResponse result) 
		             {
		                 if (result.isError()) 
		                 {
		                	 Log.v(TAG, "Failed to query: " + result.getError().toString());
				             mFailedResults.put(currentQuery, "");		                	 
		                 } 
		                 else 
		                 {
		                	 Log.v(TAG, "Found " + result.getNumScores() + " scores");
		                	 
		                	 List<Score> records = result.getScores();
		                	 
		                     for (Score line : records) 
		                     {
		                    	 cachePlayer(line.getPlayer());
		                     }	                	 
		                	 
			                 mPendingResults.put(currentQuery, result);
		                 }
		             }
		         });
	         }
	         // The id is returned even when the query failed immediately; the caller polls with
	         // it.
	         return queryID;
	}

	@Override
	public int getResultScoresResults(int index) 
	{
		int length = 0;
		
		if (!mFailedResults.containsKey(index))
		{
			if (mPendingResults.containsKey(index))
			{
				GetScoresResponse value = mPendingResults.get(index);
				
				if (value != null)
					length = value.getNumScores();
			}
			else length = -1;
		}
		
		return length;
	}
	

	@Override
	public String getResultScoresRow(int index, int row) 
	{
		String value = "";
		
		if (mFailedResults.containsKey(index))
		{
			return value;
		}
		else if (mPendingResults.containsKey(index))
		{
		    GetScoresResponse result = mPendingResults.get(index); 
		    // The row must lie within the returned list; an index past its end makes List.get
		    // throw.
		    Score line = result.getScores().get(row);
		    
		    String playerID = line.getPlayer().getPlayerId();
		    // Players without an id fall back to the id that GameAPI.reverseLookupFromAlias gives
		    // for their alias.
		    if (playerID==null) playerID=GameAPI.reverseLookupFromAlias(line.getPlayer().getAlias());
		    
			// Formats rank;score;0;playerId;0, so rank 2 with score 1500 for player abc gives
			// "2;1500;0;abc;0".
			value = line.getRank() + ";" + line.getScoreValue() + ";" +
					"0" + ";" + playerID + ";" + "0";
			 
			Log.v(TAG,"Row[" + row + "] = " + value);
		}
		
		return value;
	}

	@Override
	public int reportAchievement(final String achievementID, boolean revealed) 
	{
		int status = -1;
		if (! AmazonGamesClient.isInitialized()) 
        {
            Log.v(TAG,"Not initialized. Can't report " + achievementID); 
        }
        else
        {
	        AmazonGamesClient agsClient = AmazonGamesClient.getInstance();
	        AchievementsClient acClient = agsClient.getAchievementsClient();
	    	
	    	if (acClient!=null)
	    	{
			    // Progress 100 marks the achievement fully complete; the outcome is only logged.
			    AGResponseHandle<UpdateProgressResponse> handle = acClient.updateProgress(achievementID,100);
			    
		        handle.setCallback(new AGResponseCallback<UpdateProgressResponse>() 
		        {
	
		            @Override
		            public void onComplete(UpdateProgressResponse result) 
		            {
		                if (result.isError()) 
		                    Log.v(TAG,"Can't report " + achievementID);
		                else
		                   Log.v(TAG,achievementID + "was reported.");
		               }
		           });
		        // Returns 0 once the request is sent, and -1 when the client is not initialized or
		        // has no achievements client.
		        status = 0;
	    	}
        }
		return status;
	}

	@Override
	public int reportScore(final String LeaderboardID, long score, long in_Mode) 
	{
		int status = 0;
		
		if (!AmazonGamesClient.isInitialized()) 
        {
            Log.v(TAG,"Not initialized.  Can't report to " + LeaderboardID); 
            status = -1;
        }
        else
        {
             final AmazonGamesClient agsClient = AmazonGamesClient.getInstance();
             final LeaderboardsClient lbClient = agsClient.getLeaderboardsClient();
             // The mode value is passed through as the submission's extra argument; the outcome is
             // only logged, so 0 means the request was sent.
             AGResponseHandle<SubmitScoreResponse> handle = lbClient.submitScore(LeaderboardID, score, in_Mode);

             handle.setCallback(new AGResponseCallback<SubmitScoreResponse>() 
             {
                @Override
                public void onComplete(SubmitScoreResponse result) 
                {
                    if (result.isError()) 
                    {
                        Log.v(TAG,"Failed to report: " + result.getError().toString());
                    } 
                    else 
                    {
                        Log.v(TAG,"Successfully reported " + LeaderboardID + " " + score);
                    }
                }
            });
         }
		
		return status;
	}

	@Override
	public void onResume() 
	{
		connect();
	}

	@Override
	public void onPause() 
	{
		// Ids cleared here poll as -1 afterwards unless a late callback files them again.
		mFailedResults.clear();
		mPendingResults.clear();		
	}

	@Override
	public void onActivityResult(int in_Request, int in_ResultCode, Intent in_Intent) 
	{
	     // nothing to do on activity Result
	}

}
