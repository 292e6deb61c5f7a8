// Stand-in for the Google Play licensing library, whose licence server always refuses (see README).
package com.google.android.vending.licensing;

public class AESObfuscator
{
    public AESObfuscator(byte[] salt, String applicationId, String deviceId)
    {
    }
}
