// Stand-in for the Google Play licensing library, whose licence server always refuses (see README).
// checkAccess answers dontAllow(Policy.NOT_LICENSED) later on the main looper; once onDestroy has
// ended the checker, it answers nothing more.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker
{
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDestroyed;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey)
    {
    }

    public void checkAccess(final LicenseCheckerCallback callback)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!mDestroyed)
                    callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }

    public void onDestroy()
    {
        mDestroyed = true;
    }
}
