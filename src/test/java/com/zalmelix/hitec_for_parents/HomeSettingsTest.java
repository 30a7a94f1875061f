/*
 * Drives the Settings screen's change-password form for a signed-in mother account through each
 * local check, the offline case, a wrong current password and finally a successful change. Every
 * step goes through save, which fills the three fields and taps Save. The outcome is then read
 * back either as a field error through error, as text shown in the content view, or as a toast.
 * The last step really changes the password on the portal, so it runs inside try/finally and the
 * old password is put back for other tests that sign in with it.
 */
package com.zalmelix.hitec_for_parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class HomeSettingsTest extends TestBase {

    /**
     * Assigned at the start of the test; save and error both look up their views in it, so they
     * must not be called before then.
     */
    Home home;

    void save(String current, String next, String confirm) {
        ((EditText) home.findViewById(R.id.etCurrentPassword)).setText(current);
        ((EditText) home.findViewById(R.id.etNewPassword)).setText(next);
        ((EditText) home.findViewById(R.id.etConfirmPassword)).setText(confirm);
        home.findViewById(R.id.btnSave).performClick();
    }

    String error(int id) {
        CharSequence error = ((TextInputLayout) home.findViewById(id)).getError();
        // Turns a missing error into an empty string, so assertEquals can compare against ""
        // without a null check.
        return error == null ? "" : error.toString();
    }

    @Test
    public void changePasswordWithItsChecks() {
        signIn("1002", MOTHER, "Mother");
        home = Robolectric.buildActivity(Home.class).setup().get();
        home.onNavigationItemSelected(home.navigationView.getMenu().findItem(R.id.iSettings));
        // The settings fragment is added asynchronously, so the form's fields only exist once
        // btnSave can be found.
        waitFor(() -> home.findViewById(R.id.btnSave) != null);
        // Messages that are not tied to one field are searched for under this root view.
        View content = home.findViewById(android.R.id.content);

        save("", "", "");
        assertEquals("Please provide a valid Current Password", error(R.id.tilCurrentPasword));
        save(MOTHER_PASSWORD, "abc", "abc");
        assertEquals("Invalid New Password, please enter a valid Password", error(R.id.tilNewPassword));
        save(MOTHER_PASSWORD, "MOTHER123", "MOTHER123");
        // The new password passes the format check, but the form treats it as the same as the
        // current one.
        assertEquals("The Current and New Passwords cannot be same", error(R.id.tilNewPassword));
        save(MOTHER_PASSWORD, "newpass1", "newpass2");
        assertEquals("Invalid Password, please re-type your password to confirm", error(R.id.tilConfirmPassword));

        ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        save(MOTHER_PASSWORD, "newpass1", "newpass1");
        waitFor(() -> shows(content, "Please connect to Internet first"));
        shadowOf(cm).setActiveNetworkInfo(online);

        // This passes every local check, so the message comes from the portal's reply rather than
        // from the form.
        save("wrongpass", "newpass1", "newpass1");
        waitFor(() -> shows(content, "Your old Password is not correct"));

        try {
            save(MOTHER_PASSWORD, "newpass1", "newpass1");
            waitFor(() -> "Your Account Password has been Updated successfully".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("", ((EditText) home.findViewById(R.id.etCurrentPassword)).getText().toString());
            assertTrue(home.findViewById(R.id.btnSave).isEnabled());
        } finally {
            // Runs even when an assertion above fails, so MOTHER_PASSWORD still signs in for the
            // tests that follow.
            restoreMotherPassword("newpass1");
        }
    }
}
