// Stand-in for the Google Play licensing library, whose licence server always refuses (see README).
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy
{
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator)
    {
    }
}
