/*
 * Lets a signed-in account change its password from a three-field form. The Save handler checks
 * the fields in order and stops at the first failure, showing an error on that field. It then
 * hides the keyboard and either warns about being offline or runs UpdatePasswordTask. The task
 * posts the old and new passwords, with App.sAccountId and App.sUsername, through API.POST, and
 * disables Save and shows a progress box while it runs. A reply whose Status is OK clears the
 * form, any other reply shows the server's Message, and a reply that cannot be parsed shows a
 * generic error.
 */
package com.zalmelix.hitec_for_parents;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeSettings extends Fragment {
    /**
     * The inflated layout, kept so the click handler and UpdatePasswordTask can find the form's
     * views after onCreateView returns.
     */
    public View     vRoot;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vRoot = inflater.inflate(R.layout.home_settings, container, false);

        Button btnSave = vRoot.findViewById(R.id.btnSave);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String               sCurrentPass, sNewPass, sConfirmPass;

                TextInputLayout tilCurrentPassword = vRoot.findViewById(R.id.tilCurrentPasword);
                EditText        etCurrentPassword  = vRoot.findViewById(R.id.etCurrentPassword);
                TextInputLayout tilNewPassword     = vRoot.findViewById(R.id.tilNewPassword);
                EditText        etNewPassword      = vRoot.findViewById(R.id.etNewPassword);
                TextInputLayout tilConfirmPassword = vRoot.findViewById(R.id.tilConfirmPassword);
                EditText        etConfirmPassword  = vRoot.findViewById(R.id.etConfirmPassword);

                // Values are trimmed, so surrounding spaces neither count toward the length nor
                // reach the server.
                sCurrentPass = etCurrentPassword.getText().toString().trim();
                sNewPass     = etNewPassword.getText().toString().trim();
                sConfirmPass = etConfirmPassword.getText().toString().trim();

                // Minimum length is 5 after trimming: "abcd" fails, "abcde" passes.
                if (sCurrentPass.length() < 5) {
                    // Invalid Current Password
                    tilCurrentPassword.setErrorEnabled(true);
                    tilCurrentPassword.setError("Please provide a valid Current Password");
                    etCurrentPassword.requestFocus();
                    return;
                }
                // Clearing the error once a check passes removes any message left by an earlier
                // failed attempt.
                tilCurrentPassword.setErrorEnabled(false);
                tilCurrentPassword.setError("");

                if (sNewPass.length() < 5) {
                    // Invalid New Password
                    tilNewPassword.setErrorEnabled(true);
                    tilNewPassword.setError("Invalid New Password, please enter a valid Password");
                    etNewPassword.requestFocus();
                    return;
                }
                tilNewPassword.setErrorEnabled(false);
                tilNewPassword.setError("");
                // Compared ignoring case, so a new "Secret1" with current "secret1" is rejected,
                // and both the new and confirm fields are cleared.
                if (sNewPass.equalsIgnoreCase(sCurrentPass)) {
                    tilNewPassword.setErrorEnabled(true);
                    tilNewPassword.setError("The Current and New Passwords cannot be same");
                    etNewPassword.setText("");
                    etConfirmPassword.setText("");
                    etNewPassword.requestFocus();
                    return;
                }
                tilNewPassword.setErrorEnabled(false);
                tilNewPassword.setError("");

                // Confirmation must also be at least 5 characters and match the new password
                // exactly.
                if ((sConfirmPass.length() < 5) || (!sNewPass.equals(sConfirmPass))) {
                    // Invalid Password
                    tilConfirmPassword.setErrorEnabled(true);
                    tilConfirmPassword.setError("Invalid Password, please re-type your password to confirm");
                    etConfirmPassword.requestFocus();
                    return;
                }
                tilConfirmPassword.setErrorEnabled(false);
                tilConfirmPassword.setError("");

                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(v.getWindowToken(), 0);
                // When offline, nothing is sent and the form keeps its values, so the user can
                // retry after connecting.
                if (Common.isOffline(getContext())) {
                    Snackbar                   objSnackBar;
                    TextView                   textView;
                    objSnackBar = Snackbar.make(vRoot.findViewById(R.id.svContents),"Please connect to Internet first",Snackbar.LENGTH_LONG);
                    // change snackbar background color
                    objSnackBar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    // change snackbar text color
                    textView = objSnackBar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.parseColor("#ffffff"));
                    objSnackBar.show();
                }
                else {
                    // A new task is made for each tap; onPreExecute disables Save, so further taps
                    // are blocked until a reply is handled.
                    new HomeSettings.UpdatePasswordTask(HomeSettings.this.getContext())
                            .execute(sCurrentPass,sNewPass);
                }
            }
        });

        return vRoot;
    }

    /**
     * An inner class so it can reach vRoot; it expects params[0] to be the current password and
     * params[1] the new one.
     */
    public class UpdatePasswordTask extends AsyncTask<String,Void,String> {
        public final ProgressBox progressBox;
        public UpdatePasswordTask(Context context) {
            // Built with the context passed in, then shown in onPreExecute and dismissed at the
            // end of onPostExecute.
            progressBox = ProgressBox.setup(context);
        }
        @Override
        public String doInBackground(String... params) {
            ContentValues values = new ContentValues();

            values.put("AccountId",App.sAccountId);
            values.put("Username",App.sUsername);
            values.put("OldPassword",params[0]);
            values.put("NewPassword",params[1]);
            // Runs off the main thread; the response text is returned unchanged for onPostExecute
            // to parse.
            return API.POST("update-password.php",values);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBox.show();
            vRoot.findViewById(R.id.btnSave).setEnabled(false);
        }

        @Override
        public void onPostExecute(String results) {
            JSONObject jRoot;
            Snackbar                   objSnackBar;
            TextView                   textView;

            try {
                // A reply that is not a JSON object, or that has no "Status", throws JSONException
                // and goes to the generic error below.
                jRoot = new JSONObject(results);

                // Status is compared ignoring case, so "ok" also counts as success; the form is
                // emptied and Save is re-enabled.
                if (jRoot.getString("Status").equalsIgnoreCase("OK")) {
                    Toast.makeText(HomeSettings.this.getContext(), "Your Account Password has been Updated successfully", Toast.LENGTH_LONG).show();
                    ((EditText)vRoot.findViewById(R.id.etCurrentPassword)).setText("");
                    ((EditText)vRoot.findViewById(R.id.etNewPassword)).setText("");
                    ((EditText)vRoot.findViewById(R.id.etConfirmPassword)).setText("");
                    vRoot.findViewById(R.id.btnSave).setEnabled(true);
                }
                else {
                    // If "Message" is absent, getString throws here and the catch below shows the
                    // generic error instead; otherwise focus returns to the current-password field
                    // for another try.
                    objSnackBar = Snackbar.make(vRoot.findViewById(R.id.svContents),
                                                jRoot.getString("Message"), Snackbar.LENGTH_LONG);
                    // change snackbar background color
                    objSnackBar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    // change snackbar text color
                    textView = objSnackBar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.parseColor("#ffffff"));
                    objSnackBar.show();
                    vRoot.findViewById(R.id.btnSave).setEnabled(true);
                    vRoot.findViewById(R.id.etCurrentPassword).requestFocus();
                }
            }
            catch(JSONException e) {
                // Each outcome re-enables Save, so the form stays usable after any failure.
                vRoot.findViewById(R.id.btnSave).setEnabled(true);
                objSnackBar = Snackbar.make(vRoot.findViewById(R.id.svContents),
                        "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                // change snackbar background color
                objSnackBar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                // change snackbar text color
                textView = objSnackBar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.parseColor("#ffffff"));
                objSnackBar.show();
            }
            // Reached after every branch, including the JSON error path, so the progress box never
            // stays up after a reply.
            progressBox.dismiss();
        }
    }

}
