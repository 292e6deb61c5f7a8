// Stand-in for the Amazon GameCircle SDK (not served by any registry): what every answer tells.
package com.amazon.ags.api;

public class RequestResponse
{
    private final String mError;

    public RequestResponse(String error)
    {
        mError = error;
    }

    public boolean isError()
    {
        return mError != null;
    }

    public String getError()
    {
        return mError;
    }
}
