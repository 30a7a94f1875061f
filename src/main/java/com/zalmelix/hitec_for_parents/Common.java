/*
 * Static helpers used across the app: a storage permission check that also asks for the
 * permission, date reformatting, MIME lookup by file extension, connectivity checks, MD5 hex
 * hashing and opening a URL in another app. The file helpers keep data in app-private files whose
 * names are prefixed with App.sAccountId and App.sUsername, so the same filename stays separate
 * per account and user. writeFile also records the write time under that same prefixed key in a
 * JSON object stored as "Files" in the "AppInfo" preferences, which getModifiedTime reads back.
 * writeNotification uses readFile and writeFile to keep a capped JSON list of notifications.
 */
package com.zalmelix.hitec_for_parents;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Common {
    /**
     * Below API 23 there are no runtime grants, so it returns true without checking. On newer
     * systems, when the permission is missing it starts an asynchronous request with code
     * App.STORAGE_PERMISSIONS and returns false, so the user's answer arrives later in the
     * activity's permission callback, not here.
     */
    public static boolean checkWritePermission(Context c, Activity a) {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(c, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
                ActivityCompat.requestPermissions(a, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, App.STORAGE_PERMISSIONS);
            }
        }

        return hasPermission;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" text and re-renders it as "dd-MMM-yyyy h:mm a" in the device
     * locale. Any failure, including unparseable or null input, yields an empty string instead of
     * an exception.
     */
    public static String formatDate(String date) {
        SimpleDateFormat simpledateformatInput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat simpledateformatOurput = new SimpleDateFormat("dd-MMM-yyyy h:mm a", Locale.getDefault());

        try {
            Date d = simpledateformatInput.parse(date);

            date = simpledateformatOurput.format(d);
        } catch (Exception e) {
            date = "";
        }

        return date;
    }

    /**
     * Matching is by suffix only and case-sensitive, so "FILE.PDF" or a URL with a query string
     * after the extension yields "", which openApp treats as unknown. A null url throws.
     */
    public static String getMimeType(String url) {
        String type = "";

        if (url.endsWith(".doc") || url.endsWith(".docx"))
            type = "application/msword";
        else if (url.endsWith(".pdf"))
            type = "application/pdf";
        else if (url.endsWith(".ppt") || url.endsWith(".pptx"))
            type = "application/vnd.ms-powerpoint";
        else if (url.endsWith(".xls") || url.endsWith(".xlsx"))
            type = "application/vnd.ms-excel";
        else if (url.endsWith(".zip") || url.endsWith(".rar"))
            type = "application/zip";
        else if (url.endsWith(".rtf"))
            type = "application/rtf";
        else if (url.endsWith(".wav") || url.endsWith(".mp3"))
            type = "audio/x-wav";
        else if (url.endsWith(".gif"))
            type = "image/gif";
        else if (url.endsWith(".jpg") || url.endsWith(".jpeg"))
            type = "image/jpeg";
        else if (url.endsWith(".png"))
            type = "image/png";
        else if (url.endsWith(".txt"))
            type = "text/plain";
        else if (url.endsWith(".3gp") || url.endsWith(".mpg") || url.endsWith(".mpeg") ||
                url.endsWith(".mpe") || url.endsWith(".mp4") || url.endsWith(".avi")) {
            type = "video/*";
        }

        return type;
    }

    public static boolean isOnline(Context c) {
        ConnectivityManager connMgr = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online only when an active network exists and reports both available and connected. The
        // active network is fetched up to three times rather than once.
        return !(connMgr.getActiveNetworkInfo() == null || !connMgr.getActiveNetworkInfo().isAvailable() || !connMgr.getActiveNetworkInfo().isConnected());
    }

    public static boolean isOffline(Context c) {
        return !isOnline(c);
    }

    /**
     * Returns the digest as lowercase hex, always 32 characters for MD5's 16 bytes.
     */
    public static String md5(String input) {
        byte[] message;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            message = md.digest(input.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("MD5 should be supported", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 should be supported", e);
        }

        @SuppressLint("DefaultLocale") StringBuilder hexString = new StringBuilder(2 * message.length);

        for (byte b : message) {
            // Java bytes are signed, so the mask maps them to 0..255: byte -1 becomes 255 and
            // prints "ff". A value such as 10 prints as "a", so the padding below makes it "0a"
            // and keeps every byte at two characters.
            int i = b & 0xFF;

            if (i < 0x10)
                hexString.append('0');

            hexString.append(Integer.toHexString(i));
        }

        return hexString.toString();
    }

    public static void openApp(Context c, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri fileUri = Uri.parse(url);
        String mimeType = getMimeType(url);

        if (mimeType.equalsIgnoreCase("")) mimeType = "*/*";

        intent.setDataAndType(fileUri, mimeType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(intent);
    }

    /**
     * readLine strips line terminators and none are added back, so multi-line files come back
     * joined into one line. That is harmless for the JSON stored here. Returns null on any
     * failure, including a file that does not exist yet.
     */
    public static String readFile(Context c, String filename) {
        try {
            StringBuffer strContent = new StringBuffer("");
            BufferedReader reader = new BufferedReader(new InputStreamReader(c.openFileInput(App.sAccountId + "-" + App.sUsername + "-" + filename)));
            String buffer = "";

            while (true) {
                buffer = reader.readLine();

                if (buffer == null)
                    break;

                strContent.append(buffer);
            }

            reader.close();

            return strContent.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the millisecond timestamp stored by setModifiedTime. It returns 0 when the file was
     * never written through writeFile, the preference is empty, or the stored JSON cannot be
     * parsed.
     */
    public static long getModifiedTime(Context c, String filename) {
        try {
            SharedPreferences sharedPref = c.getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
            String sAppFiles = sharedPref.getString("Files", "");
            JSONObject joFiles = new JSONObject();

            if (!sAppFiles.equalsIgnoreCase("")) {
                joFiles = new JSONObject(sAppFiles);
            }

            if (joFiles.has(App.sAccountId + "-" + App.sUsername + "-" + filename)) {
                return Long.valueOf(joFiles.getString(App.sAccountId + "-" + App.sUsername + "-" + filename));
            }
        } catch (Exception e) {
        }

        return 0;
    }

    /**
     * Read-modify-write of the whole "Files" JSON object. commit() writes synchronously before
     * returning.
     */
    public static boolean setModifiedTime(Context c, String filename) {
        try {
            SharedPreferences sharedPref = c.getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            String sAppFiles = sharedPref.getString("Files", "");
            JSONObject joFiles = new JSONObject();

            if (!sAppFiles.equalsIgnoreCase("")) {
                joFiles = new JSONObject(sAppFiles);
            }

            joFiles.put(App.sAccountId + "-" + App.sUsername + "-" + filename, System.currentTimeMillis());

            editor.putString("Files", joFiles.toString());
            editor.commit();

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * MODE_PRIVATE replaces any existing content. getBytes uses the platform default charset.
     */
    public static boolean writeFile(Context c, String filename, String content) {
        try {
            FileOutputStream fos = c.openFileOutput(App.sAccountId + "-" + App.sUsername + "-" + filename, Context.MODE_PRIVATE);

            fos.write(content.getBytes());
            fos.close();

            // The timestamp is recorded only after a successful write. Its result is ignored, so
            // this method still returns true if recording the time fails.
            setModifiedTime(c, filename);

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Appends an entry to notifications.json and trims old ones. For example, if the last stored
     * Id is 30, the new entry gets 31 and entries with Id below 5 are removed, leaving Ids 5
     * through 31. Any read, JSON or write failure returns false.
     */
    public static boolean writeNotification(Context c, String title, String message, String datetime) {
        try {
            String notifications = readFile(c, "notifications.json");

            if (notifications == null || notifications.equalsIgnoreCase("")) notifications = "[]";

            JSONArray jaNotifications = new JSONArray(notifications);
            JSONObject joNotifications = new JSONObject();
            // An empty list gives 0. Otherwise the last element is taken to hold the highest Id,
            // which holds because entries are only ever appended.
            int iId = jaNotifications.length() == 0 ? 0 : jaNotifications.getJSONObject(jaNotifications.length() - 1).getInt("Id");

            // Ids run from 1 upward, one above the last stored entry's Id.
            joNotifications.put("Id", iId + 1);
            joNotifications.put("Title", title);
            joNotifications.put("Message", message);
            joNotifications.put("DateTime", datetime);

            jaNotifications.put(joNotifications);

            // Once the last Id passes 25, older entries whose Id is below it minus 25 are dropped;
            // walking backwards keeps removals from skipping entries.
            if (iId > 25) {
                for (int i = jaNotifications.length() - 1; i >= 0; i--) {
                    if (jaNotifications.getJSONObject(i).getInt("Id") < (iId - 25)) {
                        jaNotifications.remove(i);
                    }
                }
            }

            // Returns whether the write succeeded. The list is rewritten whole each time.
            return writeFile(c, "notifications.json", jaNotifications.toString());
        } catch (Exception e) {
            return false;
        }
    }
}
