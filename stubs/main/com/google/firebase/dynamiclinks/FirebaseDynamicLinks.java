// Stand-in for Firebase Dynamic Links (see README): the link is the data of the Intent that opened
// the activity.
package com.google.firebase.dynamiclinks;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class FirebaseDynamicLinks
{
    private static final FirebaseDynamicLinks sInstance = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance()
    {
        return sInstance;
    }

    /** A task whose result is null when the Intent carries no link. */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent)
    {
        return new Task<PendingDynamicLinkData>(
                intent == null || intent.getData() == null ? null : new PendingDynamicLinkData(intent));
    }
}
