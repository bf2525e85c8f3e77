/*
 * Builds the response form for the Message passed in the intent. onCreate shows only the inputs
 * that message requires. When location is required, it starts a LocationService whose callbacks
 * either fill mLocation or trigger the permission request. The save action runs sendResponse,
 * which checks the required inputs in a fixed order and then hands a Response to
 * RespondToMessageTask. The task's success callback finishes with RESULT_OK, while failure keeps
 * the screen open behind an alert. Home finishes with RESULT_CANCELED and sends nothing.
 */
package com.quatavik.callmy.v2;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Collects a response to a message: the fields the message asks for, and the user's location when
 * it requires one. RespondToMessageTask reports back through AcknowledgeMessageTaskCallbacks, and
 * a sent response returns RESULT_OK.
 */
public class ResponseActivity extends AppCompatActivity implements AcknowledgeMessageTaskCallbacks,
        LocationServiceCallback {

    private Message mMessage;
    private EditText mFullNameView, mEmailAddressView, mCommentView;
    private TextView mLocationView;
    private LocationService mLocationService;
    /**
     * Holds "latitude,longitude" text from the latest fix and stays null until the first one
     * arrives. It is never filled when location is not required, because no LocationService is
     * created then.
     */
    private String mLocation;

    // Asked for when LocationService reports that the permission is missing.
    private final ActivityResultLauncher<String> mLocationPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> {
                // Registering at field initialisation follows the AndroidX rule that launchers are
                // registered before the activity starts. On grant, the lookup that reported the
                // missing permission runs again. On denial, mLocation stays null, so sendResponse
                // keeps refusing to send.
                if (granted) {
                    mLocationService.determineUserLocation();
                } else {
                    mLocationView.setText("Location permission denied");
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_response);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary, null)));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
            actionBar.setTitle("Response");
        }

        // The intent must carry a Message under "mMessage". Everything below dereferences it
        // without a check.
        mMessage = getIntent().getParcelableExtra("mMessage");

        // Only the fields the message asks for are shown, prefilled from earlier responses.
        mFullNameView = findViewById(R.id.response_full_name_text_edit);
        mFullNameView.setVisibility(mMessage.isResponseRequireFullName() ? View.VISIBLE : View.GONE);
        mFullNameView.setText(mMessage.getResponseFullName());
        mEmailAddressView = findViewById(R.id.response_email_address_text_edit);
        mEmailAddressView.setVisibility(mMessage.isResponseRequireEmailAddress() ? View.VISIBLE : View.GONE);
        mEmailAddressView.setText(mMessage.getResponseEmailAddress());
        mCommentView = findViewById(R.id.response_comment_text_edit);
        // Unlike name and email, the comment is never prefilled.
        mCommentView.setVisibility(mMessage.isResponseRequireComment() ? View.VISIBLE : View.GONE);
        mLocationView = findViewById(R.id.response_location_textview);
        mLocationView.setVisibility(mMessage.isResponseRequireLocation() ? View.VISIBLE : View.GONE);

        // The lookup starts at once so a fix can arrive before the user saves. Without a required
        // location, mLocationService stays null.
        if (mMessage.isResponseRequireLocation()) {
            mLocationView.setText("Determining your location...");
            mLocationService = new LocationService(this);
            mLocationService.determineUserLocation();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_response, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home, shown as the clear icon set above, is the cancel path.
        if (id == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        } else if (id == R.id.action_save) {
            sendResponse();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Refuses an empty required field on the field itself; otherwise sends only the fields asked
     * for.
     */
    private void sendResponse() {
        // The response URL is always copied. The other fields are set only when required, so
        // unrequested ones stay unset on the Response.
        Response response = new Response();
        response.setResponseUrl(mMessage.getResponseUrl());

        // Checks run in the order name, email, comment, location, and the first failure returns.
        // For example, with name and email both empty, only the name field gets the error and the
        // focus.
        if (mMessage.isResponseRequireFullName()) {
            if (TextUtils.isEmpty(mFullNameView.getText())) {
                mFullNameView.setError("Please enter your full name");
                mFullNameView.requestFocus();
                return;
            }
            response.setFullName(mFullNameView.getText().toString());
        }
        if (mMessage.isResponseRequireEmailAddress()) {
            if (TextUtils.isEmpty(mEmailAddressView.getText())) {
                mEmailAddressView.setError("Please enter your email address");
                mEmailAddressView.requestFocus();
                return;
            }
            response.setEmailAddress(mEmailAddressView.getText().toString());
        }
        if (mMessage.isResponseRequireComment()) {
            if (TextUtils.isEmpty(mCommentView.getText())) {
                mCommentView.setError("Please enter a comment");
                mCommentView.requestFocus();
                return;
            }
            response.setComment(mCommentView.getText().toString());
        }
        if (mMessage.isResponseRequireLocation()) {
            // A missing fix gets an alert instead of a field error, because the location line is
            // not an editable field.
            if (mLocation == null) {
                showAlert("Location", "Your location is not known yet. Please try again in a moment.");
                return;
            }
            response.setLocation(mLocation);
        }

        // The outcome comes back through onAcknowledgeMessageSuccess or
        // onAcknowledgeMessageFailure below.
        new RespondToMessageTask(this).execute(response);
    }

    private void showAlert(String title, String message) {
        // A failure callback can arrive after the activity is gone. Building a dialog on a
        // destroyed activity would fail, so that case shows nothing.
        if (!isDestroyed()) {
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
        }
    }

    @Override
    public void locationDetermined(Location location) {
        // A fix at 59.91, 10.75 becomes "59.91,10.75". Each later fix overwrites it, so the latest
        // one is sent.
        mLocation = location.getLatitude() + "," + location.getLongitude();
        mLocationView.setText(mLocation);
    }

    @Override
    public void permissionRequired() {
        // The answer arrives in the launcher callback declared with the fields.
        mLocationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public void onAcknowledgeMessageSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onAcknowledgeMessageFailure(String reason) {
        // The screen stays open with the entered text kept, so saving again retries the send.
        showAlert("Unable to send response", reason);
    }
}
