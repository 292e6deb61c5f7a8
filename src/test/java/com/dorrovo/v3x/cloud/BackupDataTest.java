/*
 * Checks the app's local save round trip: before any write, read reports nothing; writing mContent
 * stores exactly its bytes in APP.SAV under the app's files directory, a null mContent leaves that
 * file untouched, and read then loads the bytes back into mContent.
 */
package com.dorrovo.v3x.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrovo.v3x.AppActivity;
import com.dorrovo.v3x.AppStartTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BackupDataTest
{
    @Test
    public void writeThenReadBack() throws Exception
    {
        AppActivity activity = AppStartTest.open().get();
        assertFalse(activity.mCloudBackupAPI.read());

        activity.mCloudBackupAPI.mContent = new byte[] {4, 5, 6};
        activity.mCloudBackupAPI.write();
        File saved = new File(activity.getFilesDir(), "APP.SAV");
        assertArrayEquals(new byte[] {4, 5, 6}, Files.readAllBytes(saved.toPath()));

        // Nulling mContent and writing again must neither empty nor delete the earlier save.
        activity.mCloudBackupAPI.mContent = null;
        activity.mCloudBackupAPI.write();
        assertArrayEquals(new byte[] {4, 5, 6}, Files.readAllBytes(saved.toPath()));

        assertTrue(activity.mCloudBackupAPI.read());
        assertArrayEquals(new byte[] {4, 5, 6}, activity.mCloudBackupAPI.mContent);
    }
}
