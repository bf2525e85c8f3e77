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

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Activity part of the registration process which allows the user to enter a mobile number that will be checked
 * by the server.
 */
public class RegisterNumberActivity extends AppCompatActivity implements RegisterNumberTaskCallbacks {

	private static final String tag = "RegisterNumberAct";
	/**
	 * Holds the region abbreviation from the dropdown, used as the default region when parsing a
	 * number written without a leading +.
	 */
	private String selectedRegionCode;

	// task which performs network actions in the background
	private RegisterNumberTask mRegisterNumberTask;

	// UI elements
	private ProgressDialog progressDialog;
	private CountryCodeDropdown countryCodeDropdown;

/*----------------------------------------------------------------------------------------------------------------------
| Overrides
----------------------------------------------------------------------------------------------------------------------*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_number);

		// get the country code drop-down
		countryCodeDropdown = findViewById(R.id.country_code_picker);

		// set up the progress dialog
		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setTitle("Registration");
		progressDialog.setMessage("Checking registration");

		// set up the Action Bar
		ActionBar toolbar = getSupportActionBar();
		if (toolbar != null) {
			toolbar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary, null)));
			toolbar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
			toolbar.setDisplayHomeAsUpEnabled(true);
			toolbar.setTitle("Your Mobile Number");
		}

		// focus on the number entry
		EditText phoneNumberTextEdit = findViewById(R.id.activity_register_phone_number_text_edit);
		// Focus is requested so the user can type straight away.
		phoneNumberTextEdit.requestFocus();
		// The Done key registers the number exactly as the save menu item does.
		phoneNumberTextEdit.setOnEditorActionListener( new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

				// if the user has pressed the done button, register their number
				if ( actionId == EditorInfo.IME_ACTION_DONE ) {
					registerNumber();
					return true;
				}
				else {
					return false;
				}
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
				// RESULT_CANCELED tells a caller that started this screen for a result that
				// registration was abandoned.
				setResult(RESULT_CANCELED);
				finish();
				return true;

			// save
			case R.id.action_save:
				registerNumber();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

/*----------------------------------------------------------------------------------------------------------------------
| Private methods
----------------------------------------------------------------------------------------------------------------------*/

	/**
	 * Registers the number. This will check if the number is listed on the server and if so will proceed to send it a verification code
	 */
	private void registerNumber() {

		// check a number has been entered
		if ( isValid() ) {

			// show progress
			progressDialog.show();

			// Get the number
			EditText phoneNumberTextEdit = findViewById( R.id.activity_register_phone_number_text_edit);
			// Spaces and punctuation are left in; the parser below handles them.
			String phoneNumber = phoneNumberTextEdit.getText().toString();
			try {
				PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

				// remember the selected country code
				selectedRegionCode = countryCodeDropdown.getSelectedCountryCode().getAbbreviation();
				// parse throws NumberParseException for text it cannot read as a number, and the
				// catch below marks the field. A number starting with + ignores the region. parse
				// does not check that the number is valid for the region; the server decides
				// whether it is known.
				Phonenumber.PhoneNumber parsedNumber = phoneUtil.parse(phoneNumber, selectedRegionCode);

				// get the number in a normalised format (E164)
				phoneNumber = phoneUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164);

				Log.i(tag, "Registering number || " + phoneNumber);

				// Create the background task
				mRegisterNumberTask = new RegisterNumberTask(this, phoneNumber, null, null);
				// The thread pool keeps this request from queuing behind other AsyncTasks on the
				// default serial executor.
				mRegisterNumberTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (Exception e) {
				progressDialog.dismiss();
				phoneNumberTextEdit.setError("Please enter a valid number");
				phoneNumberTextEdit.requestFocus();
			}

		}
	}

	/**
	 * Checks if the user has entered a number
	 * @return boolean
	 */
	public boolean isValid() {
		EditText phoneNumberText = findViewById(R.id.activity_register_phone_number_text_edit);

		// check that the number is present
		String number = phoneNumberText.getText().toString();
		// TextUtils.isEmpty is true only for null or zero length, so spaces pass here and are left
		// to the parser.
		if ( TextUtils.isEmpty(number) ) {
			phoneNumberText.setError("Please enter your mobile number");
			phoneNumberText.requestFocus();
			return false;
		}
		return true;
	}

/*----------------------------------------------------------------------------------------------------------------------
| Callback methods
----------------------------------------------------------------------------------------------------------------------*/

	@Override
	public void onRegisterNumberCodeRequired( String number ) {
		// Dismissed before navigating, because the dialog belongs to this activity's window.
		progressDialog.dismiss();

		// go to the ConfirmCode activity
		Intent confirmCodeIntent = new Intent(this, RegisterNumberConfirmCodeActivity.class);
		// The number is sent under the key "number", and the confirm screen must read the same
		// key.
		confirmCodeIntent.putExtra("number", number);
		// If a confirm screen already exists, CLEAR_TOP removes the activities stacked above it
		// instead of adding another copy.
		confirmCodeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(confirmCodeIntent);
	}

	@Override
	public void onRegisterNumberCodeIncorrect( String number ) {
		// not needed
	}

	@Override
	public void onRegisterNumberUnknown() {
		progressDialog.dismiss();
		new AlertDialog.Builder(this)
				.setTitle( "Failed to register" )
				.setMessage( "This mobile number address doesn't appear in Callmy. Please contact your administrator." )
				.setPositiveButton( android.R.string.ok, null )
				.create()
				.show();
	}

	@Override
	public void onRegisterNumberLocked() {
		progressDialog.dismiss();
		new AlertDialog.Builder(this)
				.setTitle( "Number is locked" )
				.setMessage( "The wrong verification code has been entered several times and the number has been locked for a short period of time. Please try again later." )
				.setPositiveButton( android.R.string.ok, null )
				.create()
				.show();
	}

	@Override
	public void onRegisterNumberBlocked() {
		progressDialog.dismiss();
		new AlertDialog.Builder(this)
				.setTitle( "Number is blocked" )
				.setMessage( "This number has been blocked by Callmy. If you think this has been done in error, please contact Callmy." )
				.setPositiveButton( android.R.string.ok, null )
				.create()
				.show();
	}

	@Override
	public void onRegisterNumberFailure( String message ) {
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
	public void onRegisterNumberSuccess( String accessToken ) {
		// not needed when registering a number
	}
}
