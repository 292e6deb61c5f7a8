/*
 * Keeps one save blob, mContent, both in Google Play Games app state under slot CLOUD_KEY and in a
 * private local file that Android backup is told about. write() pushes the blob to the cloud when
 * the player is signed in and then always writes it locally. read() either starts an asynchronous
 * cloud load, whose callback fills mContent or falls back to the file, or reads the file at once.
 * File access in both directions is serialized on the shared static sDataLock.
 */
package com.dorrovo.nogravity.google;

import android.app.backup.BackupManager;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.api.ResultCallback;
import com.dorrovo.v3x.CloudBackupAPI;
import com.dorrovo.v3x.game.google.GooglePlayGamesImpl;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class GoogleBackupData extends CloudBackupAPI
{
	public static final int      CLOUD_KEY = 0;
	public static final String   BACKUP_KEY = "GAMESAVE";
	public static final String   FILE_NAME = "GAME.SAV";
	/**
	 * A zero-length array used only as a monitor; being static, it serializes file access across
	 * every instance.
	 */
	public static final Object[] sDataLock = new Object[0];
	private static final String  LOG_TAG = "GoogleBackupData";
	
	public  GooglePlayGamesImpl 			 		  mPlay;
	private Context 						 		  mContext;
	private BackupManager							  backupManager;
	
    public GoogleBackupData(Context in_Context, GooglePlayGamesImpl in_PlayGame)
    {
        mContext = in_Context;
        mPlay    = in_PlayGame;
        
        backupManager = new BackupManager(in_Context);        
    }
    
   	public void writeOffline() throws IOException
   	{
        synchronized(sDataLock) 
        {
        	FileOutputStream fos;
        	
        	// Mode 0 is Context.MODE_PRIVATE, so any earlier save file is replaced rather than
        	// appended to.
        	fos = mContext.openFileOutput(FILE_NAME,0);
        	if (fos !=null)
        	{
	        	try { fos.write(mContent); } finally { fos.close(); }
	        	// Backup is only flagged once the file has been written and closed, so the backup
	        	// agent sees complete data.
	        	backupManager.dataChanged();
        	}
        }
   	}
   	
	@Override
	public void write() throws IOException
	{
		if (mContent!=null)
		{
			if (mPlay!=null)
				if (mPlay.mHelper.isSignedIn())
					AppStateManager.update(mPlay.mHelper.getApiClient(), CLOUD_KEY, mContent);
			writeOffline();
		}
	}

   	public boolean readOffline()
	{
   		boolean status=false;
        synchronized(sDataLock) 
        {
			FileInputStream fis;
			try 
			{
				fis = mContext.openFileInput(FILE_NAME);
				if (fis == null) return status;
				try {
					// The buffer is sized from the file channel, so a 512-byte file yields a
					// 512-byte mContent.
					mContent = new byte[(int) fis.getChannel().size()];
					fis.read(mContent);
				} finally {
					fis.close();
				}
				status = true;
			} 
			catch (IOException e) 
			{
				// A missing file surfaces as an IOException subclass, so it lands here and reports
				// false.
				status = false;
			}
        }
		return status;   		
   	}
	
	@Override
	public boolean read()
	{
		boolean status = false;
		
		if (mPlay!=null && mPlay.mHelper.isSignedIn())
			{
				AppStateManager.load(mPlay.mHelper.getApiClient(),CLOUD_KEY)
						       .setResultCallback(new ResultCallback<AppStateManager.StateResult>() 
				{
					@Override
					public void onResult(AppStateManager.StateResult result) 
					{
						AppStateManager.StateConflictResult conflictResult = result.getConflictResult();
						AppStateManager.StateLoadedResult loadedResult = result.getLoadedResult();
								
						// A load that failed falls back to the offline file.
						if (loadedResult != null && loadedResult.getStatus().isSuccess())	
						{
							mContent = loadedResult.getLocalData();
							Log.v(LOG_TAG,"StateLoadedResult available");
						}
						else if (conflictResult != null)
						{
							mContent = conflictResult.getLocalData();
							Log.v(LOG_TAG,"StateConflictResult available " + conflictResult.getResolvedVersion());
							// The local data taken above resolves the conflict.
							AppStateManager.resolve(mPlay.mHelper.getApiClient(), CLOUD_KEY, conflictResult.getResolvedVersion(), mContent);
						}
						else
							readOffline();
					}
				});
				// True here only means the load was requested; mContent is filled later inside the
				// callback.
				status = true;
			}
			else 
				status = readOffline();
		
		return status;
		
	}
}
