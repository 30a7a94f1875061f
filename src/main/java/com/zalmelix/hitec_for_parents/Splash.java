package com.zalmelix.hitec_for_parents;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Shows the splash layout for 4 seconds, then opens App and closes itself.
 */
public class Splash extends Activity {

    /**
     * Created while the activity is built on the main thread. Its posted work runs on the main
     * thread.
     */
    public Handler hStart = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.splash);

        // Enable Crashlytics
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // keep screen on and show over the lock screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        //forcefully hide keyboard when app loads the first screen
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // After 4000 ms, App starts and the splash finishes, so back from App does not return
        // here.
        hStart.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(getApplicationContext(), App.class);
                startActivity(i);

                finish();
            }
        }, 4000);
    }

    @Override
    public void onDestroy() {
        // Leaving before the delay ends (e.g. back) opens no login screen afterwards.
        hStart.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
