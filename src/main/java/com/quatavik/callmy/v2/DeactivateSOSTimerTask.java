/*
 * Sends a DELETE for a timer path appended to the server base URL on a background thread, then
 * hands a pass or fail result to one of two callbacks on the main thread. Success means exactly a
 * 200 response. Any thrown exception is logged and becomes a failure.
 */
package com.quatavik.callmy.v2;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class DeactivateSOSTimerTask extends AsyncTask<Void, Void, Boolean> {

    private final DeactivateSOSTimerTaskCallbacks callback;
    /**
     * Weak so that the task does not keep an Activity context alive; get() returns null after the
     * context is collected.
     */
    private final WeakReference<Context> context;
    private final String tag = "DeactivateSOSTimerTask";
    private final String deactivateUrl;

    public DeactivateSOSTimerTask(Context context, DeactivateSOSTimerTaskCallbacks callback, String deactivateUrl) {
        this.context = new WeakReference<>(context);
        this.callback = callback;
        this.deactivateUrl = deactivateUrl;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        HttpURLConnection urlConnection = null;

        try {
            URL urlToRequest = new URL(Settings.getServerBaseUrl(context.get()) + this.deactivateUrl);
            urlConnection = (HttpURLConnection) urlToRequest.openConnection();

            urlConnection.setRequestMethod("DELETE");

            Log.i(this.tag, "Sending request to || " + urlToRequest.toString());

            NetworkHelper.addDefaultHeaders(context.get(), urlConnection);

            // Reading the status sends the DELETE and waits for the reply; a 204 or any other code
            // that is not 200 yields false.
            final int statusCode = urlConnection.getResponseCode();
            Log.i(this.tag, "Result || " + statusCode);

            return (statusCode == HttpURLConnection.HTTP_OK);
        }
        catch(Exception e) {
            for (StackTraceElement element : e.getStackTrace()) {
                Log.e(this.tag, "ReadStream || " + element.toString());
            }
        }
        finally {
            // Disconnects on every exit path, including the early return inside the try block.
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {

        if (isSuccess) {
            this.callback.onDeactivateSOSTimerComplete();
        } else {
            this.callback.onDeactivateSOSTimerFailed();
        }
    }
}
