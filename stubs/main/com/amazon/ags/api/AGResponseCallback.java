// Stand-in for the Amazon GameCircle SDK (not served by any registry): callback of a request.
package com.amazon.ags.api;

public interface AGResponseCallback<T>
{
    void onComplete(T result);
}
