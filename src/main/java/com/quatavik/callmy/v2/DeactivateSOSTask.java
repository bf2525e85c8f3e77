/*
 * Sends a DELETE request on a background thread to the server base URL joined with a relative
 * path, then reports on the main thread whether the server answered 200. The constructor stores
 * the path and the callback. When the task is executed, the boolean from doInBackground decides
 * which of the two callback methods onPostExecute calls.
 */
package com.quatavik.callmy.v2;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class DeactivateSOSTask extends AsyncTask<Void, Void, Boolean> {

    private final DeactivateSOSTaskCallbacks callback;
    /**
     * Held weakly so that a pending request does not keep the context alive; get() can return null
     * once the context has been collected.
     */
    private final WeakReference<Context> context;
    private final String deactivateUrl;

    public DeactivateSOSTask(Context context, String deactivateUrl, DeactivateSOSTaskCallbacks callback) {
        this.context = new WeakReference<>(context);
        this.deactivateUrl = deactivateUrl;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        HttpURLConnection urlConnection = null;

        try {
            URL urlToRequest = new URL(Settings.getServerBaseUrl(context.get()) + this.deactivateUrl);
            urlConnection = (HttpURLConnection) urlToRequest.openConnection();

            urlConnection.setRequestMethod("DELETE");
            Log.i("DeactivateSOSTask", "Sending request to || " + urlToRequest.toString());

            NetworkHelper.addDefaultHeaders(context.get(), urlConnection);

            // Asking for the response code sends the request and waits for the reply; only 200
            // counts as success, so a 204 reply also becomes false.
            int statusCode = urlConnection.getResponseCode();
            Log.i("DeactivateSOSTask", "Result || " + statusCode);

            return (statusCode == HttpURLConnection.HTTP_OK);

        } catch (Exception e) {
            // Any failure is logged one stack frame per line and falls through to the final return
            // false.
            for (StackTraceElement element : e.getStackTrace()) {
                Log.e("DeactivateSOSTask", "ReadStream || " + element.toString());
            }
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {

        if (isSuccess) {
            this.callback.onDeactivateSOSComplete();
        } else {
            this.callback.onDeactivateSOSFailed();
        }
    }
}
