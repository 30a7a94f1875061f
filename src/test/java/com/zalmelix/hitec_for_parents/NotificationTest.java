/*
 * Covers the app's push and download handling. FcmNotificationService turns incoming messages into
 * system notifications. Each notification's tap intent opens FcmNotification, and the last message
 * is kept as pending, so the next App or Home start forwards to it until it is dismissed. A
 * download-complete broadcast is acted on only for ids the app recorded under "Downloads": it
 * shows a toast and opens a viewer unless the file is a picture. The notification store must keep
 * distinct ids and only the newest entries.
 */
package com.zalmelix.hitec_for_parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class NotificationTest extends TestBase {

    /** True when the activity started FcmNotification (other starts, e.g. App's Home, are skipped). */
    static boolean opensNotification(Activity activity) {
        // Drains the queue of started activities and stops at the first FcmNotification. A later
        // start is left unread, but each call uses a fresh activity.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent().getClassName().equals(FcmNotification.class.getName())) return true;
        }
        return false;
    }

    @Test
    public void messagesPostNotificationsAndPendingOneReopens() {
        signInFather();
        // The service is created directly and its handler is called by hand, so no messaging
        // backend is involved.
        FcmNotificationService service = Robolectric.buildService(FcmNotificationService.class).create().get();
        // A data-only message that carries the app's own keys: Title, Message, Summary and
        // Website.
        service.onMessageReceived(new RemoteMessage.Builder("1@gcm.googleapis.com").addData("Title", "Sports Day")
                .addData("Message", "<b>Friday</b> at 9").addData("Summary", "Friday").addData("Website", "school").build());
        // A message built from gcm.notification keys, the notification-payload form, so both
        // message shapes are covered.
        Bundle bundle = new Bundle();
        bundle.putString("gcm.notification.e", "1");
        bundle.putString("gcm.notification.title", "Fee Notice");
        bundle.putString("gcm.notification.body", "Due on the 10th");
        service.onMessageReceived(new RemoteMessage(bundle));

        NotificationManager nm = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each of the two messages posted its own notification.
        assertEquals(2, shadowOf(nm).size());
        Set<String> titles = new TreeSet<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            assertEquals("eSchool", n.getChannelId());
            // The PendingIntent's saved intent shows what a tap opens; it carries the title as an
            // extra.
            Intent intent = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(FcmNotification.class.getName(), intent.getComponent().getClassName());
            titles.add(intent.getStringExtra("Title"));
        }
        assertEquals("[Fee Notice, Sports Day]", titles.toString());
        // Only the later message, Fee Notice, is kept as the pending one.
        assertEquals("Fee Notice", application.getSharedPreferences(App.APP_INFO, Context.MODE_PRIVATE).getString("NotificationTitle", ""));

        // With a notification pending, both entry screens forward to FcmNotification.
        assertTrue(opensNotification(Robolectric.buildActivity(App.class).setup().get()));
        assertTrue(opensNotification(Robolectric.buildActivity(Home.class).setup().get()));
        FcmNotification shown = Robolectric.buildActivity(FcmNotification.class).setup().get();
        assertEquals("Fee Notice", shown.sTitle);
        // Dismissing clears the pending entry, so neither screen forwards again.
        shown.dismiss(null);
        assertTrue(shown.isFinishing());
        assertFalse(opensNotification(Robolectric.buildActivity(Home.class).setup().get()));
        assertFalse(opensNotification(Robolectric.buildActivity(App.class).setup().get()));
    }

    /**
     * Queues a request to the shadow DownloadManager and marks it successful; the id returned is
     * what the completion broadcasts below name.
     */
    long download(String title) {
        DownloadManager dm = (DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://127.0.0.1/files/" + title))
                .setTitle(title).setDestinationUri(Uri.parse("file:///sdcard/Download/" + title));
        long id = dm.enqueue(request);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        return id;
    }

    @Test
    public void finishedDownloadAnnouncedAndOpenedUnlessPicture() {
        signInFather();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // other is queued like the rest but, unlike them, is never recorded as the app's own
        // download.
        long pdf = download("worksheet.pdf"), png = download("photo1.png"), other = download("other.pdf");
        // Only png and pdf are recorded, in the JSON array form the app reads back.
        application.getSharedPreferences("AppInfo", Context.MODE_PRIVATE).edit()
                .putString("Downloads", "[" + png + "," + pdf + "]").commit();

        // For the pdf the app shows a toast, then starts ACTION_VIEW on the saved file with its
        // MIME type.
        application.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, pdf));
        waitFor(() -> "worksheet.pdf downloaded successfully".equals(ShadowToast.getTextOfLatestToast()));
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("file:///sdcard/Download/worksheet.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());
        // As a device does: ActivityThread sets the VM policy at start, Instrumentation readies each started intent.
        StrictMode.initVmDefaults(application.getApplicationInfo());
        try {
            view.prepareToLeaveProcess(application);
        } finally {
            // A lax policy is put back so the defaults set above do not carry into later tests.
            StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        }

        application.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, png));
        waitFor(() -> "photo1.png downloaded successfully".equals(ShadowToast.getTextOfLatestToast()));
        // A picture gets the toast but no viewer activity.
        assertNull(shadowOf(home).getNextStartedActivity());

        application.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, other));
        waitFor(() -> true);
        // The unrecorded download was ignored, so only two toasts were ever shown.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void storedNotificationsKeepDistinctIdsAndTheNewest() throws Exception {
        signInFather();
        JSONArray seeded = new JSONArray();
        // Thirty stored entries with ids 1 to 30 come before the new writes.
        for (int i = 1; i <= 30; i++) seeded.put(new JSONObject().put("Id", i).put("Title", "Old " + i));
        Common.writeFile(application, "notifications.json", seeded.toString());
        // Each write reports success; five writes bring the total to 35.
        for (int i = 1; i <= 5; i++) assertTrue(Common.writeNotification(application, "New " + i, "Text", "2026-12-13 10:00:00"));

        JSONArray stored = new JSONArray(Common.readFile(application, "notifications.json"));
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < stored.length(); i++) ids.add(stored.getJSONObject(i).getInt("Id"));
        // A set the same size as the array means no id appears twice.
        assertEquals(stored.length(), ids.size());
        assertEquals(27, stored.length());
        // Of 35, only 27 remain, and the newest write, New 5 with id 35, sits last, at index 26.
        assertEquals(35, stored.getJSONObject(26).getInt("Id"));
        assertEquals("New 5", stored.getJSONObject(26).getString("Title"));
    }
}
