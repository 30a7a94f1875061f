/*
 * Receives Firebase Cloud Messaging pushes and turns each one into a high-priority system
 * notification on the "eSchool" channel. Tapping the notification opens FcmNotification with the
 * title and message as extras. A data payload supplies the keys Title, Summary, Message and
 * Website; without data, the notification payload's title and body are used. When App.sAccountId
 * is non-empty, the title and message are also saved to the "AppInfo" preferences as
 * FcmNotification's fallback. Each post takes a fresh id from App.aiNotification and wakes the
 * screen for up to 15 seconds.
 */
package com.zalmelix.hitec_for_parents;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.text.Html;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FcmNotificationService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        SharedPreferences sharedPref = getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // This runs on every message. Creating a channel whose id already exists does not reset
        // settings the user has changed on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence sChannel = "eSchool";
            String sChannelDesc = "eSchool Notifications";

            @SuppressLint("WrongConstant") NotificationChannel channel = new NotificationChannel(sChannel.toString(), "eSchoolChannel", NotificationManager.IMPORTANCE_HIGH);

            channel.setDescription(sChannelDesc);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            channel.setShowBadge(true);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.createNotificationChannel(channel);
        }

        // The data branch is taken whenever any data key is present, even if a notification
        // payload came too. Keys that are absent yield null values.
        if (message.getData().size() > 0) {
            // With an empty account id nothing is saved, so FcmNotification can show this message
            // only through the tap's extras.
            if (!App.sAccountId.equalsIgnoreCase("")) {
                editor.putString("NotificationTitle", message.getData().get("Title"));
                editor.putString("NotificationMessage", message.getData().get("Message"));
                editor.commit();
            }

            @SuppressLint("WrongConstant") NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setChannelId("eSchool")
                    .setAutoCancel(true)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(message.getData().get("Title"))
                    .setTicker(message.getData().get("Title"))
                    .setContentText(Html.fromHtml(message.getData().get("Summary")))
                    .setSubText(message.getData().get("Website"))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(message.getData().get("Message"))));
            Intent intent = new Intent(getBaseContext(), FcmNotification.class);

            intent.putExtra("Title", message.getData().get("Title"));
            intent.putExtra("Message", message.getData().get("Message"));

            // The same fresh id serves as the notification id and the PendingIntent request code.
            // Extras are not part of PendingIntent matching, so with FLAG_UPDATE_CURRENT a shared
            // code would overwrite the extras of earlier notifications that are still showing.
            int iNotifiyId = App.aiNotification.incrementAndGet();

            builder.setContentIntent(PendingIntent.getActivity(this, iNotifiyId, intent, PendingIntent.FLAG_UPDATE_CURRENT));

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "com.zalmelix.hitec_for_parents:eSchool");

            // The timed acquire releases itself after 15000 ms, so no explicit release is needed.
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken.
            wakeLock.acquire(15000);

            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            nm.notify(iNotifiyId, builder.build());
        } else if (message.getNotification() != null) {
            if (!App.sAccountId.equalsIgnoreCase("")) {
                editor.putString("NotificationTitle", message.getNotification().getTitle());
                editor.putString("NotificationMessage", message.getNotification().getBody());
                editor.commit();
            }

            // Posted on the "eSchool" channel created above, as in the data branch.
            @SuppressLint("WrongConstant") NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setChannelId("eSchool")
                    .setAutoCancel(true)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(message.getNotification().getTitle())
                    .setTicker(message.getNotification().getTitle())
                    .setContentText(Html.fromHtml(message.getNotification().getBody()))
                    .setSubText("")
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(message.getNotification().getBody())));
            // The explicit component makes the choice of context irrelevant to which activity
            // opens.
            Intent intent = new Intent(getApplicationContext(), FcmNotification.class);

            intent.putExtra("Title", message.getNotification().getTitle());
            intent.putExtra("Message", message.getNotification().getBody());

            // A separate id per notification, for the same reason as in the data branch.
            int iNotifiyId = App.aiNotification.incrementAndGet();

            builder.setContentIntent(PendingIntent.getActivity(this, iNotifiyId, intent, PendingIntent.FLAG_UPDATE_CURRENT));

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "com.zalmelix.hitec_for_parents:eSchool");

            wakeLock.acquire(15000);

            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // The same id from App.aiNotification is used again here, so this notification never
            // replaces one that is still shown.
            nm.notify(iNotifiyId, builder.build());
        }
    }
}
