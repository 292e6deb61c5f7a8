/*
 * Runs the app as if on a GameStick, where scores, achievements and saves go through the
 * PlayJamServices service object. Saves are written both to GAME.SAV in the external files
 * directory and to the service's state slot 0. Read first loads the local file synchronously. Once
 * the main looper runs, it replaces mContent with the service's copy, but only when that file
 * exists.
 */
package com.dorrovo.v3x.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrovo.v3x.AppActivity;
import com.dorrovo.v3x.AppStartTest;
import com.dorrovo.v3x.PlayJamServices;
import com.dorrovo.v3x.cloud.playjam.PlayJamBackupData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlayJamTest
{
    AppActivity mActivity;
    File mSaveFile;

    @Before
    public void gameStick()
    {
        ShadowBuild.setManufacturer("PlayJam");
        ShadowBuild.setModel("GameStick");
        mActivity = AppStartTest.open().get();
        // Here the save is GAME.SAV in external files, not APP.SAV in the internal files
        // directory.
        mSaveFile = new File(mActivity.getExternalFilesDir(null), "GAME.SAV");
    }

    @Test
    public void scores()
    {
        // Every row carries the service's avatar ID as its player id, and GetDisplayName maps that
        // id back to the user name.
        PlayJamServices.mService.mUserName = "Stick";
        PlayJamServices.mService.mAvatarID = 42;
        assertEquals(0, GameAPI.ReportScore("lb", 300, 0));
        assertEquals(0, GameAPI.ReportScore("lb", 1200, 0));
        int id = GameAPI.RetrievesScores("lb", 0, 0, 50, 0);
        assertEquals(-1, GameAPI.GetResultScoreResults(id));
        AppStartTest.idle();
        assertEquals(2, GameAPI.GetResultScoreResults(id));
        assertEquals("1;1200;0;42;0", GameAPI.GetResultScoresRow(id, 0));
        assertEquals("2;300;0;42;0", GameAPI.GetResultScoresRow(id, 1));
        // A row index past the last row reads as an empty string rather than failing.
        assertEquals("", GameAPI.GetResultScoresRow(id, 2));
        assertEquals("Stick", GameAPI.GetDisplayName("42", 0));
    }

    @Test
    public void achievement()
    {
        assertEquals(0, GameAPI.ReportAchievement("ach.stick", true));
        // The achievement id is forwarded to the service, which keeps it.
        assertTrue(PlayJamServices.mService.mAchievements.contains("ach.stick"));
    }

    @Test
    public void saveWrittenThenRead() throws Exception
    {
        mActivity.mCloudBackupAPI.mContent = new byte[] {1, 2, 3};
        mActivity.mCloudBackupAPI.write();
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(mSaveFile.toPath()));
        // The same bytes reach both the file and the service's slot 0.
        assertArrayEquals(new byte[] {1, 2, 3}, PlayJamServices.mService.mStates.get(0));

        Files.write(mSaveFile.toPath(), new byte[] {9});
        mActivity.mCloudBackupAPI.read();
        // The local file answers at once, before the service does.
        assertArrayEquals(new byte[] {9}, mActivity.mCloudBackupAPI.mContent);
        AppStartTest.idle();
        // After idling, the service's slot 0 overrides the file's single byte.
        assertArrayEquals(new byte[] {1, 2, 3}, mActivity.mCloudBackupAPI.mContent);

        // A network answer holds only part of its bytes at first: the whole of it is loaded.
        ((PlayJamBackupData) mActivity.mCloudBackupAPI).Game_LoadState_Response(new SequenceInputStream(
                new ByteArrayInputStream(new byte[] {4}), new ByteArrayInputStream(new byte[] {5, 6})));
        assertArrayEquals(new byte[] {4, 5, 6}, mActivity.mCloudBackupAPI.mContent);
    }

    @Test
    public void readWithoutFileAsksNothing()
    {
        PlayJamServices.mService.mStates.put(0, new byte[] {5});
        mActivity.mCloudBackupAPI.mContent = new byte[] {7};
        assertFalse(mSaveFile.exists());
        // With no GAME.SAV, read returns false and the service is never asked: its slot 0 holds
        // {5}, yet mContent keeps {7} after idling.
        assertFalse(mActivity.mCloudBackupAPI.read());
        AppStartTest.idle();
        assertArrayEquals(new byte[] {7}, mActivity.mCloudBackupAPI.mContent);
    }
}
