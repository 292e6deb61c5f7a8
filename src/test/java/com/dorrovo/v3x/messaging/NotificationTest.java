/*
 * Tests local and push notifications on the Google Play build. Local notifications are scheduled
 * from JSON into settings storage and the AlarmManager, then shown when their alarm fires. A boot
 * broadcast sets them again, and they are grouped by category with a summary once a group holds
 * two. Push messages and tokens go through the messaging service. Posting happens on another
 * thread, so the checks poll for a notification instead of reading it at once.
 */
package com.dorrovo.v3x.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dorrovo.v3x.AppStartTest;
import com.dorrovo.v3x.google.AppActivityGooglePlay;
import com.dorrovo.v3x.messaging.GCM.MessagingServiceImpl;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest
{
    AppActivityGooglePlay mActivity;
    ShadowAlarmManager mAlarms;
    ShadowNotificationManager mNotifications;

    @Before
    public void open()
    {
        mActivity = AppStartTest.open().get();
        mAlarms = shadowOf((AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE));
        mNotifications = shadowOf((NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The notification whose extra is so, once the thread that posts it has. */
    Notification waitForNotification(String extra, String value) throws InterruptedException
    {
        // 500 tries, 10 ms apart, wait about five seconds before failing.
        for (int i = 0; i < 500; i++)
        {
            for (Notification n : mNotifications.getAllNotifications())
            {
                // String.valueOf turns a missing extra into "null", so absent extras never match a
                // real value.
                if (value.equals(String.valueOf(n.extras.getCharSequence(extra))))
                    return n;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no notification " + value);
    }

    static String local(long time, String title, String body)
    {
        // Every entry shares category "daily" and id 1, so scheduled notifications differ only in
        // time, title and body.
        return "{\"time\":" + time + ",\"title\":\"" + title + "\",\"body\":\"" + body
                + "\",\"category\":\"daily\",\"icon\":\"ic_notification\",\"id\":1}";
    }

    static void push(String category, String message)
    {
        Map<String, String> data = new HashMap<String, String>();
        data.put("message", message);
        data.put("subject", "Event");
        data.put("category", category);
        // Calls the service's message handler directly, as a received push would.
        Robolectric.setupService(MessagingServiceImpl.class).onMessageReceived(new RemoteMessage("sender", data));
    }

    @Test
    public void localNotifications() throws Exception
    {
        long now = System.currentTimeMillis();
        NotificationAPI.nativeScheduleLocalNotification(local(now + 60000, "Come back\\\\n\\\\u00e0 bient\\\\364t", "Your crops"));
        NotificationAPI.nativeScheduleLocalNotification(local(now + 120000, "Again", "Ready"));
        NotificationAPI.nativeScheduleLocalNotification(local(now - 60000, "Late", "Gone"));
        // The entry already in the past is dropped, so two entries are stored and two alarms are
        // set.
        assertEquals(2, NotificationAPI.getSettings(mActivity).getAll().size());
        assertEquals(2, mAlarms.getScheduledAlarms().size());

        mAlarms.fireAlarm(mAlarms.peekNextScheduledAlarm());
        AppStartTest.idle();
        Notification shown = waitForNotification(Notification.EXTRA_TITLE, "Come back\nà bientôt");
        assertEquals("Your crops", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Showing a notification removes its stored entry.
        assertEquals(1, NotificationAPI.getSettings(mActivity).getAll().size());

        // A reboot forgets the alarms: every kept notification is set again, beside a push token.
        // These two keys (time and title) share the token date's hash bucket, so the boot loop
        // meets them after the date.
        Robolectric.setupService(MessagingServiceImpl.class).onNewToken(FirebaseInstanceId.getInstance().getToken());
        NotificationAPI.nativeScheduleLocalNotification(local(4102444800179L, "More", "Later"));
        NotificationAPI.nativeScheduleLocalNotification(local(4102444800458L, "Last", "Latest"));
        for (ShadowAlarmManager.ScheduledAlarm alarm : mAlarms.getScheduledAlarms())
            mActivity.getSystemService(AlarmManager.class).cancel(alarm.operation);
        mActivity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppStartTest.idle();
        // The boot broadcast sets one alarm per stored notification, three here, while the push
        // token stored beside them gets none.
        assertEquals(3, mAlarms.getScheduledAlarms().size());

        mAlarms.fireAlarm(mAlarms.peekNextScheduledAlarm());
        AppStartTest.idle();
        Notification summary = waitForNotification(Notification.EXTRA_TEXT, "2 notifications");
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        // "Again" is the earliest remaining alarm. Being the second "daily" line after "Your
        // crops", it is shown as a group summary titled with that newest line.
        assertEquals("Again", summary.extras.getString(Notification.EXTRA_TITLE));

        NotificationAPI.nativeScheduleLocalNotification(local(now + 60000, "Later", "Soon"));
        NotificationAPI.nativeClearNotifications();
        assertEquals(0, mNotifications.getAllNotifications().size());
        assertEquals(0, NotificationAPI.getSettings(mActivity).getAll().size());
        // Clearing removes shown notifications, every stored entry and every alarm, including the
        // one just scheduled.
        assertEquals(0, mAlarms.getScheduledAlarms().size());

        // The groups start again: lines shown before the clear count again.
        push("daily", "Your crops");
        waitForNotification(Notification.EXTRA_TEXT, "Your crops");
        push("daily", "Ready");
        waitForNotification(Notification.EXTRA_TEXT, "2 notifications");
    }

    @Test
    public void pushMessage() throws Exception
    {
        push("events", "Double XP tonight");
        waitForNotification(Notification.EXTRA_TEXT, "Double XP tonight");
        String payload = NotificationAPI.nativeGetLastNotificationPayload();
        assertTrue(payload, payload.contains("\"body\":\"Double XP tonight\""));
        // The payload is handed out once; the next call returns an empty string.
        assertEquals("", NotificationAPI.nativeGetLastNotificationPayload());
    }

    @Test
    public void pushToken()
    {
        String token = FirebaseInstanceId.getInstance().getToken();
        Robolectric.setupService(MessagingServiceImpl.class).onNewToken(token);
        assertEquals(1, NotificationAPI.nativeHasDeviceTokenForNotifications());
        assertEquals(token, NotificationAPI.nativeGetAuthorizationToken());
        // After the token has been read, the has-token flag reads 0.
        assertEquals(0, NotificationAPI.nativeHasDeviceTokenForNotifications());
        NotificationAPI.unsetPushToken(mActivity);
        // Unsetting leaves an empty token.
        assertEquals("", NotificationAPI.nativeGetAuthorizationToken());
    }
}
