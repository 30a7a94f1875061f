/*
 * Robolectric tests for the App launch activity. They cover the version label's colour and
 * animation against the server's version reply, login validation and success, skipping login with
 * a saved session, and the links the screen opens. The tests drive the UI through clicks and check
 * the activities the shadow application records as started. waitFor, shows, signInFather and the
 * FATHER credentials are inherited helpers. One test points API calls at a local HTTP server
 * through the "api.server" property and restores the property afterwards.
 */
package com.zalmelix.hitec_for_parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

public class AppTest extends TestBase {

    /** Clicks the view under root showing exactly this text, as a tap on it would. */
    static void click(View root, String text) {
        // Recurses depth-first through the whole tree and clicks every TextView, buttons included,
        // whose text matches exactly, so duplicate labels are each clicked; non-matching leaves
        // are skipped.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) click(((ViewGroup) root).getChildAt(i), text);
        }
    }

    /**
     * Launches a fresh App, types both credentials and taps login. It returns right after the
     * click, so callers must wait for any asynchronous result themselves.
     */
    App login(String username, String password) {
        App app = Robolectric.buildActivity(App.class).setup().get();
        ((EditText) app.findViewById(R.id.etUsername)).setText(username);
        ((EditText) app.findViewById(R.id.etPassword)).setText(password);
        app.findViewById(R.id.btnLogin).performClick();
        return app;
    }

    @Test
    public void versionLabelGreenWhenCurrentBlinkingRedWhenOlder() throws Exception {
        App app = Robolectric.buildActivity(App.class).setup().get();
        TextView tvVersion = app.findViewById(R.id.tvVersion);
        // With the default server the label settles on "Version: 1.0" in green, with no animation
        // and the spinner hidden, so the installed version counts as current.
        waitFor(() -> tvVersion.getText().toString().equals("Version: 1.0"));
        assertEquals(Color.parseColor("#006600"), tvVersion.getCurrentTextColor());
        assertNull(tvVersion.getAnimation());
        assertEquals(View.GONE, app.findViewById(R.id.pbVersion).getVisibility());

        // Port 0 lets the system pick a free loopback port. The handler answers /version.php with
        // version 2.0 and code 2, which the app treats as newer than its own 1.0.
        HttpServer newer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        newer.createContext("/version.php", exchange -> {
            byte[] body = "{\"Status\":\"OK\",\"Version\":\"2.0\",\"Code\":\"2\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        newer.start();
        // Assumes api.server is already set, because restoring a null value in the finally block
        // would throw.
        String server = System.getProperty("api.server");
        // API.getServer reads the property on each call, so only activities built after this line
        // reach the local server.
        System.setProperty("api.server", "http://127.0.0.1:" + newer.getAddress().getPort() + "/");
        try {
            TextView tvOld = Robolectric.buildActivity(App.class).setup().get().findViewById(R.id.tvVersion);
            // The test waits on the animation rather than the text, because the text stays
            // "Version: 1.0" and only colour and blinking change once the reply arrives.
            waitFor(() -> tvOld.getAnimation() != null);
            assertEquals("Version: 1.0", tvOld.getText().toString());
            assertEquals(Color.parseColor("#d60000"), tvOld.getCurrentTextColor());
            assertEquals(Animation.INFINITE, tvOld.getAnimation().getRepeatCount());
        } finally {
            System.setProperty("api.server", server);
            newer.stop(0);
        }
    }

    @Test
    public void loginOpensHomeAndCachesStudents() {
        App app = login(FATHER, FATHER_PASSWORD);
        waitFor(app::isFinishing);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Home.class.getName(), next.getComponent().getClassName());
        // A fresh login asks Home for tab 0, the first dashboard page.
        assertEquals(0, next.getIntExtra("Tab", -1));
        // The login reply is stored in prefs (account id, username, type, blog flag), and the
        // student list is written to students.json for later screens.
        assertEquals("1001", app.prefs.getString("AccountId", ""));
        assertEquals(FATHER, app.prefs.getString("Username", ""));
        assertEquals("Father", app.prefs.getString("Type", ""));
        assertEquals("Y", app.prefs.getString("Blog", ""));
        assertTrue(Common.readFile(app, "students.json").contains("Fatima Imran"));
    }

    @Test
    public void loginShowsEachError() {
        // Both malformed usernames are rejected locally with the same message. A 4-character
        // password then clears the username error and sets the password error instead.
        App app = login("3001234567", FATHER_PASSWORD);
        assertEquals("Please enter your correct Username", ((TextInputLayout) app.findViewById(R.id.tilUsername)).getError());
        ((EditText) app.findViewById(R.id.etUsername)).setText("0300123456");
        app.findViewById(R.id.btnLogin).performClick();
        assertEquals("Please enter your correct Username", ((TextInputLayout) app.findViewById(R.id.tilUsername)).getError());

        ((EditText) app.findViewById(R.id.etUsername)).setText(FATHER);
        ((EditText) app.findViewById(R.id.etPassword)).setText("abcd");
        app.findViewById(R.id.btnLogin).performClick();
        assertFalse(((TextInputLayout) app.findViewById(R.id.tilUsername)).isErrorEnabled());
        assertEquals("Please enter your correct Password", ((TextInputLayout) app.findViewById(R.id.tilPassword)).getError());

        ((EditText) app.findViewById(R.id.etPassword)).setText("wrong123");
        app.findViewById(R.id.btnLogin).performClick();
        View root = app.getWindow().getDecorView();
        waitFor(() -> shows(root, "Invalid Username or Password"));
        assertTrue(app.findViewById(R.id.btnLogin).isEnabled());
        assertFalse(app.isFinishing());

        // Marking the active network disconnected makes login stop with a message, and no Home
        // activity is started.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        ((EditText) app.findViewById(R.id.etPassword)).setText(FATHER_PASSWORD);
        app.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> shows(root, "No internet connection found"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void savedSessionSkipsLogin() {
        // With a session already saved, App passes its own "Tab" extra (here 2) on to Home
        // unchanged and finishes without showing the form.
        signInFather();
        App app = Robolectric.buildActivity(App.class, new Intent(application, App.class).putExtra("Tab", 2)).setup().get();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Home.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("Tab", 0));
        assertTrue(app.isFinishing());
    }

    @Test
    public void linksOpenPlayStoreAndWebsites() {
        App app = Robolectric.buildActivity(App.class).setup().get();
        View root = app.getWindow().getDecorView();
        app.findViewById(R.id.tvVersion).performClick();
        assertEquals(Uri.parse("market://details?id=com.zalmelix.hitec_for_parents"), shadowOf(app).getNextStartedActivity().getData());
        click(root, "www.portal.example");
        assertEquals(Uri.parse(App.ESCHOOL_PK), shadowOf(app).getNextStartedActivity().getData());
        click(root, "Developed by www.vendor.example");
        assertEquals(Uri.parse(App.SW3_SOLUTIONS), shadowOf(app).getNextStartedActivity().getData());

        // No store app: market:// is not resolved, the https listing is opened instead.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(App.PLAYSTORE));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        // checkActivities makes startActivity fail for intents with no registered handler. Only
        // the web listing, registered just above as resolved by a browser, can start.
        shadowOf(application).checkActivities(true);
        app.findViewById(R.id.tvVersion).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(Uri.parse(App.PLAYSTORE), next.getData());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
