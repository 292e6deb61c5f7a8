/*
 * Relays Firebase push events to NotificationAPI, passing this service as the context: each
 * message's sender and data map, and each newly issued registration token.
 */
package com.dorrovo.v3x.messaging.GCM;

import com.dorrovo.v3x.messaging.NotificationAPI;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * The push messaging service: messages and new tokens go to NotificationAPI.
 */
public class MessagingServiceImpl extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        NotificationAPI.onMessageReceived(this, message.getFrom(), message.getData());
    }

    @Override
    public void onNewToken(String token)
    {
        NotificationAPI.setPushToken(this, token);
    }
}
