package com.quatavik.callmy.v2;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Long running background task which communicates with the server in order to check a Email Address is able to be used.
 * If valid, a verification code will be sent to the email address
 */
public class RegisterEmailAddressTask extends AsyncTask<Void, Void, RegisterEmailAddressTaskResult> {

	/**
	 * The context is held weakly so a pending request does not keep a finished activity alive;
	 * get() returns null once the activity is collected.
	 */
	private final WeakReference<Context> context;
	private final String emailAddress;
	private final String code;

/*----------------------------------------------------------------------------------------------------------------------
| Constructors
----------------------------------------------------------------------------------------------------------------------*/

	public RegisterEmailAddressTask( Context context, String emailAddress, String code ) {
		this.context = new WeakReference<>(context);
		this.emailAddress = emailAddress;
		this.code = code;
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected RegisterEmailAddressTaskResult doInBackground( Void... voids ) {
		HttpURLConnection connection = null;
		try {
			// Both registration steps post to this one endpoint, and whether verificationCode is
			// present tells them apart.
			URL url = new URL( Settings.getServerBaseUrl( context.get() ) + "/api/v2/users" );
			Log.i( "RegisterEmailAddressTask", "Sending request to || " + url.toString() );

			// set up the connection to the server
			connection = (HttpURLConnection) url.openConnection();
			// Headers and the method must be set before getOutputStream opens the connection.
			NetworkHelper.addDefaultHeaders( context.get(), connection );
			connection.setRequestMethod( "POST" );
			connection.setDoInput( true );
			connection.setDoOutput( true );
			connection.setUseCaches( false );
			// Connect and read each allow 30000 ms, so an unresponsive server can take about 60 s
			// to produce an error.
			connection.setConnectTimeout( 30000 );
			connection.setReadTimeout( 30000 );
			connection.setRequestProperty( "Content-Type", "application/json" );

			// create the request
			JSONObject requestData = new JSONObject();
			requestData.put( "emailAddress", emailAddress );
			if ( code != null ) {
				requestData.put( "verificationCode", code );
			}

			// send the data to the server
			OutputStreamWriter wr = new OutputStreamWriter( connection.getOutputStream() );
			wr.write( requestData.toString() );
			wr.flush();
			// The body must be fully written and closed before getResponseCode sends the request
			// and reads the reply.
			wr.close();

			// get the returned status code and response
			int status = connection.getResponseCode();
			Log.i( "RegisterEmailAddressTask", "Response || " + status );
			// For status 400 and above getInputStream throws IOException, which the catch turns
			// into an error result.
			String responseString = Utils.streamToString( connection.getInputStream() );
			// the response may carry an access token, so its content is not logged
			Log.i( "RegisterEmailAddressTask", "Content received" );

			// process the response
			String registerStatus = null;
			String accessToken = null;
			// Only 200 is parsed; any other status, including other 2xx codes, becomes an error.
			if ( status == HttpURLConnection.HTTP_OK ) {

				// parse the result
				JSONObject result = new JSONObject( responseString );
				registerStatus = result.getString( "status" );
				Log.i( "RegisterEmailAddressTask", "Status || " + registerStatus );

				// a successful result includes an accessToken
				if ( registerStatus.equals( "registered" ) ) {
					// getString throws if accessToken is missing, so a registered result always
					// carries a token.
					accessToken = result.getString( "accessToken" );
				}

			}

			// failed to register
			else {
				// The one-argument result has status "error". No case below matches it, so it
				// becomes a failure callback.
				return new RegisterEmailAddressTaskResult("error");
			}

			// create the result
			RegisterEmailAddressTaskResult taskResult = new RegisterEmailAddressTaskResult( registerStatus, emailAddress );
			if ( accessToken != null ) {
				taskResult.setAccessToken( accessToken );
			}
			return taskResult;

		} catch ( JSONException | IOException e ) {
			Log.e( "RegisterEmailAddressTask", String.valueOf(e.getMessage()) );
			return new RegisterEmailAddressTaskResult("error");
		} finally {
			if ( connection != null ) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute( RegisterEmailAddressTaskResult registerEmailAddressTaskResult ) {

		// notify the activity based on the result
		RegisterEmailAddressTaskCallbacks activity = (RegisterEmailAddressTaskCallbacks) context.get();
		// A screen closed and collected while the request ran has nothing left to tell.
		if (activity == null) return;
		Log.i( "RegisterEmailAddressTaskResult", "Processing Status || " + registerEmailAddressTaskResult.getStatus() );
		// Status strings must match the server's values exactly; anything else falls to default.
		switch (registerEmailAddressTaskResult.getStatus() ) {

			case "unknownEmailAddress":
				activity.onRegisterEmailAddressUnknown();
				break;

			case "codeSent":
				activity.onRegisterEmailAddressCodeRequired( registerEmailAddressTaskResult.getEmailAddress() );
				break;

			case "codeIncorrect":
				activity.onRegisterEmailAddressCodeIncorrect( registerEmailAddressTaskResult.getEmailAddress() );
				break;

			case "registered":
				activity.onRegisterEmailAddressSuccess( registerEmailAddressTaskResult.getAccessToken() );
				break;

			case "locked":
				activity.onRegisterEmailAddressLocked();
				break;

			case "blocked":
				activity.onRegisterEmailAddressBlocked();
				break;

			default:
				activity.onRegisterEmailAddressFailure("Failed");
				break;
		}
	}
}
