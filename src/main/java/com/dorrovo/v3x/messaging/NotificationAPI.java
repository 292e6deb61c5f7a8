/*
 * Shows, schedules and clears the app's notifications, and keeps the push token for a native layer
 * that calls the static native* methods through the one subclass instance installed with setAPI.
 * Push data arrives through onMessageReceived and becomes a NotificationPayload. The payload is
 * posted on a background thread by fireNotificationSync, and it is also stored once in default
 * preferences so nativeGetLastNotificationPayload can hand it over and then drop it. Local
 * notifications are JSON payloads stored in the GCM preferences under their id and raised later by
 * an AlarmManager broadcast to BroadcastReceiverImpl. Posted bodies are also grouped per category
 * in a static map saved to notifications.db, which drives the group summary.
 */
package com.dorrovo.v3x.messaging;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.dorrovo.v3x.AppActivity;
import com.dorrovo.v3x.Logger;
import com.dorrovo.v3x.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class NotificationAPI {

    static final String TAG = "NotificationAPI";

    /**
     * Keys read from push data in onMessageReceived, except USERINFO_ID, which names the
     * default-preferences entry holding the last received payload.
     */
    static final String MESSAGE_ID = "message";
    static final String SUBJECT_ID = "subject";
    static final String USERINFO_ID =  "userInfo";
    static final String MESSAGE_ALT_ID = "default"; //simple push notif
    static final String ACTION_ID = "action"; // on notif clicked
    static final String BIGPICTURE_ID = "imageurl";
    static final String CATEGORY_ID = "category";

    /**
     * ID_PREFERENCES is both the name of the preferences file returned by getSettings and the
     * intent extra that carries a payload's JSON to the activity opened on tap.
     */
    static final String ID_TOKEN = "push_token_value";
    static final String ID_DATE = "push_token_date";
    static final String ID_PREFERENCES = "GCM";

    /**
     * ICON_ID is another push data key; the two RES_ names are resource names resolved at run time
     * with getIdentifier, which gives 0 when the app has no such resource.
     */
    static final String ICON_ID = "icon";
    static final String RES_ICON_NOTIF = "ic_notification";
    static final String RES_SOUND_NOTIF = "notification";

    /**
     * Cancels every notification this app has posted, group summaries included.
     */
    private void clearNotifications(Context context) {
        Logger.v(TAG, "-> clearNotifications()");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        // The groups start again empty, on disk too.
        mMapGroup = null;
        new File(context.getFilesDir(), FILE_NOTIF).delete();
    }

    /**
     * Stores the serialized payload of the latest push message in default preferences, replacing
     * any earlier one; apply writes to disk asynchronously.
     */
    private static void didReceiveRemoteNotification(Context context, String userInfo) {
        Logger.v(TAG, "-> didReceiveRemoteNotification()");
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defaultPrefs.edit();
        editor.putString(USERINFO_ID, userInfo);
        editor.apply();
    }

    /**
     * Read-once hand-over: returns the stored payload and removes it, so a second call gives an
     * empty string until another push message arrives.
     */
    private static String getPayloadUserInfo(Context context) {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String userInfo = defaultPrefs.getString(USERINFO_ID, null);
        if (userInfo != null) {
            SharedPreferences.Editor editor = defaultPrefs.edit();
            editor.remove(USERINFO_ID);
            editor.apply();
        }
        return userInfo == null ? "" : userInfo;
    }

    /**
     * Saves the payload JSON in the GCM preferences under getId, so a second payload with the same
     * time and title overwrites the first, then arms its alarm. A null JSON, which serialize
     * returns when building fails, stores and schedules nothing.
     */
    private static void scheduleNotification(Context context, NotificationPayload data) {
        String json = data.serialize();
        Logger.v(TAG, json);
        if (json != null) {
            SharedPreferences.Editor editor = getSettings(context).edit();
            editor.putString(data.getId(), json);
            editor.apply();
            setupAlarm(context, data);
        }
    }

    /**
     * Reached through nativeScheduleLocalNotification; parses with removeHTML set and schedules
     * only when the time, in epoch milliseconds, is now or later. A past time, unparsable JSON or
     * any thrown error drops the request without telling the caller.
     */
    private void scheduleLocalNotification(Context context, String json) {
        if (json == null) {
            return;
        }
        try {
            NotificationPayload data = NotificationPayload.deserialize(json, true);
            if (data != null) {
                long timeInMilliseconds = System.currentTimeMillis();
                if (data.time >= timeInMilliseconds) {
                    scheduleNotification(context, data);
                }
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Arms a one-shot wall-clock alarm at notif.time that broadcasts ALARM_ACTION to
     * BroadcastReceiverImpl; RTC alarms do not wake a sleeping device, so delivery can wait until
     * it wakes.
     */
    public static void setupAlarm(Context context, NotificationPayload notif) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, BroadcastReceiverImpl.class);

        // make an unique data url :
        Uri data = new Uri.Builder().path(notif.getId()).scheme("notif").build();
        intent.setAction(BroadcastReceiverImpl.ALARM_ACTION);
        // PendingIntent matching ignores extras but compares data, so the per-id URI keeps one
        // pending broadcast per notification, and cancelNotifications rebuilds this exact URI to
        // find it.
        intent.setData(data);
        // FLAG_CANCEL_CURRENT replaces an earlier pending broadcast for the same id, so
        // rescheduling an id moves its alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.set(AlarmManager.RTC, notif.time, pi);
    }

    /**
     * Forgets and disarms every scheduled local notification. The GCM preferences also hold the
     * push token and its date, so the clear removes them as well and their keys pass through the
     * loop like notification ids.
     */
    private static void cancelNotifications(Context context) {
        // The ids of the scheduled notifications, read before they are cleared.
        Set<String> ids = getSettings(context).getAll().keySet();
        SharedPreferences.Editor editor = getSettings(context).edit();
        editor.clear();
        editor.apply();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Each alarm is cancelled with the broadcast that setupAlarm set for its id.
        for (String id : ids) {
            Intent intent = new Intent(context, BroadcastReceiverImpl.class);
            intent.setAction(BroadcastReceiverImpl.ALARM_ACTION);
            intent.setData(new Uri.Builder().path(id).scheme("notif").build());

            // With flags 0, getBroadcast returns the matching PendingIntent or makes an equal one,
            // and cancel removes any alarm using an equal intent, so request code 0, the action
            // and the data URI must stay as in setupAlarm.
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
            try {
                alarmManager.cancel(pi);
            }
            catch (Exception e) {
                Logger.e(TAG, "AlarmManager update was not canceled. " + e.toString());
            }
        }
    }

    /**
     * fireNotification shows the notification on a background thread
     * @param context can be the context of a BroadcastReceiver
     */
    protected static void fireNotification(final Context context, final NotificationPayload payload){
            // Each call starts its own thread; fireNotificationSync may open a network stream for
            // the big picture, which Android forbids on the main thread. Errors only reach the
            // stack trace.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        fireNotificationSync(context, payload);
                    }
                    catch (Exception e) {
                            e.printStackTrace();
                    }
                }
            }).start();
    }

    /**
     * Category to the distinct bodies already shown in it, in arrival order; null until
     * addAutoGroup first loads or creates it, and again after clearNotifications. It is written
     * whole to FILE_NOTIF with Java serialization so groups survive a restart.
     */
    private static HashMap<String, ArrayList<String>> mMapGroup;

    /**
     * Summary text with the group's size; the category must already be in mMapGroup, which holds
     * in fireNotificationSync because addAutoGroup has just added it.
     */
    private static String getStringGroup(Context ctx, String category) {
        ArrayList<String> group = mMapGroup.get(category);
        String str = ctx.getString(R.string.text_notifications);
        str = str.replace("%d", ""+group.size());
        return str;
    }

    /**
     * The literal %d in text_notifications is replaced by the count, so 3 puts 3 in its place; no
     * other format specifiers are filled.
     */
    private static String getStringNotificationsCount(Context ctx, int count) {
        String str = ctx.getString(R.string.text_notifications);
        str = str.replace("%d", ""+count);
        return str;
    }

    private final static String FILE_NOTIF = "notifications.db";
    /**
     * Overwrites notifications.db with the entire current map.
     */
    private static void serialize(Context ctx) throws IOException
    {
        File myFile = new File(ctx.getFilesDir(), FILE_NOTIF);
        FileOutputStream fos = new FileOutputStream(myFile);
        ObjectOutputStream oos = new ObjectOutputStream(fos);
        oos.writeObject(mMapGroup);
        oos.close();
    }

    /**
     * Replaces mMapGroup with the saved map when the file exists and leaves it as is otherwise.
     */
    private static void deserialize(Context ctx) throws IOException, ClassNotFoundException
    {
        File myFile = new File(ctx.getFilesDir(), FILE_NOTIF);
        if(myFile.exists()) {
            FileInputStream fis = new FileInputStream(myFile);
            ObjectInputStream ois = new ObjectInputStream(fis);
            mMapGroup = (HashMap<String, ArrayList<String>>) ois.readObject();
            ois.close();
        }
    }

    /**
     * Size of the category's group, or 1 for a category not seen yet; in fireNotificationSync it
     * runs after addAutoGroup, so it equals the number of lines in the summary.
     */
    private static int getBadgeCount(String category) {
        if(mMapGroup.containsKey(category) == false) {
            return 1;
        }
        return mMapGroup.get(category).size();
    }

    /**
     * Records text under category and returns the inbox style for a group summary, or null when
     * none should be posted. Synchronized because each fireNotification runs on its own thread and
     * all share mMapGroup. For example, a first body Hi makes a one-line group and returns null; a
     * second body Hello gives two lines with summary text for 2; a later HELLO matches
     * case-insensitively and returns null without saving.
     */
    private static synchronized NotificationCompat.InboxStyle addAutoGroup(Context ctx, String category, String text) {
        ArrayList<String> group = null;
        // The map is loaded lazily on first use and starts empty, so a missing or unreadable file
        // simply yields no history.
        if(mMapGroup == null) {
            mMapGroup = new HashMap<String, ArrayList<String>>();
            try {
                deserialize(ctx);
            } catch (Throwable t) {
            }
        }
        if(mMapGroup.containsKey(category) == false) {
            group = new ArrayList<String>();
            group.add(text);
            mMapGroup.put(category, group);
        } else {
            group = mMapGroup.get(category);
            for(String line : group) {
                if(line.equalsIgnoreCase(text)) {
                    return null; // message already shown
                }
            }
            group.add(text);
        }
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        for(String line : group) {
            inboxStyle.addLine(line);
        }
        inboxStyle.setSummaryText(getStringNotificationsCount(ctx, group.size()));
        // The map is saved after every new line; a failed write only loses the history on disk.
        try {
            serialize(ctx);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // A lone notification needs no summary.
        if(group.size() > 1)
            return inboxStyle;
        return null;
    }

    /**
     * Polynomial hash with seed 7 and multiplier 31, used as the notification id for a category;
     * int overflow wraps, so long strings can give any int, even negative. For ab: 7*31+97=314,
     * then 314*31+98=9832.
     */
    private static int hashString(String text) {
        int prime = 31;
        int result = 7;
        // Loop through characters.
        for (int i = 0; i < text.length(); i++){
            result = result * prime + text.charAt(i);
        }
        return result;
    }

    /**
     * Builds and posts the notification for payload, then a group summary once its category has
     * two or more distinct bodies. Runs on the thread started by fireNotification and may block on
     * the image download.
     */
    private static void fireNotificationSync(final Context context, final NotificationPayload payload){
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String pkg = context.getPackageName();
        // getIdentifier returns 0 when a resource is missing; the sound URI below is then built
        // from 0, and the small icon falls back to the payload's own icon.
        int soundNotif = context.getResources().getIdentifier("raw/" + RES_SOUND_NOTIF, null, pkg);
        int smallIconId = context.getResources().getIdentifier(RES_ICON_NOTIF, "drawable", pkg);
        int iconId = payload.iconResName == null ? 0 : context.getResources().getIdentifier(payload.iconResName, "drawable", pkg);
        Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundNotif);
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        // Default tap action: open the app's launcher activity, with request code 0.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);

        // The category serves as channel id, group key and notification category, and its hash is
        // the notification id, so each new single notification of a category replaces the previous
        // one.
        String channelId = payload.category;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, payload.title, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(payload.title);
            notificationChannel.enableLights(true);
            notificationChannel.setShowBadge(true);
            notificationChannel.canShowBadge();
            notificationChannel.setLightColor(ContextCompat.getColor(context, R.color.ic_color));
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);
            notificationChannel.setSound(sound, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            // For an existing channel id Android updates only its user-visible name and
            // description, so the sound, lights and vibration set above take effect only when the
            // channel is first created.
            nm.createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId); // within API 26
        builder.setContentIntent(contentIntent)
                .setSmallIcon(smallIconId != 0 ? smallIconId : iconId)
                .setTicker(payload.title)
                .setWhen(payload.time)
                .setNumber(1)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(context, R.color.ic_color))
                .setGroup(payload.category)
                .setGroupSummary(false)
                .setCategory(payload.category)
                .setContentTitle(payload.title)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setContentText(payload.body);

        // from API 26 the sound is set on the channel
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setSound(sound);
        }

        // With an action, tapping opens the launcher activity's class directly with the action as
        // data URI and the whole payload JSON under the GCM extra, replacing the default content
        // intent. Request code 1 keeps it apart from the default PendingIntent; any failure here
        // leaves the default in place.
        if (payload.action != null) {
            Logger.v(TAG, "Set Action " + payload.action);
            try {
                String dstClass = launchIntent.getComponent().getClassName();
                Intent startActivityIntent = new Intent(context, Class.forName(dstClass));
                startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityIntent.setData(Uri.parse(payload.action));
                startActivityIntent.putExtra(ID_PREFERENCES, payload.serialize());
                startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent urlIntent = PendingIntent.getActivity(context, 1, startActivityIntent, 0);
                builder.setContentIntent(urlIntent);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // In this branch a download or decode failure leaves bitmap null, so no style is set, and
        // since the large icon is only set in the else branch the notification shows as plain
        // text.
        if ((payload.bigPicture != null) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//Lollipop
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            Bitmap bitmap = null;
            try {
            URL bigPictureURL = new URL(payload.bigPicture);
                InputStream picture = (InputStream) bigPictureURL.getContent();
                bitmap = BitmapFactory.decodeStream(picture);
                picture.close();
                if (bitmap != null) {
                    bitmap.setPremultiplied(true);
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            bigPictureStyle.setSummaryText(payload.body);
            bigPictureStyle.setBigContentTitle(payload.title);

            if (bitmap != null) {
                bigPictureStyle.bigPicture(bitmap);
                builder.setStyle(bigPictureStyle);
            }
        }
        else {
            // Without an image URL, a payload icon that was found (id above 0) becomes the large
            // icon.
            if ((iconId > 0) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) //Lollipop
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconId));
        }

        Notification notification;
        // build() needs API 16; older releases use getNotification instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        }
        else {
            notification = builder.getNotification();
        }
        // Posted before the group is updated, with no tag.
        nm.notify(hashString(payload.category), notification);

        // Null for a first or repeated body, in which case only the single notification above is
        // shown and any earlier summary stays as it was.
        NotificationCompat.InboxStyle style = addAutoGroup(context, payload.category, payload.body);
        if(style != null) {
            NotificationCompat.Builder groupSummary = new NotificationCompat.Builder(context, channelId);
            groupSummary.setContentTitle(payload.title)
                    .setSmallIcon(smallIconId == 0 ? iconId : smallIconId)
                    .setStyle(style)
                    .setNumber(getBadgeCount(payload.category))
                    .setGroup(payload.category)
                    .setColor(ContextCompat.getColor(context, R.color.ic_color))
                    .setContentText(getStringGroup(context, payload.category))
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setGroupSummary(true);

            // The summary's tap intent opens the same activity but without the action data or
            // payload extra.
            if (payload.action != null) {
                Logger.v(TAG, "Set Action " + payload.action);
                try {
                    String dstClass = launchIntent.getComponent().getClassName();
                    Intent startActivityIntent = new Intent(context, Class.forName(dstClass));
                    startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent urlIntent = PendingIntent.getActivity(context, 1, startActivityIntent, 0);
                    groupSummary.setContentIntent(urlIntent);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Notification groupNotification;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                groupNotification = groupSummary.build();
            else
                groupNotification = groupSummary.getNotification();
            // Tagged with the category, so the summary stands beside the single notification posted
            // above under the same id instead of replacing it.
            nm.notify(payload.category, hashString(payload.category), groupNotification);
        }
    }

    /**
     * Private GCM preferences shared by the push token, its date and every scheduled local
     * notification keyed by getId.
     */
    public static SharedPreferences getSettings(Context context) {
        return context.getSharedPreferences(ID_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * setPushToken
     * should be called when push token is updated or received
     * @param pushToken is push token format depend on the push notification system
     */
    public static void setPushToken(Context context, String pushToken) {
        // Saves the token with the current time in epoch milliseconds and raises the changed flag,
        // so nativeHasDeviceTokenForNotifications reports 1 until nativeGetAuthorizationToken
        // reads the token.
        Logger.v(TAG, "setPushToken");
        getSettings(context).edit().putString(ID_TOKEN, pushToken).apply();
        Date dateNow= new Date();
        getSettings(context).edit().putLong(ID_DATE, dateNow.getTime()).apply();
        mAuthorizationToken = pushToken;
        mAuthorizationTokenChanged = 1;
    }

    /**
     * unsetPushToken
     * should be called when the user do not want to receive push notifications
     */
    public static void unsetPushToken(Context context) {
        // Removes the stored token and date; the cached token becomes empty but not null, so
        // nativeHasDeviceTokenForNotifications then returns 0 without asking the subclass again.
        Logger.v(TAG, "unsetPushToken");
        getSettings(context).edit().remove(ID_TOKEN).apply();
        getSettings(context).edit().remove(ID_DATE).apply();
        mAuthorizationTokenChanged = 0;
        mAuthorizationToken = "";
    }

    /**
     * onMessageReceived
     * should be called when a push message is received
     */
    public static void onMessageReceived(Context context, String from, Bundle data){
        // The body comes from message or else default, the title falls back to the app name and
        // the category to event; data without any body is ignored. Time 0 becomes the
        // notification's when value.
        Logger.v(TAG, "onMessageReceived");
        try {
            String body = data.getString(MESSAGE_ID);
            if (body == null) { //Simple notification
                body = data.getString(MESSAGE_ALT_ID);
            }
            String iconResName = data.getString(ICON_ID);
            String title = data.getString(SUBJECT_ID);
            if (title == null) {
                title = context.getString(R.string.app_name);
            }
            String action = data.getString(ACTION_ID);
            String category = data.getString(CATEGORY_ID);
            if(category == null) {
                category = "event";
            }
            String srcImageUrl = data.getString(BIGPICTURE_ID);

            if(body != null) {
                NotificationPayload payload = new NotificationPayload();
                payload.time = 0;
                payload.title = title;
                payload.body = body;
                payload.bigPicture = srcImageUrl;
                payload.action = action;
                payload.iconResName = iconResName;
                payload.category = category;

                fireNotification(context, payload);
                // Stored on this thread, possibly before the background thread has shown the
                // notification, for nativeGetLastNotificationPayload.
                didReceiveRemoteNotification(context, payload.serialize());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the Bundle version for a plain map; a non-String value under any read key throws
     * ClassCastException, which is caught, so that message is dropped.
     */
    public static void onMessageReceived(Context context, String from, Map data){
        Logger.v(TAG, "onMessageReceived");
        try {
            String body = (String) data.get(MESSAGE_ID);
            if (body == null) { //Simple notification
                body = (String) data.get(MESSAGE_ALT_ID);
            }
            String iconResName = (String) data.get(ICON_ID);
            String title = (String) data.get(SUBJECT_ID);
            if (title == null) {
                title = context.getString(R.string.app_name);
            }
            String action = (String) data.get(ACTION_ID);
            String category = (String) data.get(CATEGORY_ID);
            if(category == null) {
                category = "event";
            }
            String srcImageUrl = (String) data.get(BIGPICTURE_ID);

            if(body != null) {
                NotificationPayload payload = new NotificationPayload();
                payload.time = 0;
                payload.title = title;
                payload.body = body;
                payload.bigPicture = srcImageUrl;
                payload.action = action;
                payload.iconResName = iconResName;
                payload.category = category;

                fireNotification(context, payload);
                didReceiveRemoteNotification(context, payload.serialize());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

// C Like API :

    private static String mAuthorizationToken;
    /**
     * mAuthorizationToken caches the last known token; mAuthorizationTokenChanged is 1 while a new
     * token has not yet been fetched by nativeGetAuthorizationToken, and 0 otherwise.
     */
    private static int mAuthorizationTokenChanged;
    /**
     * askForPushAuthorization
     * should call system function to ask for push authorization
     */
    public abstract void askForPushAuthorization(Context context);

    /**
     * getPushAuthorizationToken
     * should call system function to get the push authorization token
     */
    public abstract String getPushAuthorizationToken(Context context);

    /**
     * Returns 1 when a token the native side has not read yet is available, else 0. Once a token
     * is cached, including the empty one set by unsetPushToken, it only reports the flag;
     * otherwise it asks the installed subclass.
     */
    public static int nativeHasDeviceTokenForNotifications(){
        if(AppActivity.mSingleton.mNotificationsAPI == null) {
            return 0;
        }
        if(mAuthorizationToken != null) {
            return mAuthorizationTokenChanged;
        }
        String token = AppActivity.mSingleton.mNotificationsAPI.getPushAuthorizationToken(AppActivity.mSingleton);
        if(token != null) {
            // mAuthorizationToken is null here, so any non-null token from the subclass is cached
            // and flagged.
            if((mAuthorizationToken == null) || (token.equals(mAuthorizationToken) == false)) {
                mAuthorizationToken = token;
                Logger.v(TAG, "Token changed!");
                mAuthorizationTokenChanged = 1;
            }
        }
        return mAuthorizationTokenChanged;
    }

    /**
     * Clears the changed flag and returns the cached token, which is null if none was ever set or
     * fetched.
     */
    public static String nativeGetAuthorizationToken() {
        if(AppActivity.mSingleton.mNotificationsAPI == null) {
            return "";
        }
        mAuthorizationTokenChanged = 0;
        return mAuthorizationToken;
    }

    /**
     * Like the other native methods, a no-op until setAPI has installed an implementation.
     */
    public static void nativeScheduleLocalNotification(String json) {
        if(AppActivity.mSingleton.mNotificationsAPI == null) {
            return;
        }
        AppActivity.mSingleton.mNotificationsAPI.scheduleLocalNotification(AppActivity.mSingleton, json);
    }

    public static String nativeGetLastNotificationPayload() {
        if(AppActivity.mSingleton.mNotificationsAPI == null) {
            return "";
        }
        return getPayloadUserInfo(AppActivity.mSingleton);
    }

    /**
     * Cancels shown notifications and group history first, then every pending alarm and stored
     * local notification.
     */
    public static void nativeClearNotifications() {
        if(AppActivity.mSingleton.mNotificationsAPI == null) {
            return;
        }
        AppActivity.mSingleton.mNotificationsAPI.clearNotifications(AppActivity.mSingleton);
        cancelNotifications(AppActivity.mSingleton);
    }

    /**
     * Installs the implementation used by every native method; AppActivity.mSingleton must already
     * exist.
     */
    public static void setAPI(NotificationAPI api) {
        AppActivity.mSingleton.mNotificationsAPI = api;
    }
}
