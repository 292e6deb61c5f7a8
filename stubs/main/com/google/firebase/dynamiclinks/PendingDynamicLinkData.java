// Stand-in for Firebase Dynamic Links (see README): the link an activity was opened with.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

public class PendingDynamicLinkData
{
    private final Intent mIntent;

    PendingDynamicLinkData(Intent intent)
    {
        mIntent = intent;
    }

    public Uri getLink()
    {
        return mIntent.getData();
    }

    /** The Intent that opened the activity, which FirebaseAppInvite reads. */
    public Intent getIntent()
    {
        return mIntent;
    }
}
