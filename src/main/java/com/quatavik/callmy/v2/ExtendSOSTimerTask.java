/*
 * Asks the server, on a background thread, to extend a running timer by POSTing a JSON body to the
 * base URL plus a given path, then maps the HTTP status to a result code. onPostExecute turns that
 * code into one of two callbacks and passes the requested length in seconds back on success.
 */
package com.quatavik.callmy.v2;

import android.content.Context;
import android.os.AsyncTask;

import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ExtendSOSTimerTask extends AsyncTask<Void, Void, ExtendSOSTimerResult> {

    private final ExtendSOSTimerTaskCallbacks callbacks;
    private final WeakReference<Context> context;
    private final int extensionLengthInSeconds;
    private final String extensionUrl;

    public ExtendSOSTimerTask(ExtendSOSTimerTaskCallbacks callbacks, Context context, int extensionLengthInSeconds, String extensionUrl) {
        this.callbacks = callbacks;
        this.context = new WeakReference<>(context);
        this.extensionLengthInSeconds = extensionLengthInSeconds;
        this.extensionUrl = extensionUrl;
    }

    @Override
    protected ExtendSOSTimerResult doInBackground(Void... voids) {

        HttpURLConnection urlConnection = null;

        try {
            // Connect...
            URL urlToRequest = new URL(Settings.getServerBaseUrl(context.get()) + this.extensionUrl);
            urlConnection = (HttpURLConnection) urlToRequest.openConnection();
            // Headers, the request method and setDoOutput have to be set before getOutputStream
            // connects; the default headers from NetworkHelper are added at the same stage.
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);

            NetworkHelper.addDefaultHeaders(context.get(), urlConnection);

            // Add post data...
            JSONObject dataToSend = new JSONObject();
            // Integer division drops leftover seconds: 300 sends 5, 90 sends 1, and anything under
            // 60 sends 0.
            dataToSend.put("ExtendByMinutes", extensionLengthInSeconds / 60);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
            outputStreamWriter.write(dataToSend.toString());
            outputStreamWriter.close();

            final int statusCode = urlConnection.getResponseCode();
            // A 200 reply is SUCCESS, a 401 or 410 reply maps to DEVICEREJECTED, and any other
            // status is FAILURE.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                return new ExtendSOSTimerResult(OperationTaskResultCode.SUCCESS);
            } else if ((statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) || (statusCode == HttpURLConnection.HTTP_GONE)) {
                return new ExtendSOSTimerResult(OperationTaskResultCode.DEVICEREJECTED);
            }

            return new ExtendSOSTimerResult(OperationTaskResultCode.FAILURE);
        } catch (Exception exception) {
            // Thrown errors, including those from building the URL or the JSON, are returned as
            // NETWORKFAILURE and are not rethrown.
            return new ExtendSOSTimerResult(OperationTaskResultCode.NETWORKFAILURE);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ExtendSOSTimerResult result) {
        // Only SUCCESS is singled out, so the other three codes all lead to
        // onExtendSOSTimerFailed. On success the callback receives the requested seconds, not the
        // minutes sent: 90 is reported even though 1 minute was sent.
        if (result.getCode() == OperationTaskResultCode.SUCCESS) {
            this.callbacks.onExtendSOSTimerComplete(extensionLengthInSeconds);
        } else {
            this.callbacks.onExtendSOSTimerFailed();
        }
    }
}
