/*
 * Login screen of the parents' app, and the place where the stored session fields are loaded. On
 * create it restores the selected tab, starts Firebase and Crashlytics, fetches a messaging token
 * into sTokenId, and asks for storage and phone-state permissions. Each resume reloads the saved
 * account fields into the static strings. If username, account id and type are all set, it hands
 * off to Home; otherwise the user enters credentials and login() starts LoginTask, whose success
 * path saves the account to SharedPreferences and opens Home. VersionCheckTask runs on every
 * resume and colours the version label by comparing the server's version code with the installed
 * one.
 */
package com.zalmelix.hitec_for_parents;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class App extends Activity {

    public static final String PLAYSTORE = "https://play.google.com/store/apps/details?id=com.zalmelix.hitec_for_parents";
    public static final String API_SERVER = "https://client.portal.example/api/parents/";
    public static final String APP_SCHOOL = "portal.example";
    public static final String SW3_SOLUTIONS = "https://www.vendor.example/";
    public static final String ESCHOOL_PK = "https://www.portal.example/";
    public static final String DOMAIN = "https://www.college.example/";
    public static final String LOG_TAG = "eSchool";
    public static final String APP_DIR = "eSchool";
    public static final String APP_INFO = "AppInfo";
    public static final String WORKING_MSG = "Refreshing ...";
    public static final String ERROR_MSG = "An ERROR occurred, please re-try";
    public static final int CACHE_TIME = 300000;
    /**
     * Session values are static, so every part of the process reads the same copy; onResume
     * reloads them from prefs, and LoginTask overwrites them after a successful login.
     */
    public static String sUsername = "";
    public static String sType = "";
    public static String sAccountId = "";
    /**
     * Filled asynchronously by the instance-id listener in onCreate; until that callback runs it
     * stays empty, and LoginTask sends whatever value it holds at that moment.
     */
    public static String sTokenId = "";
    public static String sBlog = "", sEvents = "";
    public static final int STORAGE_PERMISSIONS = 9999;
    /**
     * Request code passed to requestPermissions in onCreate and matched again in
     * onRequestPermissionsResult.
     */
    public static final int PERMISSIONS_DIALOG_BOX = 8888;
    public static AtomicInteger aiNotification = new AtomicInteger(0);
    /**
     * Index of the Home tab to open; kept across recreation under the "Tab" key of the saved state
     * and forwarded to Home as an extra.
     */
    public int tab = 0;
    /**
     * Set in onCreate, so onResume and LoginTask, which run later, can rely on it being non-null.
     */
    public SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app);
        FirebaseApp.initializeApp(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        // Together these flags turn the screen on, keep it on, and let this activity appear over
        // the lock screen, dismissing the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // A saved state wins over the launching intent, so a recreated activity keeps the tab it
        // had; both sources fall back to 0.
        if (savedInstanceState != null) {
            tab = savedInstanceState.getInt("Tab", 0);
        } else {
            tab = getIntent().getIntExtra("Tab", 0);
        }
        // Only success is handled, so a failed lookup leaves sTokenId unchanged; the listener is
        // attached without an executor, so it runs on the main thread.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                sTokenId = instanceIdResult.getToken();
            }
        });
        prefs = this.getSharedPreferences(APP_INFO, MODE_PRIVATE);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Only write-storage is checked, but both it and phone state are requested in one dialog.
        if (ContextCompat.checkSelfPermission(App.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(App.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_PHONE_STATE},
                    PERMISSIONS_DIALOG_BOX);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Tab", tab);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_DIALOG_BOX:
                // Only the first result, which belongs to write-storage, decides. On grant the
                // activity restarts itself so onCreate runs again with the permission in place; on
                // denial it shows a toast and closes.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    App.this.finish();
                    startActivity(new Intent(getApplicationContext(), App.class));
                } else {
                    Toast.makeText(getBaseContext(), "Requested Permissions are required for this App to Operate.", Toast.LENGTH_LONG).show();
                    App.this.finish();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Missing keys read as empty, so a first run or a cleared session leaves the user on this
        // screen.
        sUsername = prefs.getString("Username", "");
        sAccountId = prefs.getString("AccountId", "");
        sType = prefs.getString("Type", "");
        sBlog = prefs.getString("Blog", "");
        sEvents = prefs.getString("Events", "");
        // All three fields must be non-empty to count as logged in; the tab is passed on so Home
        // opens on the tab this activity was given.
        if ((!sUsername.equalsIgnoreCase("")) && (!sAccountId.equalsIgnoreCase("")) && (!sType.equalsIgnoreCase(""))) {
            Intent intent = new Intent(App.this, Home.class);
            intent.putExtra("Tab", tab);
            startActivity(intent);
            App.this.finish();
        }
        // A notification title and message must both be stored for FcmNotification to be opened.
        String sTitle = prefs.getString("NotificationTitle", "");
        String sText = prefs.getString("NotificationMessage", "");
        if ((!sTitle.equalsIgnoreCase("")) && (!sText.equalsIgnoreCase(""))) {
            startActivity(new Intent(getApplicationContext(), FcmNotification.class));
        }
        // Runs on every resume, so returning to the screen fetches the version again.
        new VersionCheckTask().execute();
    }

    /**
     * Opens the same ResetPassword screen as forgotPassword.
     */
    public void setupAccount(View ignored) {
        startActivity(new Intent(getApplicationContext(), ResetPassword.class));
    }

    public void login(View view) {
        TextInputLayout tilUsername = findViewById(R.id.tilUsername);
        EditText etUsername = findViewById(R.id.etUsername);
        TextInputLayout tilPassword = findViewById(R.id.tilPassword);
        EditText etPassword = findViewById(R.id.etPassword);
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        // After trimming, the username must be at least 11 characters long and begin with "03", so
        // "0312345678", with only 10 characters, is rejected. The password is checked only after
        // the username passes and must be at least 5 characters.
        if ((username.length() >= 11) && (username.startsWith("03"))) {
            tilUsername.setErrorEnabled(false);
            tilUsername.setError("");
            if (password.length() < 5) {
                tilPassword.setErrorEnabled(true);
                tilPassword.setError("Please enter your correct Password");
                etPassword.requestFocus();
            } else {
                tilPassword.setErrorEnabled(false);
                tilPassword.setError("");
                // The keyboard is hidden once both fields pass validation, whether or not a
                // request follows.
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                // When Common.isOffline reports no connection, a red snackbar is shown and no task
                // starts.
                if (Common.isOffline(App.this)) {
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.rlLogin), "No internet connection found", Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.parseColor("#ffffff"));
                    snackbar.show();
                } else {
                    // Username and password arrive as arg0[0] and arg0[1], which doInBackground
                    // relies on.
                    new LoginTask(App.this).execute(username, password);
                }
            }
        } else {
            tilUsername.setErrorEnabled(true);
            tilUsername.setError("Please enter your correct Username");
            etUsername.requestFocus();
        }
    }

    public void forgotPassword(View ignored) {
        startActivity(new Intent(getApplicationContext(), ResetPassword.class));
    }

    /**
     * Posts the credentials off the main thread, then either stores the returned account and moves
     * to Home or reports the failure; a progress box built from the activity context is shown
     * before the request and dismissed after the result.
     */
    public class LoginTask extends AsyncTask<String, Void, String> {

        public final ProgressBox progressBox;

        public LoginTask(Context context) {
            this.progressBox = ProgressBox.setup(context);
        }

        @Override
        public String doInBackground(String... arg0) {
            ContentValues parameters = new ContentValues();
            parameters.put("Username", arg0[0]);
            parameters.put("Password", arg0[1]);
            parameters.put("TokenId", sTokenId);
            // Whatever API.POST returns is passed unchanged to onPostExecute.
            return API.POST("login.php", parameters);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBox.show();
            Button btnLogin = findViewById(R.id.btnLogin);
            // Disabling the button blocks a second login while this one runs; each failure path
            // re-enables it, while success finishes the activity instead.
            btnLogin.setEnabled(false);
        }

        @Override
        public void onPostExecute(String response) {
            try {
                // A failed request ("" from API) or a non-JSON response lands in the JSONException
                // branch, which shows the generic error.
                JSONObject jsonObject = new JSONObject(response);
                // getString throws JSONException for a missing key, so a response without Status,
                // or an OK response missing any account field or the Students array, ends in the
                // generic error branch.
                String status = jsonObject.getString("Status");
                if (status.equalsIgnoreCase("OK")) {
                    sUsername = jsonObject.getString("Username");
                    sType = jsonObject.getString("Type");
                    sAccountId = jsonObject.getString("AccountId");
                    sBlog = jsonObject.getString("Blog");
                    sEvents = jsonObject.getString("Events");
                    // commit writes synchronously, so the keys onResume checks are saved before
                    // Home starts.
                    SharedPreferences.Editor editor = getPrefs(App.this).edit();
                    editor.putString("AccountId", sAccountId);
                    editor.putString("Username", sUsername);
                    editor.putString("Type", sType);
                    editor.putString("Blog", sBlog);
                    editor.putString("Events", sEvents);
                    editor.commit();
                    // The Students array is stored as JSON text in students.json through
                    // Common.writeFile.
                    Common.writeFile(App.this.getBaseContext(), "students.json", jsonObject.getJSONArray("Students").toString());
                    Intent intent = new Intent(getApplicationContext(), Home.class);
                    // getTab reads this activity's tab, so the tab chosen at launch carries
                    // through login.
                    intent.putExtra("Tab", getTab(App.this));
                    startActivity(intent);
                    App.this.finish();
                } else {
                    EditText etUsername = findViewById(R.id.etUsername);
                    etUsername.requestFocus();
                    Button btnLogin = findViewById(R.id.btnLogin);
                    btnLogin.setEnabled(true);
                    // The failure text comes from the server's Message field; the red background
                    // and white text match the offline snackbar in login().
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.rlLogin), jsonObject.getString("Message"), Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.parseColor("#ffffff"));
                    snackbar.show();
                }
            } catch (JSONException e) {
                Button btnLogin = findViewById(R.id.btnLogin);
                btnLogin.setEnabled(true);
                Snackbar snackbar = Snackbar.make(findViewById(R.id.rlLogin), ERROR_MSG, Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.parseColor("#ffffff"));
                snackbar.show();
            }
            // Runs after every branch, including the success path that has already called
            // finish().
            progressBox.dismiss();
        }
    }

    /**
     * Fetches version.php, showing pbVersion while it runs, and compares the server's integer Code
     * with the installed versionCode.
     */
    public class VersionCheckTask extends AsyncTask<Void, Void, String> {

        @Override
        public String doInBackground(Void... params) {
            return API.GET("version.php");
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            ProgressBar progressBar = findViewById(R.id.pbVersion);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPostExecute(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                String status = jsonObject.getString("Status");
                if (status.equalsIgnoreCase("OK")) {
                    String sVersion = jsonObject.getString("Version");
                    // Code arrives as a string and is parsed to an int; Version is used only as
                    // display text.
                    int iVersion = Integer.parseInt(jsonObject.getString("Code"));
                    String sVersionInstalled = "";
                    int iVersionInstalled = 0;
                    try {
                        // If the package lookup fails, both installed values keep their defaults
                        // of empty text and 0.
                        sVersionInstalled = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                        iVersionInstalled = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                    // The install counts as up to date only when both codes are positive and the
                    // installed one is at least the server's. Installed 14 against server 14 shows
                    // the server version in green; installed 12 against server 14 goes to the else
                    // branch, as does a failed lookup that leaves 0.
                    if ((iVersionInstalled > 0) && (iVersion > 0) && (iVersionInstalled >= iVersion)) {
                        TextView tvVersion = findViewById(R.id.tvVersion);
                        tvVersion.setText("Version: " + sVersion);
                        tvVersion.setTextColor(Color.parseColor("#006600"));
                    } else {
                        // Outdated install: show the installed version blinking in red
                        TextView tvVersion = findViewById(R.id.tvVersion);
                        tvVersion.setText("Version: " + sVersionInstalled);
                        tvVersion.setTextColor(Color.parseColor("#d60000"));
                        // Alpha falls from 1 to 0 over 600 ms and reverses without end, so the
                        // label fades out and back in every 1.2 seconds.
                        Animation animation = new AlphaAnimation(1.0f, 0.0f);
                        animation.setDuration(600);
                        animation.setInterpolator(new LinearInterpolator());
                        animation.setRepeatMode(Animation.REVERSE);
                        animation.setRepeatCount(Animation.INFINITE);
                        tvVersion.startAnimation(animation);
                    }
                }
            } catch (JSONException e) {
                // Bad JSON only turns the label red, with no text change or animation.
                TextView tvVersion = findViewById(R.id.tvVersion);
                tvVersion.setTextColor(Color.parseColor("#d60000"));
            }
            // The progress bar is hidden after every outcome the try/catch handles.
            ProgressBar progressBar = findViewById(R.id.pbVersion);
            progressBar.setVisibility(View.GONE);
        }

    }

    public void openPlayStore(View view) {
        try {
            // The market: URI opens the store app; if no activity handles it, startActivity throws
            // and the https PLAYSTORE page is tried instead, and a second failure is ignored.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zalmelix.hitec_for_parents")));
        } catch (Exception ignored) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PLAYSTORE)));
            } catch (Exception ignored1) {

            }
        }
    }

    /**
     * Opens the link in a viewer app; a failure is swallowed, so the tap simply does nothing.
     */
    public void openSchoolWebsite(View view) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ESCHOOL_PK)));
        } catch (Exception ignored) {

        }
    }

    /**
     * Same pattern as openSchoolWebsite, using the SW3_SOLUTIONS link.
     */
    public void openWebsite(View view) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SW3_SOLUTIONS)));
        } catch (Exception ignored) {

        }
    }

    /**
     * Static accessors let LoginTask read this activity's prefs and tab explicitly through
     * App.this.
     */
    public static SharedPreferences getPrefs(App activity) {
        return activity.prefs;
    }

    public static int getTab(App activity) {
        return activity.tab;
    }

}
