/*
 * Walks the account setup / forgot-password flow against the test portal. The first step takes an
 * account type, CNIC and mobile number and asks for a PIN. The PIN step verifies the six-digit
 * code, and the last step sets a new password. askPin reads the PIN out of the SMS text the portal
 * prints to standard output, so the tests can finish the flow. The tests cover each field check,
 * going back from the PIN step, and the limit on PIN requests per mobile number. The test that
 * changes the mother's password restores it in finally.
 */
package com.zalmelix.hitec_for_parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.textfield.TextInputLayout;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ResetPasswordTest extends TestBase {

    /**
     * Thirteen digits, paired with the mother's mobile number, which the portal accepts as her
     * account.
     */
    static final String MOTHER_CNIC = "3520298765432";

    static void type(ResetPassword rp, int id, String text) {
        ((EditText) rp.findViewById(id)).setText(text);
    }

    static String error(ResetPassword rp, int id) {
        CharSequence error = ((TextInputLayout) rp.findViewById(id)).getError();
        return error == null ? "" : error.toString();
    }

    static boolean visible(ResetPassword rp, int id) {
        return rp.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Fills the first step and asks for a PIN; returns the PIN the portal "sent by SMS". */
    static String askPin(ResetPassword rp, int type, String cnic, String mobile) {
        ((Spinner) rp.findViewById(R.id.spnrAccountType)).setSelection(type);
        type(rp, R.id.etCnicNo, cnic);
        type(rp, R.id.etMobileNo, mobile);
        // The SMS text is printed to standard output, so output is sent to a buffer while the
        // request runs.
        PrintStream out = System.out;
        ByteArrayOutputStream sms = new ByteArrayOutputStream();
        System.setOut(new PrintStream(sms, true));
        try {
            rp.findViewById(R.id.btnGenerate).performClick();
            // Step 3 is the PIN step; reaching it means the portal accepted the request.
            waitFor(() -> rp.iStep == 3);
        } finally {
            // Standard output is restored even if the wait fails, so later output is not lost.
            System.setOut(out);
        }
        // The mobile number goes into the pattern as typed, so the match picks out this number's
        // message; group 1 holds the six-digit PIN.
        Matcher m = Pattern.compile("SMS to " + mobile + " \\(\\w+\\): PIN Code (\\d{6})").matcher(sms.toString());
        assertTrue(m.find());
        return m.group(1);
    }

    /**
     * Signs in through the portal's login endpoint directly and reports whether it answered with
     * Status OK.
     */
    static boolean login(String password) throws Exception {
        ContentValues values = new ContentValues();
        values.put("Username", MOTHER);
        values.put("Password", password);
        values.put("TokenId", "");
        return new JSONObject(API.POST("login.php", values)).getString("Status").equals("OK");
    }

    @Test
    public void setupAccountVerifiesPinAndSetsPassword() throws Exception {
        App app = Robolectric.buildActivity(App.class).setup().get();
        // Both links on the login screen open the same ResetPassword screen.
        AppTest.click(app.getWindow().getDecorView(), "Setup Account");
        assertEquals(ResetPassword.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        AppTest.click(app.getWindow().getDecorView(), "Forgot Password?");
        assertEquals(ResetPassword.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        ResetPassword rp = Robolectric.buildActivity(ResetPassword.class).setup().get();
        // Spinner index 1, used with the mother's details.
        String pin = askPin(rp, 1, MOTHER_CNIC, MOTHER);
        assertFalse(visible(rp, R.id.llAccount));
        assertTrue(visible(rp, R.id.llVerify));

        // Five digits is rejected on the device with a field error, before the portal is asked.
        type(rp, R.id.etPinCode, "12345");
        rp.findViewById(R.id.btnVerify).performClick();
        assertEquals("Please enter the correct PIN Code", error(rp, R.id.tilPinCode));
        // A six-digit code that differs from the real PIN only in its first digit, so only the
        // portal can reject it.
        type(rp, R.id.etPinCode, (pin.charAt(0) == '9' ? "0" : "9") + pin.substring(1));
        rp.findViewById(R.id.btnVerify).performClick();
        waitFor(() -> shows(rp.contentLayout, "Invalid PIN Code, please check the SMS and re-try"));
        // After the portal's rejection the button is enabled again, so the user can re-try.
        assertTrue(rp.findViewById(R.id.btnVerify).isEnabled());

        // Back from the PIN step returns to the first step; a new PIN is asked there.
        rp.onBackPressed();
        // Back from the PIN step goes to step 2 instead of closing the screen, and the typed PIN
        // is cleared.
        assertEquals(2, rp.iStep);
        assertTrue(visible(rp, R.id.llAccount));
        assertFalse(visible(rp, R.id.llVerify));
        assertEquals("", ((EditText) rp.findViewById(R.id.etPinCode)).getText().toString());
        assertFalse(rp.isFinishing());
        pin = askPin(rp, 1, MOTHER_CNIC, MOTHER);

        type(rp, R.id.etPinCode, pin);
        rp.findViewById(R.id.btnVerify).performClick();
        waitFor(() -> visible(rp, R.id.llPassword));
        // Once verified, the account's username is filled in for the user.
        assertEquals(MOTHER, ((EditText) rp.findViewById(R.id.etUsername)).getText().toString());

        type(rp, R.id.etPassword, "abcd");
        rp.findViewById(R.id.btnPassword).performClick();
        // Four characters, one below the minimum of five.
        assertEquals("The Password length should be minimum 5 characters", error(rp, R.id.tilPassword));
        type(rp, R.id.etPassword, "newmother1");
        type(rp, R.id.etConfirmPassword, "newmother2");
        rp.findViewById(R.id.btnPassword).performClick();
        assertEquals("Invalid Password, please re-type your password to confirm", error(rp, R.id.tilConfirmPassword));
        type(rp, R.id.etConfirmPassword, "newmother1");
        try {
            rp.findViewById(R.id.btnPassword).performClick();
            // Setting the password finishes the screen and stores the account type and username.
            waitFor(rp::isFinishing);
            assertEquals("Mother", rp.getSharedPreferences(App.APP_INFO, Context.MODE_PRIVATE).getString("Type", ""));
            assertEquals(MOTHER, rp.getSharedPreferences(App.APP_INFO, Context.MODE_PRIVATE).getString("Username", ""));
            assertTrue(login("newmother1"));
            assertFalse(login(MOTHER_PASSWORD));
        } finally {
            // Puts MOTHER_PASSWORD back even when an assertion fails, which the final login check
            // then confirms.
            restoreMotherPassword("newmother1");
        }
        assertTrue(login(MOTHER_PASSWORD));
    }

    @Test
    public void cnicAndMobileChecked() {
        ResetPassword rp = Robolectric.buildActivity(ResetPassword.class).setup().get();
        // Twelve digits, one short of a valid CNIC.
        type(rp, R.id.etCnicNo, "352029876543");
        type(rp, R.id.etMobileNo, MOTHER);
        rp.findViewById(R.id.btnGenerate).performClick();
        assertEquals("Please enter your valid CNIC Number", error(rp, R.id.tilCnicNo));
        type(rp, R.id.etCnicNo, MOTHER_CNIC);
        // Once the CNIC is valid, only the mobile number is flagged for each of these inputs.
        for (String mobile : new String[] {"0321765432", "04217654321"}) {
            type(rp, R.id.etMobileNo, mobile);
            rp.findViewById(R.id.btnGenerate).performClick();
            assertEquals("", error(rp, R.id.tilCnicNo));
            assertEquals("Please enter your valid Mobile Number", error(rp, R.id.tilMobileNo));
        }
        // Field errors leave the button usable.
        assertTrue(rp.findViewById(R.id.btnGenerate).isEnabled());
    }

    @Test
    public void sixthPinRequestOfTheDayRefused() {
        ResetPassword rp = Robolectric.buildActivity(ResetPassword.class).setup().get();
        // Five requests, each followed by back to step 2, use up the day's allowance for this
        // number.
        for (int i = 0; i < 5; i++) {
            askPin(rp, 1, MOTHER_CNIC, MOTHER);
            rp.onBackPressed();
        }
        rp.findViewById(R.id.btnGenerate).performClick();
        // The sixth request is refused by the portal, and the screen stays on step 2.
        waitFor(() -> shows(rp.contentLayout, "You cannot re-try more, please contact school office."));
        assertEquals(2, rp.iStep);
        assertTrue(rp.findViewById(R.id.btnGenerate).isEnabled());
        // The count is per mobile number: the father's still gets a PIN.
        askPin(rp, 0, "3520212345671", FATHER);
    }
}
