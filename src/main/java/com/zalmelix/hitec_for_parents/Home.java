/*
 * Runs the main screen: a toolbar, a navigation drawer and a frame (flScreen) that holds one of
 * four fragments, tagged "Dashboard", "Settings", "About" or "Contact". Drawer and options-menu
 * picks replace the frame's fragment and push a back-stack entry. The back button pops that entry
 * and re-checks the drawer item for whatever getCurrentFragment then finds visible by tag. The
 * dashboard tab index moves in currentTab from the launch intent or saved state into each new
 * HomeDashboard's arguments. While in the foreground the activity watches for finished downloads
 * listed under "Downloads" in the "AppInfo" preferences, and on resume it opens FcmNotification
 * when a stored notification title and message are both non-empty.
 */
package com.zalmelix.hitec_for_parents;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONArray;

public class Home extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Dashboard tab index, default 0; read from saved state or the launch intent, handed to every
     * new HomeDashboard as its "Tab" argument and written back in onSaveInstanceState.
     */
    public int currentTab = 0;
    /**
     * Drawer items are checked by position, 0 to 3 standing for Dashboard, Settings, About and
     * Contact, so the menu resource must keep that order.
     */
    public NavigationView navigationView;

    public SharedPreferences preferences;

    /**
     * Acts only on downloads whose id appears in the JSON array of longs stored under "Downloads".
     * For example, with [12, 15] stored, a broadcast for id 15 matches index 1 and is looked up,
     * while id 20 is ignored.
     */
    public BroadcastReceiver brFileDownloaded = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A broadcast without the extra yields -1, which matches only if -1 itself was stored.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            String sTitle;
            int iStatus, iReason;
            String sLocalUri;
            Cursor cursor = null;

            try {
                SharedPreferences preferences = context.getSharedPreferences("AppInfo", MODE_PRIVATE);
                // A missing key reads as "[]", so the loop runs zero times and nothing happens.
                JSONArray jaDownloads = new JSONArray(preferences.getString("Downloads", "[]"));

                for (int i = 0; i < jaDownloads.length(); i++) {
                    if (jaDownloads.getLong(i) == downloadId) {

                        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(downloadId);
                        cursor = downloadManager.query(query);
                        // The query filters on a single id, so the cursor holds at most that one
                        // row.
                        cursor.moveToFirst();

                        iStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        iReason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                        sTitle = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                        sLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                        // Only a successful download is announced; any other status just closes
                        // the cursor.
                        if (iStatus == DownloadManager.STATUS_SUCCESSFUL) {
                            Toast.makeText(getBaseContext(), sTitle + " downloaded successfully", Toast.LENGTH_LONG).show();
                            // The suffix test is case-sensitive: "report.pdf" is handed to
                            // Common.openApp with its local URI, "photo.jpg" only gets the toast,
                            // and "PHOTO.JPG" is opened.
                            if (!sTitle.endsWith(".jpg") && !sTitle.endsWith(".jpeg") && !sTitle.endsWith(".gif") && !sTitle.endsWith(".png")) {
                                Common.openApp(context, sLocalUri);
                            }
                        }

                        cursor.close();

                        // The id has been handled, so the rest of the stored list is not scanned.
                        break;
                    }
                }
            } catch (Exception e) {
                // Any failure, such as bad JSON or an absent column, is dropped here after the
                // cursor is released.
                if (cursor != null) cursor.close();
            }
        }

    };

    /**
     * Registered with LocalBroadcastManager for the in-process action "TokenReceiver" and reads
     * the "Token" extra.
     */
    public BroadcastReceiver updateTokenId = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String sToken = intent.getStringExtra("Token");

        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Content view
        setContentView(R.layout.home);

        // The account id, username and type are read from App once, here, so crash reports carry
        // the values held when Home was created.
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        crashlytics.setUserId(App.sAccountId);
        crashlytics.setCustomKey("Username", App.sUsername);
        crashlytics.setCustomKey("Type", App.sType);

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The drawer toggle's icon takes the place of the up arrow.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        preferences = getSharedPreferences("AppInfo", MODE_PRIVATE);

        // Get initial Tab
        if (savedInstanceState != null) {
            // Saved state comes before the launch intent, so a recreated activity keeps the tab it
            // last had.
            currentTab = savedInstanceState.getInt("Tab", 0);
        } else {
            currentTab = getIntent().getIntExtra("Tab", 0);
        }

        // Drawer
        DrawerLayout dlDrawer = findViewById(R.id.dlDrawer);
        ActionBarDrawerToggle dtToggle = new ActionBarDrawerToggle(this, dlDrawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        dlDrawer.setDrawerListener(dtToggle);
        // Makes the toolbar icon match the drawer's current open or closed state.
        dtToggle.syncState();

        // Navigation View
        navigationView = findViewById(R.id.nvDrawer);
        navigationView.setNavigationItemSelectedListener(this);

        // The dashboard is the first fragment shown, so its drawer item starts checked.
        navigationView.getMenu().getItem(0).setChecked(true);

        // Fragment
        Fragment fHomeDashboard = new HomeDashboard();
        Bundle objBundle = new Bundle();
        objBundle.putInt("Tab", currentTab);
        fHomeDashboard.setArguments(objBundle);
        // The dashboard is added with no back stack entry because it is the root. Pressing back
        // from it falls through to moveTaskToBack. A recreated activity gets its fragments back
        // from the saved state, so it adds none.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.flScreen, fHomeDashboard, "Dashboard").commit();
        }
    }

    /**
     * Order matters: an open drawer is closed first, then one fragment is popped, and only with an
     * empty back stack is the task sent to the background.
     */
    @Override
    public void onBackPressed() {

        DrawerLayout dlDrawer = findViewById(R.id.dlDrawer);

        // Close drawer
        if (dlDrawer.isDrawerOpen(GravityCompat.START)) {

            dlDrawer.closeDrawer(GravityCompat.START);

        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {

            // popBackStack is asynchronous, so the 100 ms delay below lets the pop finish before
            // getCurrentFragment looks for the visible fragment.
            getSupportFragmentManager().popBackStack();

            // Update navigation item
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    String sFragment = getCurrentFragment();
                    // An empty result matches no branch and leaves the checked item as it was.
                    if (sFragment.equalsIgnoreCase("Dashboard")) {

                        navigationView.getMenu().getItem(0).setChecked(true);

                    } else if (sFragment.equalsIgnoreCase("Settings")) {

                        navigationView.getMenu().getItem(1).setChecked(true);

                    } else if (sFragment.equalsIgnoreCase("About")) {

                        navigationView.getMenu().getItem(2).setChecked(true);

                    } else if (sFragment.equalsIgnoreCase("Contact")) {

                        navigationView.getMenu().getItem(3).setChecked(true);

                    }
                }

            }, 100);

        } else {

            // Sends the task to the background instead of finishing Home, so returning resumes
            // this same activity.
            moveTaskToBack(true);

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The visible fragment is read first so that choosing the screen already shown adds no
        // second, identical back-stack entry.
        int iItemId = item.getItemId();
        String sFragment = getCurrentFragment();

        // Mirrors the drawer's About branch, including the checked drawer item.
        if (iItemId == R.id.iAbout) {

            navigationView.getMenu().getItem(2).setChecked(true);

            if (!sFragment.equalsIgnoreCase("About")) {
                Fragment fHomeAbout = new HomeAbout();
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fHomeAbout, "About").addToBackStack(null).commit();
            }

        } else if (iItemId == R.id.iWebsite) {

            // Opened through ACTION_VIEW, so the URL leaves the app for whatever handles web
            // links.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.school.example/"));
            startActivity(intent);

        } else if (iItemId == R.id.iShare) {

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.zalmelix.hitec_for_parents");
            intent.putExtra(Intent.EXTRA_TITLE, getResources().getString(R.string.app_name));
            // The chooser lets the user pick the target app each time; EXTRA_TITLE and the chooser
            // title both use the app name.
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.app_name)));

        }

        // Every item is reported as handled, including ids that match no branch.
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int iItemId = item.getItemId();
        String sFragment = getCurrentFragment();

        if (iItemId == R.id.iDashboard) {

            navigationView.getMenu().getItem(0).setChecked(true);

            // The replacement dashboard gets the current tab, so coming back to it restores the
            // same tab.
            if (!sFragment.equalsIgnoreCase("Dashboard")) {
                Fragment fHomeDashboard = new HomeDashboard();
                Bundle objBundle = new Bundle();
                objBundle.putInt("Tab", currentTab);
                fHomeDashboard.setArguments(objBundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fHomeDashboard, "Dashboard").addToBackStack(null).commit();
            }

        } else if (iItemId == R.id.iSettings) {

            navigationView.getMenu().getItem(1).setChecked(true);

            if (!sFragment.equalsIgnoreCase("Settings")) {
                Fragment fHomeSettings = new HomeSettings();
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fHomeSettings, "Settings").addToBackStack(null).commit();
            }

        } else if (iItemId == R.id.iAbout) {

            navigationView.getMenu().getItem(2).setChecked(true);

            if (!sFragment.equalsIgnoreCase("About")) {
                Fragment fHomeAbout = new HomeAbout();
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fHomeAbout, "About").addToBackStack(null).commit();
            }

        } else if (iItemId == R.id.iContact) {

            navigationView.getMenu().getItem(3).setChecked(true);

            if (!sFragment.equalsIgnoreCase("Contact")) {
                Fragment fHomeContact = new HomeContact();
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fHomeContact, "Contact").addToBackStack(null).commit();
            }

        } else if (iItemId == R.id.iLogout) {

            // commit writes synchronously, so the cleared AccountId and Type are stored before App
            // is started below.
            SharedPreferences.Editor editor = getSharedPreferences("AppInfo", MODE_PRIVATE).edit();
            editor.putString("AccountId", "");
            editor.putString("Type", "");
            editor.commit();

            // The static copies are cleared too, since other code reads App.sAccountId and
            // App.sType directly.
            App.sType = "";
            App.sAccountId = "";

            // Home finishes before App starts; CLEAR_TOP removes any App instance above the target
            // in the task.
            Home.this.finish();

            Intent intent = new Intent(getApplicationContext(), App.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

        }

        // Close drawer
        ((DrawerLayout) findViewById(R.id.dlDrawer)).closeDrawer(GravityCompat.START);

        // Returning true marks the picked item as selected.
        return true;
    }

    /**
     * Pairs with the registrations in onResume, so the download and token receivers are only
     * active while Home is in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        unregisterReceiver(brFileDownloaded);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateTokenId);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // The default of 0 applies when the bundle has no "Tab"; onCreate has already read the
        // same key.
        super.onRestoreInstanceState(savedInstanceState);

        // Restore state members from saved instance
        currentTab = savedInstanceState.getInt("Tab");

    }

    @Override
    public void onResume() {
        super.onResume();

        // Both preference values must be non-empty for FcmNotification to open, and it opens on
        // every resume while they stay that way.
        String sFcmNotificationTitle = preferences.getString("NotificationTitle", "");
        String sFcmNotificationMessage = preferences.getString("NotificationMessage", "");
        if (!sFcmNotificationTitle.equalsIgnoreCase("") && !sFcmNotificationMessage.equalsIgnoreCase("")) {
            Intent intent = new Intent(getApplicationContext(), FcmNotification.class);
            startActivity(intent);
        }

        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The download receiver is registered on this activity for the system-wide broadcast,
        // while the token receiver below goes through LocalBroadcastManager and hears only
        // broadcasts sent inside the app.
        registerReceiver(brFileDownloaded, intentFilter);

        LocalBroadcastManager.getInstance(this).registerReceiver(updateTokenId, new IntentFilter("TokenReceiver"));

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the current tab
        outState.putInt("Tab", currentTab);
    }

    /**
     * Checks the four tags in a fixed order and returns the first whose fragment exists and is
     * visible, or "" when none is, as can happen while a transaction is still pending. Each cast
     * throws ClassCastException if a tag is ever given to a fragment of another class.
     */
    public String getCurrentFragment() {

        String sFragment = "";

        FragmentManager fm = getSupportFragmentManager();
        Fragment f = (HomeDashboard) fm.findFragmentByTag("Dashboard");
        if (f != null && f.isVisible()) {
            sFragment = "Dashboard";
        }

        if (sFragment.equalsIgnoreCase("")) {
            f = (HomeSettings) getSupportFragmentManager().findFragmentByTag("Settings");
            if (f != null && f.isVisible()) {
                sFragment = "Settings";
            }
        }

        if (sFragment.equalsIgnoreCase("")) {
            f = (HomeAbout) getSupportFragmentManager().findFragmentByTag("About");
            if (f != null && f.isVisible()) {
                sFragment = "About";
            }
        }

        if (sFragment.equalsIgnoreCase("")) {
            f = (HomeContact) getSupportFragmentManager().findFragmentByTag("Contact");
            if (f != null && f.isVisible()) {
                sFragment = "Contact";
            }
        }

        return sFragment;
    }

    /**
     * Static accessor that returns the given activity's drawer view.
     */
    public static NavigationView getNavigationView(Home home) {
        return home.navigationView;
    }

}
