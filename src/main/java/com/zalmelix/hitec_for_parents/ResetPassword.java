/*
 * Runs a three-stage password reset: the account form requests a PIN with type, CNIC and mobile,
 * the PIN form sends the entered PIN with the server-returned Code, and the password form sends
 * the new password. iStep tracks the stage (2, 3, 4) and drives the back button. Each button
 * handler validates input and checks connectivity, then starts an AsyncTask that posts to the API
 * in the background and, in onPostExecute, switches the visible section or shows the server's
 * Message. sType, sMobileNo and sCode are filled in the first stage and reused by the later two,
 * so the stages must run in order.
 */
package com.zalmelix.hitec_for_parents;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.iid.FirebaseInstanceId;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPassword extends Activity {

    /**
     * Filled by GeneratePinTask from its parameters, then read by VerifyPinTask and
     * ResetPasswordTask; these stay empty until a PIN has been requested.
     */
    public String sType = "";
    public String sCnicNo = "";
    public String sMobileNo = "";
    /**
     * The Code value from a successful PIN request, sent back together with the PIN during
     * verification.
     */
    public String sCode = "";
    /**
     * 2 means the account form is shown, 3 the PIN form, 4 the password form; the task callbacks
     * set it and onBackPressed reads it.
     */
    public int iStep = 2;
    /**
     * Set in onCreate and used as the Snackbar anchor for server messages and errors.
     */
    public CoordinatorLayout contentLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.reset_password);

        //check internet availability
        if (Common.isOffline(ResetPassword.this)) {
            Toast toast = Toast.makeText(getBaseContext(), "Please connect to Internet first", Toast.LENGTH_LONG);
            toast.show();

            this.finish();
        }

        //forcefully hide keyboard when app loads the first screen
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //prepare Spinner for account type
        String[] sAccountTypes = new String[] { "Father", "Mother" };
        // The chosen text is sent to the server as Type and, after a successful reset, stored as
        // the account type.
        ArrayAdapter<String> accountTypeAdapter;
        accountTypeAdapter = new ArrayAdapter<String>(this, R.layout.spinner, sAccountTypes);
        accountTypeAdapter.setDropDownViewResource(R.layout.spinner_item);
        Spinner spnrAccountType = findViewById(R.id.spnrAccountType);
        spnrAccountType.setAdapter(accountTypeAdapter);

        contentLayout = findViewById(R.id.clContent);
    }

    @Override
    public void onBackPressed() {
        // From the PIN form, back returns to the account form, clears the PIN field and its error,
        // and enables the generate button again instead of leaving the activity. In stage 2 or 4
        // the activity handles back as usual.
        if (iStep == 3) {
            findViewById(R.id.llAccount).setVisibility(LinearLayout.VISIBLE);
            findViewById(R.id.llVerify).setVisibility(LinearLayout.GONE);

            ((TextInputLayout) findViewById(R.id.tilPinCode)).setErrorEnabled(false);
            ((TextInputLayout) findViewById(R.id.tilPinCode)).setError("");
            ((TextView) findViewById(R.id.etPinCode)).setText("");

            findViewById(R.id.btnGenerate).setEnabled(true);

            iStep = 2;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Validates the account form in order, CNIC then mobile, and stops at the first bad field. It
     * then checks connectivity and the daily request limit before starting GeneratePinTask.
     */
    public void generatePin(View view) {
        Spinner spnrAccountType = ResetPassword.this.findViewById(R.id.spnrAccountType);
        TextInputLayout tilCnicNo = ResetPassword.this.findViewById(R.id.tilCnicNo);
        EditText etCnicNo = ResetPassword.this.findViewById(R.id.etCnicNo);
        TextInputLayout tilMobileNo = ResetPassword.this.findViewById(R.id.tilMobileNo);
        EditText etMobileNo = ResetPassword.this.findViewById(R.id.etMobileNo);

        // This local hides the sType field; the field itself is only set once GeneratePinTask
        // runs.
        String sType = spnrAccountType.getSelectedItem().toString();
        String sCnic = etCnicNo.getText().toString().trim();
        String sMobile = etMobileNo.getText().toString().trim();

        // Lengths are checked after trimming; a CNIC shorter than 13 characters stops here, with
        // the error shown on its field.
        if (sCnic.length() < 13) {
            tilCnicNo.setErrorEnabled(true);
            tilCnicNo.setError("Please enter your valid CNIC Number");
            etCnicNo.requestFocus();
            return;
        } else {
            tilCnicNo.setErrorEnabled(false);
            tilCnicNo.setError("");
        }

        // The mobile must have at least 11 characters and start with "03": "03001234567" passes,
        // "0300123456" fails on length and "3001234567" fails on the prefix.
        if (sMobile.length() < 11 || !sMobile.startsWith("03")) {
            tilMobileNo.setErrorEnabled(true);
            tilMobileNo.setError("Please enter your valid Mobile Number");
            etMobileNo.requestFocus();
            return;
        } else {
            tilMobileNo.setErrorEnabled(false);
            tilMobileNo.setError("");
        }

        //hide keyboard
        InputMethodManager inputManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        //check internet availability
        if (Common.isOffline(ResetPassword.this)) {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.svContents), "Please connect to Internet first", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
            TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.parseColor("#ffffff"));
            snackbar.show();

            return;
        }

        DateFormat d = new SimpleDateFormat("dd-MM-yyyyy");
        String sDate = d.format(new Date());

        // The counter key joins today's formatted date and the mobile number, so each number has
        // its own count and the count starts again at zero on a new date.
        SharedPreferences sp = getSharedPreferences("AppInfo", Context.MODE_PRIVATE);

        //number of PIN requests made today for this mobile number
        int iCounter = sp.getInt(sDate + "-" + sMobile, 0);

        // The task adds one before each request, so five requests a day are allowed: after the
        // fifth the stored count is 5, and the sixth tap stops here with a message that stays
        // until dismissed.
        if (iCounter >= 5) {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.svContents), "You cannot re-try more, please contact school office.", Snackbar.LENGTH_INDEFINITE);
            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorAccent));
            TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.parseColor("#ffffff"));
            snackbar.show();

            return;
        }

        // Arguments are in the order doInBackground reads them: type, CNIC, mobile.
        new GeneratePinTask(ResetPassword.this).execute(sType, sCnic, sMobile);
    }

    /**
     * An inner, non-static class, so it reaches the activity's views and fields directly; a new
     * one is created per tap because an AsyncTask can execute only once.
     */
    public class GeneratePinTask extends AsyncTask<String, Void, String> {
        public final ProgressBox progressBox;

        public GeneratePinTask(Context ctx) {
            progressBox = ProgressBox.setup(ctx);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBox.show();

            // Disabling the button stops a second request while this one runs. The failure paths
            // in onPostExecute re-enable it, and success hides the form.
            findViewById(R.id.btnGenerate).setEnabled(false);
        }

        @Override
        public String doInBackground(String... params) {
            DateFormat d = new SimpleDateFormat("dd-MM-yyyyy");
            String sDate = d.format(new Date());

            SharedPreferences sp = getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            // The daily counter is incremented before the request is sent, so a failed or rejected
            // request still counts toward the limit of five. commit writes synchronously, which
            // here happens off the main thread.
            int iCounter = sp.getInt(sDate + "-" + params[2], 0);

            editor.putInt(sDate + "-" + params[2], (iCounter + 1));

            editor.commit();

            ContentValues data = new ContentValues();

            data.put("Type", params[0]);
            data.put("CnicNo", params[1]);
            data.put("MobileNo", params[2]);

            //prepare notification token
            try {
                // The messaging token is attached when it can be fetched; if the call throws, the
                // request goes out without TokenId.
                String sToken = FirebaseInstanceId.getInstance().getToken();

                data.put("TokenId", sToken);
            } catch (Exception e) {
                //just ignore
            }

            // These fields are written here on the background thread and read by the later stages.
            sType = params[0];
            sCnicNo = params[1];
            sMobileNo = params[2];

            return API.POST("generate-account-pin-code.php", data);
        }

        @Override
        public void onPostExecute(String sResult) {
            try {
                JSONObject oResult;
                // A body that isn't JSON, or that lacks Status, Code or Message, throws
                // JSONException and lands in the catch below.
                oResult = new JSONObject(sResult);

                // Status is compared ignoring case, so "ok" also counts as success.
                if (oResult.getString("Status").equalsIgnoreCase("OK")) {
                    // Kept for VerifyPinTask, which sends it back alongside the PIN.
                    sCode = oResult.getString("Code");

                    findViewById(R.id.llAccount).setVisibility(LinearLayout.GONE);
                    findViewById(R.id.llVerify).setVisibility(LinearLayout.VISIBLE);

                    iStep = 3;
                } else {
                    Snackbar snackbar = Snackbar.make(contentLayout, oResult.getString("Message"), Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.parseColor("#ffffff"));
                    snackbar.show();

                    findViewById(R.id.btnGenerate).setEnabled(true);

                    findViewById(R.id.etCnicNo).requestFocus();
                }
            } catch (JSONException e) {
                findViewById(R.id.btnGenerate).setEnabled(true);

                Snackbar snackbar = Snackbar.make(contentLayout, "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.parseColor("#ffffff"));
                snackbar.show();
            }

            // Runs after either branch, so the dialog closes on success, on rejection and on
            // unparsable replies alike.
            progressBox.dismiss();
        }
    }

    /**
     * Same pattern for the PIN form: validate, hide the keyboard, check connectivity, then start
     * VerifyPinTask.
     */
    public void verifyPin(View view) {
        TextInputLayout tilPinCode = ResetPassword.this.findViewById(R.id.tilPinCode);
        EditText etPinCode = ResetPassword.this.findViewById(R.id.etPinCode);

        String sPinCode = etPinCode.getText().toString().trim();

        // The PIN must have at least 6 characters after trimming; its content isn't otherwise
        // checked here.
        if (sPinCode.length() < 6) {
            tilPinCode.setErrorEnabled(true);
            tilPinCode.setError("Please enter the correct PIN Code");
            etPinCode.requestFocus();
            return;
        } else {
            tilPinCode.setErrorEnabled(false);
            tilPinCode.setError("");
        }

        //hide keyboard
        InputMethodManager inputManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        //check internet availability
        if (Common.isOffline(ResetPassword.this)) {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.svContents), "Please connect to Internet first", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
            TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.parseColor("#ffffff"));
            snackbar.show();

            return;
        }

        // Only the PIN is passed; type, mobile and Code come from the fields set in the first
        // stage.
        new VerifyPinTask(ResetPassword.this).execute(sPinCode);
    }

    public class VerifyPinTask extends AsyncTask<String, Void, String> {
        public final ProgressBox progressBox;

        public VerifyPinTask(Context ctx) {
            progressBox = ProgressBox.setup(ctx);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBox.show();

            findViewById(R.id.btnVerify).setEnabled(false);
        }

        @Override
        public String doInBackground(String... params) {
            SharedPreferences sp = getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            // Empties the stored NotificationTitle and NotificationMessage before the request is
            // sent, whatever the server then answers.
            editor.putString("NotificationTitle", "");
            editor.putString("NotificationMessage", "");

            editor.commit();

            ContentValues data = new ContentValues();

            data.put("PinCode", params[0]);

            // These come from fields set during the PIN request; without a successful first stage
            // they are still empty strings.
            data.put("MobileNo", sMobileNo);
            data.put("Type", sType);
            data.put("Code", sCode);

            return API.POST("verify-account-pin-code.php", data);
        }

        @Override
        public void onPostExecute(String sResult) {
            try {
                JSONObject oResult;
                oResult = new JSONObject(sResult);

                // On success the account and PIN sections are hidden, the password section is
                // shown and the username field is filled with the mobile number. iStep becomes 4,
                // where back leaves the activity.
                if (oResult.getString("Status").equalsIgnoreCase("OK")) {
                    findViewById(R.id.llAccount).setVisibility(LinearLayout.GONE);
                    findViewById(R.id.llVerify).setVisibility(LinearLayout.GONE);
                    findViewById(R.id.llPassword).setVisibility(LinearLayout.VISIBLE);

                    EditText etUsername = findViewById(R.id.etUsername);
                    etUsername.setText(sMobileNo);

                    iStep = 4;
                } else {
                    Snackbar snackbar = Snackbar.make(contentLayout, oResult.getString("Message"), Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.parseColor("#ffffff"));
                    snackbar.show();

                    findViewById(R.id.btnVerify).setEnabled(true);

                    findViewById(R.id.etPinCode).requestFocus();
                }
            } catch (JSONException e) {
                findViewById(R.id.btnVerify).setEnabled(true);

                Snackbar snackbar = Snackbar.make(contentLayout, "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.parseColor("#ffffff"));
                snackbar.show();
            }

            progressBox.dismiss();
        }
    }

    /**
     * Static accessor for the anchor layout, used by ResetPasswordTask for its Snackbars; it
     * returns null if called before onCreate has run.
     */
    public static CoordinatorLayout getContentLayout(ResetPassword activity) {
        return activity.contentLayout;
    }

    /**
     * Validates the password and its confirmation, then checks connectivity and starts
     * ResetPasswordTask.
     */
    public void setupPassword(View view) {
        TextInputLayout tilPassword = ResetPassword.this.findViewById(R.id.tilPassword);
        EditText etPassword = ResetPassword.this.findViewById(R.id.etPassword);
        TextInputLayout tilConfirmPassword = ResetPassword.this.findViewById(R.id.tilConfirmPassword);
        EditText etConfirmPassword = ResetPassword.this.findViewById(R.id.etConfirmPassword);

        String sPassword = etPassword.getText().toString().trim();
        String sConfirmPassword = etConfirmPassword.getText().toString().trim();

        // Both values are trimmed first, so surrounding spaces don't count toward the 5-character
        // minimum: "abcde" passes, " abcd " fails.
        if (sPassword.length() < 5) {
            tilPassword.setErrorEnabled(true);
            tilPassword.setError("The Password length should be minimum 5 characters");
            etPassword.requestFocus();
            return;
        } else {
            tilPassword.setErrorEnabled(false);
            tilPassword.setError("");
        }

        // The confirmation must also reach 5 characters and equal the password exactly, case
        // included.
        if (sConfirmPassword.length() < 5 || !sPassword.equals(sConfirmPassword)) {
            tilConfirmPassword.setErrorEnabled(true);
            tilConfirmPassword.setError("Invalid Password, please re-type your password to confirm");
            etConfirmPassword.requestFocus();
            return;
        } else {
            tilConfirmPassword.setErrorEnabled(false);
            tilConfirmPassword.setError("");
        }

        //hide keyboard
        InputMethodManager inputManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        //check internet availability
        if (Common.isOffline(ResetPassword.this)) {
            Toast toast = Toast.makeText(getBaseContext(), "Please connect to Internet first", Toast.LENGTH_LONG);
            toast.show();

            Snackbar snackbar = Snackbar.make(findViewById(R.id.svContents), "Please connect to Internet first", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
            TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.parseColor("#ffffff"));
            snackbar.show();

            return;
        }

        // Only the new password is passed; Type and MobileNo come from the first stage's fields.
        new ResetPasswordTask(ResetPassword.this).execute(sPassword);
    }

    public class ResetPasswordTask extends AsyncTask<String, Void, String> {
        public final ProgressBox progressBox;

        public ResetPasswordTask(Context ctx) {
            progressBox = ProgressBox.setup(ctx);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBox.show();

            findViewById(R.id.btnPassword).setEnabled(false);
        }

        @Override
        public String doInBackground(String... params) {
            ContentValues data = new ContentValues();

            data.put("Type", sType);
            data.put("MobileNo", sMobileNo);
            data.put("Password", params[0]);

            return API.POST("reset-password.php", data);
        }

        @Override
        public void onPostExecute(String sResult) {
            try {
                JSONObject oResult;
                oResult = new JSONObject(sResult);

                // On success the type and mobile number are saved in AppInfo as Type and Username
                // and copied into App's static fields, so the stored preferences and App hold the
                // same account.
                if (oResult.getString("Status").equalsIgnoreCase("OK")) {
                    SharedPreferences sp = getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();

                    editor.putString("Type", sType);
                    editor.putString("Username", sMobileNo);

                    editor.commit();

                    App.sType = sType;
                    App.sUsername = sMobileNo;

                    // The activity finishes before the Toast is shown; the Toast is built from the
                    // base context rather than this activity's window.
                    ResetPassword.this.finish();

                    Context context = getBaseContext();

                    Toast toast = Toast.makeText(context, "Your Account Password has been Reset successfully", Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    Snackbar snackbar = Snackbar.make(getContentLayout(ResetPassword.this), oResult.getString("Message"), Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.parseColor("#ffffff"));
                    snackbar.show();

                    findViewById(R.id.btnPassword).setEnabled(true);

                    findViewById(R.id.etPassword).requestFocus();
                }
            } catch (JSONException e) {
                findViewById(R.id.btnPassword).setEnabled(true);

                Snackbar snackbar = Snackbar.make(getContentLayout(ResetPassword.this), "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.parseColor("#ffffff"));
                snackbar.show();
            }

            // Dismissed after either branch; when the reset succeeded, this happens after finish.
            progressBox.dismiss();
        }
    }
}
