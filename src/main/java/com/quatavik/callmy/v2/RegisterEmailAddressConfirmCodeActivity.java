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
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity which allows the user to input the code sent their way to authenticate as a legitimate user
 */
public class RegisterEmailAddressConfirmCodeActivity extends AppCompatActivity implements RegisterEmailAddressTaskCallbacks {
	private ProgressDialog progressDialog;

/*----------------------------------------------------------------------------------------------------------------------
| Overrides
----------------------------------------------------------------------------------------------------------------------*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must provide activity_register_code_text_edit, which both onCreate and
		// checkCode look up.
		setContentView(R.layout.activity_register_number_confirm_code);

		// set up the progress dialog
		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setTitle("Registration");
		progressDialog.setMessage("Checking code");

		// set up the Action Bar
		ActionBar toolbar = getSupportActionBar();
		if (toolbar != null) {
			toolbar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary, null)));
			toolbar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
			toolbar.setTitle("Enter Verification Code");
		}

		// listen for the user pressing the done key
		EditText codeTextEdit = findViewById(R.id.activity_register_code_text_edit);
		// The Done key submits exactly as the save menu item does.
		codeTextEdit.setOnEditorActionListener((v, actionId, event) -> {

			// if the user has pressed the done key, submit the code
			if ( actionId == EditorInfo.IME_ACTION_DONE ) {
				checkCode();
				return true;
			}
			else {
				// Returning false leaves every other editor action to the default handling.
				return false;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// inflate the menu
		MenuInflater menuInflater = getMenuInflater();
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
				setResult(RESULT_CANCELED);
				finish();
				return true;

			// save
			case R.id.action_save:
				checkCode();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

/*----------------------------------------------------------------------------------------------------------------------
| Listeners
----------------------------------------------------------------------------------------------------------------------*/

	/**
	 * Verifies that the code has been entered, then sends the code to the server for checking
	 */
	public void checkCode() {

		// ensure the code has been entered
		if ( isValid() ) {

			// show progress
			progressDialog.show();

			// Get the email address and code
			EditText codeTextEdit = findViewById( R.id.activity_register_code_text_edit);
			String code = codeTextEdit.getText().toString();
			Intent intent = getIntent();
			// RegisterEmailAddressActivity sets this extra. If it is missing this is null, and
			// JSONObject.put with a null value drops emailAddress from the request.
			String emailAddress = intent.getStringExtra("emailAddress");

			// Create the background task
			RegisterEmailAddressTask registerEmailAddressTask = new RegisterEmailAddressTask(this, emailAddress, code);
			// No reference is kept, so each submit builds and runs a new task.
			registerEmailAddressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Checks if the user has entered the code they were sent
	 * @return boolean
	 */
	public boolean isValid() {
		EditText codeTextEdit = findViewById(R.id.activity_register_code_text_edit);

		// ensure the code has been entered
		String code = codeTextEdit.getText().toString();
		if ( TextUtils.isEmpty(code) ) {
			codeTextEdit.setError("The verification code is required");
			codeTextEdit.requestFocus();
			return false;
		}
		return true;
	}

/*----------------------------------------------------------------------------------------------------------------------
| Callback methods
----------------------------------------------------------------------------------------------------------------------*/

	@Override
	public void onRegisterEmailAddressCodeIncorrect( String emailAddress ) {

		// stop progress spinner
		progressDialog.dismiss();

		// notify the user
		new AlertDialog.Builder(this)
				.setTitle( "Incorrect verification code" )
				.setMessage( "The verification code you entered was incorrect. Please check the code and try again." )
				.setPositiveButton( android.R.string.ok, null )
				.create()
				.show();
	}

	/**
	 * Every request from this screen carries a verification code, so a codeSent answer is not
	 * acted on.
	 */
	@Override
	public void onRegisterEmailAddressCodeRequired( String emailAddress ) {
		// not needed
	}

	@Override
	public void onRegisterEmailAddressLocked() {
		progressDialog.dismiss();
		new AlertDialog.Builder(this)
				.setTitle( "Number is locked" )
				.setMessage( "The wrong verification code has been entered several times and the account is locked. Please try again later." )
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
		// The message argument is not shown, so all failures share one text.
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
		// Dismissed before navigating, because the dialog belongs to this activity's window.
		progressDialog.dismiss();

		// save the access token
		Log.i("RegisterEmailAddress", "Saving accesstoken");
		// The token is non-null here. The task turns a registered response that lacks accessToken
		// into an error result, which arrives as a failure instead.
		Settings.setAccessToken(this, accessToken);

		// set defaults for location sharing
		Settings.setIsSharingLocation(this, false);

		// continue onto selecting any critical alerts
		Intent intent = new Intent(this, ConfigureCriticalAlertsActivity.class);
		// If ConfigureCriticalAlertsActivity is already in the stack, CLEAR_TOP removes the
		// screens above it instead of adding another copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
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

}
