/*
 * Sends the phone number and, when present, the verification code as a JSON POST to the server's
 * /api/v2/users endpoint off the main thread, then turns the reply into a
 * RegisterNumberTaskResult. doInBackground reduces any non-200 status, I/O error or malformed JSON
 * to the status "error". On a 200 reply it keeps the server's status string and, for "registered",
 * the access token. onPostExecute runs back on the main thread and passes that status to one
 * RegisterNumberTaskCallbacks method of the context the task was built with.
 */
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

public class RegisterNumberTask extends AsyncTask<Void, Void, RegisterNumberTaskResult> {

    /**
     * Held weakly so a pending request does not keep a closed screen alive. The same object must
     * also implement RegisterNumberTaskCallbacks, because onPostExecute casts it.
     */
    private final WeakReference<Context> context;
    private final String number;
    private final String code;
    private final String deviceUid;

    public RegisterNumberTask(Context context, String number, String code, String deviceUid) {
        this.context = new WeakReference<>(context);
        this.number = number;
        this.code = code;
        this.deviceUid = deviceUid;
    }

    @Override
    protected void onPreExecute() {
        // Not Required
    }

    @Override
    protected RegisterNumberTaskResult doInBackground(Void... voids) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(Settings.getServerBaseUrl(context.get()) + "/api/v2/users");
            Log.i("RegisterNumberTask", "Sending request to || " + url.toString());

            connection = (HttpURLConnection) url.openConnection();
            NetworkHelper.addDefaultHeaders(context.get(), connection);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // Allows 30 seconds for connecting and 30 seconds for each wait on data.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "application/json");

            JSONObject jsonContent = new JSONObject();
            jsonContent.put("phoneNumber", number);
            // With a null code the body carries only phoneNumber.
            if(code != null) {
                jsonContent.put("verificationCode", code);
            }

            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
            writer.write(jsonContent.toString());
            writer.flush();
            writer.close();

            // Reading the status sends the request. For a status of 400 or above,
            // HttpURLConnection throws from getInputStream, so such replies end in the catch below
            // rather than the final return.
            int statusCode = connection.getResponseCode();
            Log.i("RegisterNumberTask", "Response || " + statusCode);
            String content = Utils.streamToString(connection.getInputStream());
            Log.i("RegisterNumberTask", "Content received");

            // Example: a 200 body of {"status":"codeIncorrect"} gives a result with that status
            // and the sent number. {"status":"registered"} with no accessToken makes getString
            // throw, which yields "error".
            if (statusCode == HttpURLConnection.HTTP_OK) {
                JSONObject contentJson = new JSONObject(content);
                String status = contentJson.getString("status");
                Log.i("RegisterNumberTask", "Status || " + status);
                String accessToken = null;
                if(status.equals("registered")) {
                    accessToken = contentJson.getString("accessToken");
                }
                RegisterNumberTaskResult result = new RegisterNumberTaskResult(status, number);
                if (accessToken != null) {
                    result.setAccessToken(accessToken);
                }
                return result;
            }
            // A non-200 status below 400, such as 204, lands here.
            return new RegisterNumberTaskResult("error");
        } catch (JSONException | IOException e) {
            Log.e("RegisterNumberTask", String.valueOf(e.getMessage()));
            return new RegisterNumberTaskResult("error");
        } finally {
            // The connection is released on every path, including the returns inside the try.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(RegisterNumberTaskResult taskResult) {
        RegisterNumberTaskCallbacks callbacks = (RegisterNumberTaskCallbacks) this.context.get();
        // A screen closed and collected while the request ran has nothing left to tell.
        if (callbacks == null) return;
        Log.i("RegisterNumberTask", "Processing Status || " + taskResult.getStatus());
        // Each listed status maps to one callback. "error" and any unlisted status fall through to
        // the default failure.
        switch (taskResult.getStatus()) {
            case "registered":
                callbacks.onRegisterNumberSuccess(taskResult.getAccessToken());
                break;
            case "codeSent":
                callbacks.onRegisterNumberCodeRequired(taskResult.getNumber());
                break;
            case "codeIncorrect":
                callbacks.onRegisterNumberCodeIncorrect(taskResult.getNumber());
                break;
            case "locked":
                callbacks.onRegisterNumberLocked();
                break;
            case "unknownPhoneNumber":
                callbacks.onRegisterNumberUnknown();
                break;
            case "blocked":
                callbacks.onRegisterNumberBlocked();
                break;
            default:
                callbacks.onRegisterNumberFailure("Failed");
                break;
        }
    }
}
