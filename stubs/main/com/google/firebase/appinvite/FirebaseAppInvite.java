// Stand-in for Firebase App Invites (see README): a link is an invitation when the Intent that
// opened the activity carries an invitation id in EXTRA_INVITATION_ID.
package com.google.firebase.appinvite;

import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

public class FirebaseAppInvite
{
    public static final String EXTRA_INVITATION_ID = "com.google.firebase.appinvite.INVITATION_ID";

    private final String mInvitationId;

    private FirebaseAppInvite(String invitationId)
    {
        mInvitationId = invitationId;
    }

    public static FirebaseAppInvite getInvitation(PendingDynamicLinkData data)
    {
        String id = data.getIntent().getStringExtra(EXTRA_INVITATION_ID);
        return id == null ? null : new FirebaseAppInvite(id);
    }

    public String getInvitationId()
    {
        return mInvitationId;
    }
}
