/*
 * Restores scheduled notifications after a reboot and fires them when their alarms go off, using
 * NotificationAPI's preferences. Those preferences map a notification id to its serialized
 * payload. An alarm intent carries that id as the first path segment of its data URI.
 */
package com.dorrovo.v3x.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.dorrovo.v3x.Logger;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class BroadcastReceiverImpl
		extends BroadcastReceiver {
	static final String TAG = "NotificationAPI";
	static final String ALARM_ACTION = "com.dorrovo.v3x.messaging.ALARM";

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.v(TAG, "onReceive");

		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			// reschedule pending notifications after reboot
			try {
				SharedPreferences settings = NotificationAPI.getSettings(context);
				Map<String, ?> notifications = settings.getAll();
				Collection<?> values = notifications.values();
				Iterator<?> it = values.iterator();
				// Values that are not strings, such as the push token's date, are passed over.
				while(it.hasNext()) {
					Object notifJson = it.next();
					if(notifJson instanceof String) {
						// Every string entry is taken as a payload; entries that fail to
						// deserialize come back null and get no alarm.
						NotificationPayload payload = NotificationPayload.deserialize((String) notifJson, false);
						if(payload != null) {
							NotificationAPI.setupAlarm(context, payload);
						}
					}
				}
			} catch (Exception ex) {
				// One exception ends the whole loop, so the entries after it are not rescheduled.
				ex.printStackTrace();
			}
		} else if(intent.getAction().equals(ALARM_ACTION)) {
			try {
				Uri uri = intent.getData();
				// For a data URI whose path is "/42", the id is "42".
				String notifId = uri.getPathSegments().get(0);

				SharedPreferences settings = NotificationAPI.getSettings(context);

				// notification sent
				String notifJson = settings.getString(notifId, null);
				// The entry is removed before it fires, even if it later fails to deserialize, so
				// a fired notification is not re-armed on the next boot.
				settings.edit().remove(notifId).apply();

				Logger.v(TAG, "notifId : "+notifId);
				Logger.v(TAG, "notifJson : " + notifJson);

				if(notifJson != null) {
					NotificationPayload payload = NotificationPayload.deserialize(notifJson, false);
					NotificationAPI.fireNotification(context, payload);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
