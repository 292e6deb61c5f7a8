/*
 * Tests sending and receiving app invites through InviteAPI. Its received link, invitation id and
 * completed-invitation list are static, so they are reset before each test. Sending starts the
 * invite activity for a result and keeps the ids of a successful result; receiving reads them from
 * the intent that launches the activity.
 */
package com.dorrovo.v3x.invites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dorrovo.v3x.AppStartTest;
import com.dorrovo.v3x.InviteAPI;
import com.dorrovo.v3x.google.AppActivityGooglePlay;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.firebase.appinvite.FirebaseAppInvite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class InvitesTest
{
    @Before
    public void nothingReceived()
    {
        InviteAPI.mReceivedDeepLink = null;
        InviteAPI.mReceivedInvitationId = null;
        InviteAPI.mCompletedInvitations.clear();
    }

    @Test
    public void send()
    {
        AppActivityGooglePlay activity = AppStartTest.open().get();
        activity.mInviteAPI.onInviteClicked(activity, "Join me", "Race me", "https://game.example/race",
                "https://game.example/race.png", "Race");
        // The second text argument, "Race me", goes into the intent's message extra.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AppInviteInvitation.ACTION_INVITE, started.intent.getAction());
        assertEquals("Race me", started.intent.getCharSequenceExtra("message").toString());

        Intent sent = new Intent().putExtra(AppInviteInvitation.EXTRA_INVITATION_IDS, new String[] {"inv-1", "inv-2"});
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, sent);
        // A cancelled result with the same ids adds nothing, so only the two ids of the OK result
        // remain.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, sent);
        assertEquals("[inv-1, inv-2]", InviteAPI.mCompletedInvitations.toString());
    }

    @Test
    public void receive()
    {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.example/race?from=ann"));
        Robolectric.buildActivity(AppActivityGooglePlay.class, link).setup();
        AppStartTest.idle();
        // A link without an invitation id is not taken as an invite.
        assertNull(InviteAPI.mReceivedDeepLink);

        link.putExtra(FirebaseAppInvite.EXTRA_INVITATION_ID, "inv-9");
        // The same Intent object is launched again, now with an id.
        Robolectric.buildActivity(AppActivityGooglePlay.class, link).setup();
        AppStartTest.idle();
        assertEquals("https://game.example/race?from=ann", InviteAPI.mReceivedDeepLink);
        assertEquals("inv-9", InviteAPI.mReceivedInvitationId);

        nothingReceived();
        // A plain launch after the reset leaves the id unset.
        AppStartTest.open();
        AppStartTest.idle();
        assertNull(InviteAPI.mReceivedInvitationId);
    }
}
