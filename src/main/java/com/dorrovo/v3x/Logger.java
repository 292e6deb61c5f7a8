/*
 * Static pass-throughs to android.util.Log, one per level, with the caller's tag and message.
 */
package com.dorrovo.v3x;

import android.util.Log;

/**
 * The engine's log, over android.util.Log.
 */
public class Logger
{
    public static void v(String tag, String message) { Log.v(tag, message); }

    public static void d(String tag, String message) { Log.d(tag, message); }

    public static void i(String tag, String message) { Log.i(tag, message); }

    public static void w(String tag, String message) { Log.w(tag, message); }

    public static void e(String tag, String message) { Log.e(tag, message); }

    public static void logException(Throwable t)
    {
        // Writes the whole stack trace, causes included, at error level under the fixed tag "V3X".
        Log.e("V3X", Log.getStackTraceString(t));
    }
}
