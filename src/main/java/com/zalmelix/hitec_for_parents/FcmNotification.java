/*
 * Activity that shows a pushed notification's title and its message rendered from HTML. Content
 * comes from the intent extras "Title" and "Message". When both are empty, it falls back to the
 * "NotificationTitle" and "NotificationMessage" values that FcmNotificationService saves in the
 * "AppInfo" preferences. dismiss clears those saved values and closes the screen.
 */
package com.zalmelix.hitec_for_parents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

public class FcmNotification extends Activity {
    public String sTitle, sMessage;

    /**
     * Clearing the saved values stops a later launch without extras from showing the same message
     * again.
     */
    public void dismiss(View view) {
        SharedPreferences sharedPref = getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString("NotificationTitle", "");
        editor.putString("NotificationMessage", "");
        editor.commit();

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fcm_notification);

        Intent intent = getIntent();
        sTitle = intent.getStringExtra("Title");
        sMessage = intent.getStringExtra("Message");

        if (sTitle == null) sTitle = "";
        if (sMessage == null) sMessage = "";

        if (sTitle.equalsIgnoreCase("") && sMessage.equalsIgnoreCase("")) {
            SharedPreferences sharedPref = getSharedPreferences("AppInfo", Context.MODE_PRIVATE);

            sTitle = sharedPref.getString("NotificationTitle", "");
            sMessage = sharedPref.getString("NotificationMessage", "");
        }

        ((TextView) findViewById(R.id.tvTitle)).setText(sTitle);
        ((TextView) findViewById(R.id.tvMessage)).setText(Html.fromHtml(sMessage));

        // Runs after the views are filled: with nothing from either source, the activity closes at
        // once.
        if (sTitle.equalsIgnoreCase("") && sMessage.equalsIgnoreCase("")) finish();
    }
}
