/*
 * Chooses the device's backends once in onCreate from Build.MANUFACTURER and Build.MODEL. It then
 * relays the activity's lifecycle, activity results and input events to whichever backends exist.
 * A null field means the device has no such backend, so every relay checks the field first. Start
 * and resume reach the backends after the framework's own step, while pause, stop and destroy
 * reach them before it. Key and motion events go to the controller first and fall back to the
 * default handling only when it does not consume them.
 */
package com.dorrovo.v3x;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dorrovo.v3x.camera.AVCapture;
import com.dorrovo.v3x.cloud.BackupDataImpl;
import com.dorrovo.v3x.cloud.playjam.PlayJamBackupData;
import com.dorrovo.v3x.game.GameAPI;
import com.dorrovo.v3x.game.amazon.GameCircleImpl;
import com.dorrovo.v3x.game.playjam.PlayJamGameImpl;
import com.dorrovo.v3x.input.GameControllerAPI;
import com.dorrovo.v3x.input.firetv.FireTVInputController;
import com.dorrovo.v3x.messaging.NotificationAPI;

/**
 * The engine's activity. It creates the parts of its device, which the engine reaches through
 * mSingleton, and hands them the lifecycle, activity results and input events.
 */
public class AppActivity extends Activity
{
    /**
     * Assigned first thing in onCreate, before any backend is built, so code run from a backend's
     * constructor already finds this activity here.
     */
    public static AppActivity mSingleton;

    public GameAPI mGameAPI;
    public NotificationAPI mNotificationsAPI;
    /**
     * Set on every device, because the GameStick branch and the other branch each assign it.
     */
    public CloudBackupAPI mCloudBackupAPI;
    public GameControllerAPI mGameController;
    public AVCapture mCapture;

    public static boolean isAmazonDevice()
    {
        return Build.MANUFACTURER.contains("Amazon");
    }

    /**
     * Both tests must pass. Manufacturer "PlayJam" with model "GameStick" gives true, while the
     * same manufacturer with model "Box" gives false.
     */
    public static boolean isGameStick()
    {
        return Build.MANUFACTURER.contains("PlayJam") && Build.MODEL.startsWith("GameStick");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        mSingleton = this;
        if (isGameStick())
        {
            PlayJamGameImpl game = new PlayJamGameImpl();
            PlayJamBackupData backupData = new PlayJamBackupData(this);
            // Runs before mGameAPI.onCreate below, so PlayJamServices.mService already holds the
            // service by the time that call is made.
            PlayJamServices.setup(this, game, backupData);
            mGameAPI = game;
            mCloudBackupAPI = backupData;
        }
        else
        {
            // An Amazon device gets GameCircle, and any other device keeps mGameAPI null.
            // GameStick is tested first, so it wins if both checks match.
            if (isAmazonDevice())
                mGameAPI = new GameCircleImpl();
            mCloudBackupAPI = new BackupDataImpl(this);
        }
        if (mGameAPI != null)
            mGameAPI.onCreate(this);
        if (FireTVInputController.isSupported())
            mGameController = new FireTVInputController();
        mCapture = new AVCapture(this);
        // Registered before super.onCreate, so the capture object also receives this activity's
        // own creation callback.
        getApplication().registerActivityLifecycleCallbacks(mCapture);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if (mGameAPI != null)
            mGameAPI.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (mGameAPI != null)
            mGameAPI.onResume();
        if (mGameController != null)
            mGameController.onResume();
    }

    @Override
    protected void onPause()
    {
        if (mGameAPI != null)
            mGameAPI.onPause();
        if (mGameController != null)
            mGameController.onPause();
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        if (mGameAPI != null)
            mGameAPI.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        if (mGameAPI != null)
            mGameAPI.onDestroy();
        if (mGameController != null)
            mGameController.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (mGameAPI != null)
            mGameAPI.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The controller sees the key only when one exists. A true answer ends handling here and
        // skips the default behaviour.
        if (mGameController != null && mGameController.onKeyDown(keyCode, event))
            return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (mGameController != null && mGameController.onKeyUp(keyCode, event))
            return true;
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        if (mGameController != null && mGameController.onGenericMotionEvent(event))
            return true;
        return super.onGenericMotionEvent(event);
    }
}
