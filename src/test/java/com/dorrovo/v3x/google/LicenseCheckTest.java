/*
 * Checks the Google Play licence flow. Opening the app shows a non-cancelable licence-failure
 * dialog. The checker answers a callback once while the activity lives and stays silent after it
 * is destroyed. RETRY answers show the dialog only on the sixth one.
 */
package com.dorrovo.v3x.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.dorrovo.googleplay.R;
import com.dorrovo.v3x.AppStartTest;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckTest
{
    @Test
    public void openingTheAppShowsTheLicenceDialog()
    {
        ActivityController<AppActivityGooglePlay> controller = AppStartTest.open();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(controller.get().getString(R.string.text_license_check_failed), shadowOf(dialog).getMessage());
        assertFalse(shadowOf(dialog).isCancelable());

        // The callback logs every answer of any kind, so the count shows whether the checker
        // replied at all.
        final List<Integer> answers = new ArrayList<Integer>();
        LicenseCheckerCallback callback = new LicenseCheckerCallback()
        {
            public void allow(int reason) { answers.add(reason); }
            public void dontAllow(int reason) { answers.add(reason); }
            public void applicationError(int errorCode) { answers.add(errorCode); }
        };
        controller.get().mLicenseCheck.mChecker.checkAccess(callback);
        AppStartTest.idle();
        assertEquals(1, answers.size());
        // After destroy, the same checker gets a request again; the count staying at 1 shows that
        // no answer arrives.
        controller.pause().stop().destroy();
        controller.get().mLicenseCheck.mChecker.checkAccess(callback);
        AppStartTest.idle();
        assertEquals(1, answers.size());
    }

    @Test
    public void sixthRetryShowsTheDialog()
    {
        AppActivityGooglePlay activity = AppStartTest.open().get();
        // Counting starts from the dialogs already shown, since opening the app shows one.
        int shown = ShadowDialog.getShownDialogs().size();
        for (int i = 0; i < 5; i++)
            activity.mLicenseCheck.mLicenseCheckerCallback.dontAllow(Policy.RETRY);
        // Five RETRY answers in a row show nothing new; the sixth adds exactly one dialog.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        activity.mLicenseCheck.mLicenseCheckerCallback.dontAllow(Policy.RETRY);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }
}
