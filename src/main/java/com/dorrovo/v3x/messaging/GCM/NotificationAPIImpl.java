/*
 * Fetches the device's Firebase Instance ID token and either returns it as is, possibly null, or
 * passes a non-null one to the inherited setPushToken. Log lines record only whether a token is
 * present, never its value.
 */
package com.dorrovo.v3x.messaging.GCM;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.dorrovo.v3x.Logger;
import com.dorrovo.v3x.messaging.NotificationAPI;

public class NotificationAPIImpl extends NotificationAPI {
    static final String TAG = "NotificationAPI";

    @Override
    public String getPushAuthorizationToken(Context context) {
        String token = FirebaseInstanceId.getInstance().getToken();
        Logger.v(TAG, "getPushAuthorizationToken: " + (token != null ? "<present>" : "null"));
        return token;
    }

    @Override
    public void askForPushAuthorization(Context context) {
        String token = FirebaseInstanceId.getInstance().getToken();
        // With a null token, nothing is stored and no log line is written.
        if (token != null) {
            Logger.v(TAG, "askForPushAuthorization: <present>");
            setPushToken(context, token);
        }
    }
}
