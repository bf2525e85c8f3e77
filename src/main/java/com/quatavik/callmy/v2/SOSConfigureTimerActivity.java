/*
 * Collects a timer length in minutes and a reason, starts SOSTimerService with the length in
 * seconds, and opens SOSTimerActivity. The "draw over other apps" permission is checked when the
 * screen is created and again before starting. Without it, the user is sent to the system overlay
 * settings page for this package. On each resume, if the service is already running, the screen
 * jumps straight to SOSTimerActivity.
 */
package com.quatavik.callmy.v2;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class SOSConfigureTimerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sos_configure_timer);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary, null)));
            ab.setTitle("SOS Timer");
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
        }

        askFullScreenPermissionIfRequired();
    }

    /**
     * Shows the dialog only while the overlay permission is missing. "Continue" opens the settings
     * page for this package, and there is no cancel button.
     */
    private void askFullScreenPermissionIfRequired() {
        final String appName = getResources().getString(R.string.app_name);

        if (!Settings.canDrawOverlays(this)) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setTitle("Required Permissions");
            alertBuilder
                    .setMessage(
                            "To use the SOS Timer you need to allow " + appName + " to draw over other apps. Please " +
                                    "grant this permission on the next screen.")
                    .setPositiveButton("Continue",
                            (dialog, which) -> {
                                startActivity(
                                        new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                                Uri.parse("package:" + getPackageName()))
                                );
                            });
            alertBuilder.create().show();
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Closing through the home button reports RESULT_CANCELED to any caller.
                this.setResult(RESULT_CANCELED);
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Re-checks the overlay permission first, so the dialog appears again if the user declined
     * earlier.
     */
    public void startTimerCountdown(View view) {
        if (!Settings.canDrawOverlays(this)) {
            askFullScreenPermissionIfRequired();
            return;
        }

        final EditText lengthEditText = findViewById(R.id.id_countdown_length);
        // Clears errors left from a previous attempt before the new validation.
        lengthEditText.setError(null);
        final EditText reasonEditText = findViewById(R.id.id_countdown_reason);
        reasonEditText.setError(null);
        final String lengthString = lengthEditText.getText().toString();
        if (lengthString.isEmpty()) {
            lengthEditText.setError("Please enter the timer length");
            return;
        }

        boolean errorsFound = false;
        final int length;
        // Input that parseInt rejects stops here with an error on the length field.
        try {
            length = Integer.parseInt(lengthString);
        } catch (NumberFormatException e) {
            lengthEditText.setError("Timer length is too long");
            return;
        }
        // Zero and negative lengths are rejected, and so are lengths whose seconds overflow an int.
        if (length <= 0) {
            errorsFound = true;
            lengthEditText.setError("Timer length must be greater than zero");
        } else if (length > Integer.MAX_VALUE / 60) {
            errorsFound = true;
            lengthEditText.setError("Timer length is too long");
        }

        // The reason is not validated and may be empty.
        final String reason = reasonEditText.getText().toString();

        if (errorsFound) return;

        // Service and activity get the same seconds value, for example 5 minutes becomes 300.
        Intent serviceIntent = new Intent(this, SOSTimerService.class);
        int countdownLengthInSeconds = length * 60;
        serviceIntent.putExtra("timerLengthInSeconds", countdownLengthInSeconds);
        serviceIntent.putExtra("timerReason", reason);
        startService(serviceIntent);
        Intent intent = new Intent(this, SOSTimerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("timerLengthInSeconds", countdownLengthInSeconds);
        startActivity(intent);
        // Finishing here means Back from the timer screen does not return to this form.
        finish();

    }

    @Override
    protected void onResume() {
        // Sends the user to the running timer's screen instead of letting them configure a new
        // timer.
        if (ServiceTools.isMyServiceRunning(this, SOSTimerService.class)) {
            Intent intent = new Intent(this, SOSTimerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        super.onResume();
    }


}
