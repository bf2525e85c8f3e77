/*
 * Sends an empty POST to the server's check-in path on a background thread and reports the outcome
 * to the context that started it. That context must implement PerformCheckInTaskCallbacks.
 * onPreExecute reports the start, doInBackground joins the Settings base URL with checkInUrl and
 * returns SUCCESS only on HTTP 200, and onPostExecute maps the result to the success or failure
 * callback. The context is held weakly so a closed screen can be collected during the request.
 */
package com.quatavik.callmy.v2;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class PerformCheckInTask extends AsyncTask<Void, Void, PeformCheckInTaskResult> {
    private final WeakReference<Context> context;
    private final String checkInUrl;

    private final String TAG = "PerformCheckInTask";

    public PerformCheckInTask(Context context, String checkInUrl) {
        this.context = new WeakReference<>(context);
        this.checkInUrl = checkInUrl;
    }

    @Override
    protected void onPreExecute() {
        ((PerformCheckInTaskCallbacks)context.get()).onPerformCheckInStarted();
    }

    @Override
    protected PeformCheckInTaskResult doInBackground(Void... voids) {
        HttpURLConnection urlConnection = null;

        try{
            URL url = new URL(Settings.getServerBaseUrl(context.get()) + checkInUrl);

            urlConnection = (HttpURLConnection) url.openConnection();

            Log.i("LoadSettingsTask", "Sending request to || " + url);

            NetworkHelper.addDefaultHeaders(context.get(), urlConnection);
            urlConnection.setRequestMethod("POST");
            // The POST has no body, so the length is declared as 0.
            urlConnection.setRequestProperty("Content-Length", "0");
            urlConnection.setUseCaches(false);

            // 30 000 ms each for connecting and reading; a timeout throws and ends in FAILURE.
            urlConnection.setConnectTimeout(30 * 1000);
            urlConnection.setReadTimeout(30 * 1000);

            int responseCode = urlConnection.getResponseCode();

            Log.i(TAG, "Response || " + responseCode);

            // Any other code, including 201 or 204, falls through to FAILURE.
            if(responseCode == HttpURLConnection.HTTP_OK){
                return new PeformCheckInTaskResult(OperationTaskResultCode.SUCCESS);
            }
        } catch (Exception e) {
            // Every exception, from a malformed URL or the network, is logged and becomes FAILURE;
            // finally still disconnects.
            Log.e(TAG, String.valueOf(e.getMessage()));
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }

        return new PeformCheckInTaskResult(OperationTaskResultCode.FAILURE);
    }

    @Override
    protected void onPostExecute(PeformCheckInTaskResult result) {
        PerformCheckInTaskCallbacks callbacks = ((PerformCheckInTaskCallbacks)context.get());
        // A screen closed and collected while the request ran has nothing left to tell.
        if (callbacks == null) return;

        // Only SUCCESS and FAILURE are handled, the only codes doInBackground returns.
        switch (result.getCode()) {
            case SUCCESS:
                callbacks.onPerformCheckInSuccess();
                break;
            case FAILURE:
                callbacks.onPerformCheckInFailure("Failed to perform check-in. Please try again!") ;
                break;
        }
    }
}
