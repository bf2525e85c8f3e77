/*
 * Explains why location is collected in the background and how to allow it all the time, then
 * reports the user's choice to the calling activity. The continue button returns RESULT_OK, and
 * the close icon in the action bar returns RESULT_CANCELED.
 */
package com.quatavik.callmy.v2;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class LocationPrivacyInformationActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle bundle) {

    super.onCreate(bundle);
    setContentView(R.layout.activity_location_privacy_information);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      // The up arrow is replaced by a close icon, so the up button acts as dismiss;
      // onOptionsItemSelected handles the tap.
      actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
      actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary, null)));
      actionBar.setTitle("Location Sharing");
    }

    // The app name fills both %s slots of the message in either branch.
    String appName = getResources().getString(R.string.app_name);
    String message;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
      message = String.format("%s needs permission before it can share your location.\n\n%s Alert collects location data to enable location sharing even when the app is closed or not in use. This is to enable targeted messages to be sent to you, which highlight dangers in your area.\n\nTo fully enable location sharing, you will need to set the permission for location to “allow all the time” in the Settings app.", appName, appName, getPackageManager().getBackgroundPermissionOptionLabel().toString());

    else
      message = String.format("%s needs permission before it can share your location.\n\n%s Alert collects location data to enable location sharing even when the app is closed or not in use. This is to enable targeted messages to be sent to you, which highlight dangers in your area.\n\nTo fully enable location sharing, you will need to set the permission for location to “allow all the time” in the Settings app.", appName, appName);

    TextView textView = findViewById(R.id.location_privacy_message);
    textView.setText(message);

    Button button = findViewById(R.id.location_privacy_continue_button);
    // Confirming finishes with RESULT_OK, so the caller can tell the user chose to continue.
    button.setOnClickListener(v -> {
      setResult(RESULT_OK);
      finish();
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // This matches the result a back press gives, since no result is set on that path either.
      setResult(RESULT_CANCELED);
      finish();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }
}
