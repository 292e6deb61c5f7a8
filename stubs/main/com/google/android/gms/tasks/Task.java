// Stand-in for Play services tasks (see README): a finished task that hands its result to each
// success listener on the main looper.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<T>
{
    private final T mResult;

    public Task(T result)
    {
        mResult = result;
    }

    public Task<T> addOnSuccessListener(Activity activity, final OnSuccessListener<T> listener)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onSuccess(mResult);
            }
        });
        return this;
    }
}
