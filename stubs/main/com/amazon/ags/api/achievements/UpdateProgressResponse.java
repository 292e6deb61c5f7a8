// Stand-in for the Amazon GameCircle SDK (not served by any registry).
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.RequestResponse;

public class UpdateProgressResponse extends RequestResponse
{
    UpdateProgressResponse(String error)
    {
        super(error);
    }
}
