package com.quatavik.callmy.v2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity part of the registration process which allows the user to enter a Email Address that will be checked
 * by the server
 */
public class RegisterEmailAddressActivity extends AppCompatActivity implements RegisterEmailAddressTaskCallbacks {

	/**
	 * Used as the log tag for Log calls made by this screen.
	 */
	private static final String tag = "RegisterNumberAct";

	// task which performs network actions in the background
	private RegisterEmailAddressTask mRegisterEmailAddressTask;

	// UI elements
	private ProgressDialog progressDialog;

/*----------------------------------------------------------------------------------------------------------------------
| Overrides
----------------------------------------------------------------------------------------------------------------------*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_email_address);

		// set up the progress dialog
		progressDialog = new ProgressDialog(this);
		// The task reports no progress, since its progress type is Void, so the dialog can only
		// spin.
		progressDialog.setIndeterminate(true);
		progressDialog.setTitle("Registration");
		progressDialog.setMessage("Checking registration");

		// set up the Action Bar
		ActionBar toolbar = getSupportActionBar();
		if (toolbar != null) {
			// With a null theme the colour resolves without theme attributes; this overload needs
			// API 23 or later.
			toolbar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary, null)));
			toolbar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
			// Without this the home button is not shown, and the android.R.id.home cancel path
			// below cannot be reached.
			toolbar.setDisplayHomeAsUpEnabled(true);
			toolbar.setTitle("Your Email Address");
		}

		// focus on the email address entry
		EditText emailAddressTextEdit = findViewById(R.id.activity_register_email_address_text_edit);
		emailAddressTextEdit.requestFocus();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// inflate the menu
		MenuInflater menuInflater = getMenuInflater();
		// The number and code screens inflate the same menu resource, and each relies on it
		// holding action_save.
		menuInflater.inflate(R.menu.menu_register, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// determine which menu item was pressed
		int id = item.getItemId();
		switch (id) {
			// handle the back action bar button
			case android.R.id.home:
				// RESULT_CANCELED tells a caller that started this screen for a result that
				// registration was abandoned.
				setResult(RESULT_CANCELED);
				finish();
				return true;

			// save
			case R.id.action_save:
				registerEmailAddress();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

/*----------------------------------------------------------------------------------------------------------------------
| Private methods
----------------------------------------------------------------------------------------------------------------------*/

	/**
	 * Registers the email address. This will check if the email address is listed
	 * on the server and if so will proceed to send it a verification code
	 */
	private void registerEmailAddress() {

		// check an email address has been entered
		if ( isValid() ) {

			// show progress
			progressDialog.show();

			// Get the email address
			EditText emailAddressTextEdit = findViewById( R.id.activity_register_email_address_text_edit);
			// Only emptiness is checked before sending. Whitespace or malformed addresses go to
			// the server, which answers unknownEmailAddress when it has no match.
			String emailAddress = emailAddressTextEdit.getText().toString();
			try {
				Log.i(tag, "Registering email address || " + emailAddress);

				// Create the background task
				mRegisterEmailAddressTask = new RegisterEmailAddressTask(this, emailAddress, null);
				// The thread pool keeps this request from queuing behind other AsyncTasks on the
				// default serial executor.
				mRegisterEmailAddressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (Exception e) {
				emailAddressTextEdit.setError("Please enter a valid email address");
				emailAddressTextEdit.requestFocus();
			}

		}
	}

	/**
	 * Checks if the user has entered an email address
	 * @return boolean
	 */
	public boolean isValid() {
		// TextUtils.isEmpty is true only for null or zero length, so a string of spaces passes.
		EditText emailAddressTextEdit = findViewById(R.id.activity_register_email_address_text_edit);

		// ensure an email address has been entered
		String emailAddress = emailAddressTextEdit.getText().toString();
		if ( TextUtils.isEmpty(emailAddress) ) {
			emailAddressTextEdit.setError("Please enter your email address");
			emailAddressTextEdit.requestFocus();
			return false;
		}
		return true;
	}

/*----------------------------------------------------------------------------------------------------------------------
| Callback methods
----------------------------------------------------------------------------------------------------------------------*/

	@Override
	public void onRegisterEmailAddressCodeRequired( String emailAddress ) {
		// Dismissed before navigating, because the dialog belongs to this activity's window.
		progressDialog.dismiss();

		// go to the ConfirmCode activity
		Intent confirmCodeIntent = new Intent(this, RegisterEmailAddressConfirmCodeActivity.class);
		// The key must stay "emailAddress", because RegisterEmailAddressConfirmCodeActivity reads
		// it under that name.
		confirmCodeIntent.putExtra("emailAddress", emailAddress);
		// If a confirm screen already exists, CLEAR_TOP removes the activities stacked above it
		// instead of adding a second copy.
		confirmCodeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(confirmCodeIntent);
	}

	@Override
	public void onRegisterEmailAddressUnknown() {
		progressDialog.dismiss();
		new AlertDialog.Builder(this)
				.setTitle( "Failed to register" )
				.setMessage( "This email address doesn't appear in Callmy. Please contact your administrator." )
				.setPositiveButton( android.R.string.ok, null )
				.create()
				.show();
	}

	@Override
	public void onRegisterEmailAddressCodeIncorrect( String emailAddress ) {
		// not needed
	}

	@Override
	public void onRegisterEmailAddressLocked() {
		progressDialog.dismiss();
		new AlertDialog.Builder(this)
				.setTitle( "Number is locked" )
				.setMessage( "The wrong verification code has been entered several times and the number has been locked for a short period of time. Please try again later." )
				.setPositiveButton( android.R.string.ok, null )
				.create()
				.show();
	}

	@Override
	public void onRegisterEmailAddressBlocked() {
		progressDialog.dismiss();
		new AlertDialog.Builder(this)
				.setTitle( "Number is blocked" )
				.setMessage( "This number has been blocked by Callmy. If you think this has been done in error, please contact Callmy." )
				.setPositiveButton( android.R.string.ok, null )
				.create()
				.show();
	}

	@Override
	public void onRegisterEmailAddressFailure( String message ) {
		// The message argument is not shown. Every non-200 response, parse error or I/O error gets
		// this same text.
		progressDialog.dismiss();
		new AlertDialog.Builder(this)
				.setTitle( "Failed to register" )
				.setMessage( "Failed to register this number. Please check your internet connection and try again." )
				.setPositiveButton( android.R.string.ok, null )
				.create()
				.show();
	}

	@Override
	public void onRegisterEmailAddressSuccess( String accessToken ) {
		// not needed when registering an email address
	}
}
