/*
 * Screen where the user types the verification code sent to their number. It checks that the field
 * is not empty, then runs a RegisterNumberTask with three values: the launching intent's "number"
 * extra, the typed code and any stored device id. The task reports back through the
 * RegisterNumberTaskCallbacks methods this class implements. Success stores the access token,
 * turns location sharing off and opens ConfigureCriticalAlertsActivity. The code-incorrect,
 * locked, unknown, blocked and failure callbacks each dismiss the shared progress dialog and show
 * an alert.
 */
package com.quatavik.callmy.v2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class RegisterNumberConfirmCodeActivity extends AppCompatActivity implements RegisterNumberTaskCallbacks {

    private RegisterNumberTask registerNumberTask;
    /**
     * Built once in onCreate and reused for every check. It is indeterminate because the request
     * reports no progress; checkCode shows it and the callbacks dismiss it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_number_confirm_code);

        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle("Registration");
        progressDialog.setMessage("Checking code");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary, null)));
            actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
            actionBar.setTitle("Enter Verification Code");
        }

        EditText codeEditText = findViewById(R.id.activity_register_code_text_edit);

        // Focus starts on the code field so the user can type without tapping it first.
        codeEditText.requestFocus();

        // Pressing Done on the keyboard submits the same way as the save menu item. Returning true
        // marks the action as handled, and any other action id falls through to the default
        // handling.
        codeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkCode();
                    return true;
                }
                return false;
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_register, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow, shown as a clear icon, abandons verification and reports
            // RESULT_CANCELED to whichever screen started this one.
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;
            case R.id.action_save:
                checkCode();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Nothing is sent while the field is empty. The task gets this activity as its context and, by
     * a cast in its onPostExecute, as its callbacks, so the activity must keep implementing
     * RegisterNumberTaskCallbacks. deviceUid stays null when no id has been stored.
     */
    public void checkCode() {
        if (isValid()) {
            progressDialog.show();
            EditText codeEditText = findViewById(R.id.activity_register_code_text_edit);
            String code = codeEditText.getText().toString();
            String number = getIntent().getStringExtra("number");
            String deviceUid = null;

            if (NetworkHelper.hasDeviceUid(getApplicationContext())) {
                deviceUid = NetworkHelper.getDeviceUid(getApplicationContext());
            }

            registerNumberTask = new RegisterNumberTask(this, number, code, deviceUid);
            // Runs on the thread pool so it does not queue behind other AsyncTasks on the default
            // serial executor.
            registerNumberTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Only emptiness is checked; length and format are left to the server. On failure the error is
     * shown on the field and focus returns there.
     */
    public boolean isValid() {
        EditText codeEditText = findViewById(R.id.activity_register_code_text_edit);
        if (TextUtils.isEmpty(codeEditText.getText().toString())) {
            codeEditText.setError("The verification code is required");
            codeEditText.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Left empty, so a codeSent status causes no alert or navigation on this screen.
     */
    @Override
    public void onRegisterNumberCodeRequired(String number) {
        // Not Required
    }

    @Override
    public void onRegisterNumberCodeIncorrect(String number) {
        progressDialog.dismiss();
        new AlertDialog.Builder(this)
                .setTitle("Incorrect verification code")
                .setMessage("The verification code you entered was incorrect. Please check the code and try again.")
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }

    @Override
    public void onRegisterNumberSuccess(String accessToken) {
        // The token is saved before the next screen starts. FLAG_ACTIVITY_CLEAR_TOP removes any
        // activities above an existing ConfigureCriticalAlertsActivity in the task, if one is
        // there.
        progressDialog.dismiss();
        Log.i("RegisterNumber", "Saving accesstoken");
        Settings.setAccessToken(this, accessToken);
        Settings.setIsSharingLocation(this, false);
        Intent i = new Intent(this, ConfigureCriticalAlertsActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    @Override
    public void onRegisterNumberLocked() {
        progressDialog.dismiss();
        new AlertDialog.Builder(this)
                .setTitle("Number is locked")
                .setMessage("The wrong verification code has been entered several times and the account is locked. Please try again later.")
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }

    @Override
    public void onRegisterNumberUnknown() {
        progressDialog.dismiss();
        new AlertDialog.Builder(this)
                .setTitle("Failed to register")
                .setMessage("This mobile number address doesn't appear in Callmy. Please contact your administrator.")
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }

    @Override
    public void onRegisterNumberBlocked() {
        progressDialog.dismiss();
        new AlertDialog.Builder(this)
                .setTitle("Number is blocked")
                .setMessage("This number has been blocked by Callmy. If you think this has been done in error, please contact Callmy.")
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }

    @Override
    public void onRegisterNumberFailure(String reason) {
        // reason is not shown. The message always points at connectivity, even though this path
        // also covers unlisted server statuses and unreadable replies.
        progressDialog.dismiss();
        new AlertDialog.Builder(this)
                .setTitle("Failed to register")
                .setMessage("Failed to register this number. Please check your internet connection and try again.")
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }
}
