/*
 * Keeps the invitation data the engine polls in static fields shared by every backend. It holds
 * the latest received deep link and id, which each onReceivedInvitation overwrites, and the ids of
 * completed invitations.
 */
package com.dorrovo.v3x;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Invitations: what is received or sent is kept in the static fields the engine reads.
 */
public abstract class InviteAPI
{
    public static String mReceivedDeepLink;
    public static String mReceivedInvitationId;
    /**
     * Grows by one per call, duplicates included, and nothing here removes ids.
     */
    public static final List<String> mCompletedInvitations = new ArrayList<String>();

    public abstract void onInviteClicked(Activity activity, String title, String message,
                                         String deepLink, String customImage, String callToAction);

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public static void onReceivedInvitation(String deepLink, String invitationId)
    {
        mReceivedDeepLink = deepLink;
        mReceivedInvitationId = invitationId;
    }

    public static void onCompletedInvitation(String id)
    {
        mCompletedInvitations.add(id);
    }
}
