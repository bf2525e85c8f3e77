/*
 * Sends the user's mute-notifications choice to the server in the background while a progress
 * dialog is shown, then reports the outcome to the starting screen. To mute, doInBackground sends
 * a POST whose JSON body names a fixed muteUntil date, written before the reply is requested; to
 * unmute, it sends a DELETE with no body. The URL is the configured server base joined with the
 * path given at construction. onPostExecute closes the dialog and calls the screen's callbacks, so
 * the context must be an Activity that implements SaveMuteNotificationsSettingTaskCallbacks.
 */
package com.quatavik.callmy.v2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class SaveMuteNotificationsSettingTask extends AsyncTask<UserSettings, Void, Boolean> {

    /**
     * One log tag for every message from this task, including readStream failures.
     */
    private final String TAG = "SaveMuteNotificationsSettingTask";

    private final WeakReference<Context> context;
    private final String muteNotificationsUrl;

    /**
     * Created from the caller's context in the constructor, so the task must be built where a
     * dialog can be made.
     */
    private final ProgressDialog dialog;

    public SaveMuteNotificationsSettingTask(Context context, String muteNotificationsUrl) {
        this.context = new WeakReference<>(context);
        this.muteNotificationsUrl = muteNotificationsUrl;
        this.dialog = new ProgressDialog(context);
    }

    @Override
    protected void onPreExecute() {
        dialog.setTitle("Settings");
        dialog.setMessage("Saving settings...");
        dialog.show();
    }

    @Override
    protected Boolean doInBackground(UserSettings... settings) {
        // Only the first argument is read, so execute must be given at least one UserSettings.
        UserSettings userSettings = settings[0];
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(Settings.getServerBaseUrl(context.get()) + this.muteNotificationsUrl);

            urlConnection = (HttpURLConnection) url.openConnection();

            Log.i(TAG, "Sending request to || " + url);

            NetworkHelper.addDefaultHeaders(context.get(), urlConnection);

            // The Content-Type header is sent with both methods, although only the POST carries a
            // body.
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);

            if (userSettings.getHasMutedNotifications()) {

                urlConnection.setRequestMethod("POST");
                // Must come before getOutputStream below; without it, HttpURLConnection refuses to
                // hand out an output stream.
                urlConnection.setDoOutput(true);

                // The body is a JSON object with the single field muteUntil, holding a
                // year-month-day string.
                JSONObject requestBody = new JSONObject();
                // Pass date arbitrarily far into the future
                requestBody.put("muteUntil", "2029-01-01");

                // Getting the output stream opens the connection, so the method and every header
                // must already be set above.
                OutputStreamWriter requestBodyWriter = new OutputStreamWriter(urlConnection.getOutputStream());

                requestBodyWriter.write(requestBody.toString());
                requestBodyWriter.flush();
                // Closing the writer completes the body before getResponseCode waits for the
                // reply.
                requestBodyWriter.close();
            }
            else {
                urlConnection.setRequestMethod("DELETE");
            }

            // For DELETE this call sends the request; for POST the body is already sent and this
            // only waits for the status.
            final int responseCode = urlConnection.getResponseCode();

            Log.i(TAG, "Response || " + responseCode);

            // Error statuses make getInputStream throw, which sends them to the catch and yields
            // false; the body is read only for logging.
            String responseStream = readStream(urlConnection.getInputStream());
            Log.i(TAG, "Response || " + responseStream);

            // Check the connection status.
            return responseCode == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            // String.valueOf logs "null" when the exception has no message.
            Log.e(TAG, String.valueOf(e.getMessage()));
            return false;
        } finally {
            if (urlConnection != null) {
                // Runs whether the request succeeded or threw.
                urlConnection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {

        // The dialog reference is kept here. An AsyncTask can execute only once, so this dialog is
        // never shown again.
        // A screen destroyed while the request ran took its dialog's window with it; its
        // callbacks still run, and skip what a destroyed screen cannot show.
        if (!((Activity) context.get()).isDestroyed())
            dialog.dismiss();

        // This cast requires the starting screen to implement the callbacks interface.
        SaveMuteNotificationsSettingTaskCallbacks callbacks = (SaveMuteNotificationsSettingTaskCallbacks) this.context.get();

        if (result) {
            callbacks.onSaveMuteNotificationsSettingSuccess();
        } else {
            callbacks.onSaveMuteNotificationsSettingFailure("Failed to update your settings. Please check the value and that you are connected to the internet and try again.");
        }

    }

    /**
     * Reads the stream as default-charset text, adding a newline after each line; returns null
     * after logging the stack if reading fails.
     */
    private String readStream(InputStream is) {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(is));
            String line = "";
            while ((line = r.readLine()) != null) {
                sb.append(line).append("\n");
            }
            return sb.toString();
        } catch (IOException e) {
            for (StackTraceElement ste : e.getStackTrace()) {
                Log.e(TAG, 	"ReadStream || " + ste.toString());
            }
        }
        finally {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException ex) {
                    for (StackTraceElement ste : ex.getStackTrace()) {
                        Log.e(TAG, 	"ReadStream || Error while closing Reader");
                    }
                }
            }
        }
        // Reached only when reading threw, so the caller logs "null".
        return null;
    }

}
