// Stand-in for the Amazon GameCircle SDK (not served by any registry).
package com.amazon.ags.api;

public enum AmazonGamesStatus
{
    SERVICE_NOT_READY
}
