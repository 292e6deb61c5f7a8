/*
 * Launches the Google Play activity the way its launcher icon does. It then checks which backends
 * AppActivity.onCreate picked for the Build values that ShadowBuild set before launch. Each test
 * sets the manufacturer and model first, because the choice is made only once, during creation.
 * open and idle are shared with other tests that need a running activity and
 * AppActivity.mSingleton.
 */
package com.dorrovo.v3x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dorrovo.v3x.cloud.BackupDataImpl;
import com.dorrovo.v3x.cloud.playjam.PlayJamBackupData;
import com.dorrovo.v3x.game.amazon.GameCircleImpl;
import com.dorrovo.v3x.game.playjam.PlayJamGameImpl;
import com.dorrovo.v3x.google.AppActivityGooglePlay;
import com.dorrovo.v3x.input.firetv.FireTVInputController;
import com.dorrovo.v3x.messaging.GCM.NotificationAPIImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

/**
 * The start: the app opened as a user opens it, on each kind of device. It prints the parts that
 * the activity set going (README: the command that starts the program).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    /** Opens the launcher activity with the intent a user's tap on its icon gives. */
    public static ActivityController<AppActivityGooglePlay> open()
    {
        Context context = RuntimeEnvironment.getApplication();
        // The package's own launch intent, the same one the home screen sends.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() drives the activity through create, start, post-create, resume and visible, so
        // the resume relays in AppActivity have run as well.
        ActivityController<AppActivityGooglePlay> controller =
                Robolectric.buildActivity(AppActivityGooglePlay.class, launch).setup();
        AppActivityGooglePlay activity = controller.get();
        // Prints one line naming each backend's class, or "none" where the field is null, for
        // example "game services none" on the default device.
        System.out.println("Started " + activity.getClass().getName() + " on " + android.os.Build.MANUFACTURER
                + " " + android.os.Build.MODEL + ": game services " + name(activity.mGameAPI)
                + ", save data " + name(activity.mCloudBackupAPI) + ", controller " + name(activity.mGameController)
                + ", camera " + name(activity.mCapture) + ", notifications " + name(activity.mNotificationsAPI)
                + ", purchases " + name(activity.mPurchaseAPI) + ", invites " + name(activity.mInviteAPI)
                + ", licence check " + name(activity.mLicenseCheck));
        return controller;
    }

    /** Runs what is due on the main looper, where the stand-ins answer. */
    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String name(Object part)
    {
        return part == null ? "none" : part.getClass().getSimpleName();
    }

    @Test
    public void defaultDevice()
    {
        AppActivityGooglePlay activity = open().get();
        // The subclass and AppActivity both assign mSingleton in onCreate, and both store this
        // same instance.
        assertEquals(activity, AppActivity.mSingleton);
        // The unchanged Build values match neither isGameStick nor isAmazonDevice, so no game
        // backend is created.
        assertNull(activity.mGameAPI);
        assertTrue(activity.mCloudBackupAPI instanceof BackupDataImpl);
        assertNull(activity.mGameController);
        assertNotNull(activity.mCapture);
        assertTrue(activity.mNotificationsAPI instanceof NotificationAPIImpl);
        assertNotNull(activity.mPurchaseAPI);
        assertNotNull(activity.mInviteAPI);
        assertNotNull(activity.mLicenseCheck);
    }

    @Test
    public void amazonFireTV()
    {
        // A manufacturer containing "Amazon" makes isAmazonDevice true. The controller assert
        // below expects FireTVInputController.isSupported to hold with this model.
        ShadowBuild.setManufacturer("Amazon");
        ShadowBuild.setModel("AFTMM");
        AppActivityGooglePlay activity = open().get();
        assertTrue(activity.mGameAPI instanceof GameCircleImpl);
        assertTrue(activity.mCloudBackupAPI instanceof BackupDataImpl);
        assertTrue(activity.mGameController instanceof FireTVInputController);
    }

    @Test
    public void playJamGameStick()
    {
        // This pair meets both parts of isGameStick: the manufacturer contains "PlayJam" and the
        // model starts with "GameStick".
        ShadowBuild.setManufacturer("PlayJam");
        ShadowBuild.setModel("GameStick");
        AppActivityGooglePlay activity = open().get();
        assertTrue(activity.mGameAPI instanceof PlayJamGameImpl);
        assertTrue(activity.mCloudBackupAPI instanceof PlayJamBackupData);
        // Set by PlayJamServices.setup during onCreate. The field is static, so it stays set after
        // this test ends.
        assertNotNull(PlayJamServices.mService);
        assertNull(activity.mGameController);
    }
}
