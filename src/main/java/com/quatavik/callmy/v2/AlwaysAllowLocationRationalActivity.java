/*
 * Shows a screen explaining why location must be allowed all the time, then sends the user to the
 * app's system settings page to change it. onCreate styles the action bar and builds the message
 * from the app name; on API 30 and later it also uses the system's own label for the background
 * option. It then wires the Continue button to open settings. The up arrow is the only exit
 * handled here, and it reports RESULT_CANCELED to the caller.
 */
package com.quatavik.callmy.v2;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class AlwaysAllowLocationRationalActivity extends AppCompatActivity {
    public static final int ALWAYS_ALLOW_LOCATION_RESULT_CANCELED = 51;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_always_allow_location_rational);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary, null)));
            actionBar.setTitle("Allow Background Sharing");
        }

        String strAppName = getResources().getString(R.string.app_name);
        // This template has one %s for the app name, while the API 30+ template has a second %s
        // for the settings label, so the format call below passes one or two arguments to match.
        String strLocationPermissionModal = "%s needs permission before it can share your location.\n\nTo fully enable location sharing, you will need to set the permission for location to “allow all the time” in the Settings app.";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            strLocationPermissionModal = "%s needs background access to you your location.\n\nTo fully enable location sharing, you will need to set the permission for location to “%s” in the Settings app.";

        TextView txtLocationAlwaysAllow = findViewById(R.id.location_always_allow_message);
        // The background permission label is only available from API 30
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            strLocationPermissionModal = String.format(strLocationPermissionModal, strAppName, getPackageManager().getBackgroundPermissionOptionLabel().toString());
        else
            strLocationPermissionModal = String.format(strLocationPermissionModal, strAppName);
        txtLocationAlwaysAllow.setText(strLocationPermissionModal);

        Button btnContinue = findViewById(R.id.location_always_allow_continue_button);
        // The package: URI built from getPackageName() makes the details screen open on this app;
        // the activity is not finished, so it is still on the stack when the user comes back.
        btnContinue.setOnClickListener(view -> {
            Intent intentAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intentAppSettings.setData(uri);
            startActivity(intentAppSettings);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
