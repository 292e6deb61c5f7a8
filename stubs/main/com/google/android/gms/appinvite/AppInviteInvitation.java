// Stand-in for Play services app invites (see README): the invitation screen's Intent carries what
// was set, and the ids of the sent invitations come back in the result Intent's
// EXTRA_INVITATION_IDS.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class AppInviteInvitation
{
    public static final String ACTION_INVITE = "com.google.android.gms.appinvite.ACTION_APP_INVITE";
    public static final String EXTRA_INVITATION_IDS = "com.google.android.gms.appinvite.INVITATION_IDS";

    public static String[] getInvitationIds(int resultCode, Intent result)
    {
        String[] ids = resultCode == Activity.RESULT_OK && result != null
                ? result.getStringArrayExtra(EXTRA_INVITATION_IDS) : null;
        return ids == null ? new String[0] : ids;
    }

    public static final class IntentBuilder
    {
        private final Intent mIntent = new Intent(ACTION_INVITE);

        public IntentBuilder(CharSequence title)
        {
            mIntent.putExtra("title", title);
        }

        /**
         * No length checks on message or call-to-action text here, unlike Play services, which
         * rejects text past its maximum lengths.
         */
        public IntentBuilder setMessage(CharSequence message)
        {
            mIntent.putExtra("message", message);
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink)
        {
            mIntent.putExtra("deepLink", deepLink);
            return this;
        }

        public IntentBuilder setCustomImage(Uri image)
        {
            mIntent.putExtra("customImage", image);
            return this;
        }

        public IntentBuilder setCallToActionText(CharSequence text)
        {
            mIntent.putExtra("callToActionText", text);
            return this;
        }

        public IntentBuilder setOtherPlatformsTargetApplication(int platform, String clientId)
        {
            mIntent.putExtra("otherPlatform", platform);
            mIntent.putExtra("otherPlatformClientId", clientId);
            return this;
        }

        public Intent build()
        {
            return mIntent;
        }
    }
}
