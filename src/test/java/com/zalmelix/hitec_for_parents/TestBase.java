package com.zalmelix.hitec_for_parents;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared set-up: the host's part (Host: portal replacement, Firebase init), storage permission
 * granted, and helpers to sign in and to wait for the app's AsyncTasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {

    /**
     * These credentials must match the portal data. restoreMotherPassword sets the mother's
     * password back after a test changes it.
     */
    public static final String FATHER = "03001234567", FATHER_PASSWORD = "father123";
    public static final String MOTHER = "03217654321", MOTHER_PASSWORD = "mother123";

    public Application application;

    @Before
    public void setUpHost() throws Exception {
        Host.start();
        application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    /** Stores a session as a finished login leaves it (account 1001 is the father's). */
    public void signIn(String accountId, String username, String type) {
        // commit, not apply, writes the session synchronously, before any screen reads it. The
        // static App fields get the same values.
        application.getSharedPreferences(App.APP_INFO, Context.MODE_PRIVATE).edit()
                .putString("AccountId", accountId).putString("Username", username).putString("Type", type)
                .putString("Blog", "Y").putString("Events", "Y").commit();
        App.sAccountId = accountId;
        App.sUsername = username;
        App.sType = type;
        App.sBlog = "Y";
        App.sEvents = "Y";
    }

    public void signInFather() {
        signIn("1001", FATHER, "Father");
    }

    /** Puts the mother's password back through the portal, after a test changed it. */
    public static void restoreMotherPassword(String current) {
        ContentValues values = new ContentValues();
        values.put("AccountId", "1002");
        values.put("Username", MOTHER);
        values.put("OldPassword", current);
        values.put("NewPassword", MOTHER_PASSWORD);
        API.POST("update-password.php", values);
    }

    /** Runs the main looper until the condition holds, letting background tasks finish. */
    public static void waitFor(BooleanSupplier condition) {
        // 200 rounds with a 50 ms sleep make about 10 s. The sleep gives background threads time
        // between looper idles.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in 10 s");
    }

    /** True when a visible TextView under the view shows the text. */
    public static boolean shows(View view, String text) {
        // A view that is not VISIBLE ends the search for its whole subtree.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // This matches by contains, so "10%" is also found inside "Sibling concession 10%".
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
