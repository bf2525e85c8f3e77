/*
 * Sends the user's location-sharing choice to the server in the background while a progress dialog
 * is shown, then reports the outcome to the screen that started it. onPreExecute shows the dialog
 * on the UI thread. doInBackground joins the configured server base URL with the path given at
 * construction, and sends a POST to turn sharing on or a DELETE to turn it off. onPostExecute
 * closes the dialog and calls the screen's success or failure callback, so the context passed in
 * must be an Activity that also implements SaveLocationSettingTaskCallbacks.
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
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class SaveLocationSettingTask extends AsyncTask<UserSettings, Void, Boolean> {

    /**
     * Held weakly so a running request does not keep a closed screen alive; each phase reads it
     * back with get().
     */
    private final WeakReference<Context> context;
    private final String sharingLocationUrl;

    /**
     * Built in the constructor from the caller's context, so the task must be created where a
     * dialog can be made; cleared once the result has been handled.
     */
    private ProgressDialog progressDialog;

    public SaveLocationSettingTask(Context context, String sharingLocationUrl) {
        this.context = new WeakReference<>(context);
        this.sharingLocationUrl = sharingLocationUrl;
        progressDialog = new ProgressDialog(context);
    }

    @Override
    protected void onPreExecute() {
        progressDialog.setTitle("Settings");
        progressDialog.setMessage("Saving settings...");
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(UserSettings... settings) {
        // Only the first argument is read, so execute must be given at least one UserSettings; any
        // extra ones are ignored.
        UserSettings userSettings = settings[0];
        HttpURLConnection urlConnection = null;
        try {
            // The path from the constructor is appended directly to the base URL with no separator
            // added between them.
            URL url = new URL(Settings.getServerBaseUrl(context.get()) + this.sharingLocationUrl);

            urlConnection = (HttpURLConnection) url.openConnection();

            Log.i("SaveSettingsTask", "Sending request to || " + url);

            // Shared headers, the method and the timeouts must all be set before getResponseCode
            // opens the connection.
            NetworkHelper.addDefaultHeaders(context.get(), urlConnection);

            // No request body is sent in either case; the HTTP method alone carries the on/off
            // choice.
            if (userSettings.getIsSharingLocation()) {
                urlConnection.setRequestMethod("POST");
            } else {
                urlConnection.setRequestMethod("DELETE");
            }
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            urlConnection.setUseCaches(false);
            // Both limits are in milliseconds, so connecting and each read may wait up to 30
            // seconds before a timeout exception lands in the catch below.
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);

            // This call sends the request and blocks until the status line arrives.
            final int responseCode = urlConnection.getResponseCode();

            Log.i("SaveSettingsTask", "Response || " + responseCode);

            // For error statuses HttpURLConnection throws here instead of returning a stream, so
            // those responses reach the catch and yield false; the body is read only to log it.
            String responseStream = readStream(urlConnection.getInputStream());
            Log.i("SaveSettingsTask", "Response || " + responseStream);

            // Check the connection status.
            return responseCode == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            // String.valueOf logs the text "null" when the exception carries no message.
            Log.e("SaveSettingsTask", String.valueOf(e.getMessage()));
            return false;
        } finally {
            if (urlConnection != null) {
                // Runs on success and failure alike, releasing the connection after the response
                // has been handled.
                urlConnection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {

        // This runs on the UI thread, and the dialog is closed before either callback fires.
        // A screen destroyed while the request ran took its dialog's window with it; its
        // callbacks still run, and skip what a destroyed screen cannot show.
        if (!((Activity) context.get()).isDestroyed())
            progressDialog.dismiss();
        // An AsyncTask runs at most once, so the dialog is never needed after this point.
        progressDialog = null;

        // This cast requires the screen that created the task to implement the callbacks
        // interface.
        SaveLocationSettingTaskCallbacks callbacks = (SaveLocationSettingTaskCallbacks) this.context.get();

        if (result) {
            callbacks.onSaveSettingsSuccess();
        } else {
            callbacks.onSaveSettingsFailure("Failed to update your settings. Please check the value and that you are connected to the internet and try again.");
        }

    }

    /**
     * Reads the whole stream as text in the default charset and ends every line with a newline, so
     * "a\r\nb" becomes "a\nb\n". On a read error it logs each stack frame and returns null.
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
                Log.e("TODOLIST", 	"ReadStream || " + ste.toString());
            }
        }
        finally {
            if (r != null) {
                try {
                    // Closing the reader also closes the response stream it wraps.
                    r.close();
                } catch (IOException ex) {
                    for (StackTraceElement ste : ex.getStackTrace()) {
                        Log.e("TODOLIST", 	"ReadStream || Error while closing Reader");
                    }
                }
            }
        }
        // Reached only when reading threw, so the caller then logs the text "null".
        return null;
    }

}
