// Stand-in for the Amazon GameCircle SDK (not served by any registry): the answer of a request,
// handed to its callback later on the main looper.
package com.amazon.ags.api;

import android.os.Handler;
import android.os.Looper;

public class AGResponseHandle<T>
{
    private final T mResult;

    public AGResponseHandle(T result)
    {
        mResult = result;
    }

    public void setCallback(final AGResponseCallback<T> callback)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onComplete(mResult);
            }
        });
    }
}
