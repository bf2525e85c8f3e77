package com.quatavik.callmy.v2;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * POSTs the timer length and reason to /api/v2/sostimer. The reply gives the remaining seconds and
 * the deactivate and extend links, which go to the callbacks in an ActivateSOSTimerTaskResult.
 */
public class ActivateSOSTimerTask extends AsyncTask<Void, Void, ActivateSOSTimerTaskResult> {

    private final ActivateSOSTimerTaskCallbacks callbacks;
    private final WeakReference<Context> context;
    private final int lengthInSeconds;
    private final String reason;

    public ActivateSOSTimerTask(Context context, ActivateSOSTimerTaskCallbacks callbacks, int lengthInSeconds, String reason) {
        this.context = new WeakReference<>(context);
        this.callbacks = callbacks;
        this.lengthInSeconds = lengthInSeconds;
        this.reason = reason;
    }

    @Override
    protected ActivateSOSTimerTaskResult doInBackground(Void... voids) {

        HttpURLConnection urlConnection = null;

        try {
            // Connect...
            URL urlToRequest = new URL(Settings.getServerBaseUrl(context.get()) + "/api/v2/sostimer");
            urlConnection = (HttpURLConnection) urlToRequest.openConnection();
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            Log.i("ActivateSOSTimerTask", "Sending request to || " + urlToRequest);

            NetworkHelper.addDefaultHeaders(context.get(), urlConnection);

            // Add post data... A null reason is left out of the body.
            JSONObject dataToSend = new JSONObject();
            dataToSend.put("lengthInSeconds", lengthInSeconds);
            dataToSend.put("reason", reason);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
            outputStreamWriter.write(dataToSend.toString());
            outputStreamWriter.close();

            final int statusCode = urlConnection.getResponseCode();
            Log.i("ActivateSOSTimerTask", "Result || " + statusCode);
            if (statusCode != HttpURLConnection.HTTP_OK) {
                return new ActivateSOSTimerTaskResult(OperationTaskResultCode.FAILURE);
            }

            JSONObject json = new JSONObject(Utils.streamToString(urlConnection.getInputStream()));
            String deactivationUrl = null;
            String extensionUrl = null;

            JSONArray links = json.getJSONArray("links");
            for (int i = 0; i < links.length(); i++) {
                JSONObject link = links.getJSONObject(i);

                if (link.getString("rel").equals("deactivate"))
                    deactivationUrl = link.getString("href");
                else if (link.getString("rel").equals("extend"))
                    extensionUrl = link.getString("href");
            }

            return new ActivateSOSTimerTaskResult(json.getLong("remainingSeconds"), deactivationUrl, extensionUrl);
        } catch (Exception exception) {
            // Any exception, including a malformed URL or a JSON error, is reported as
            // NETWORKFAILURE.
            Log.e("ActivateSOSTimerTask", String.valueOf(exception.getMessage()));
            return new ActivateSOSTimerTaskResult(OperationTaskResultCode.NETWORKFAILURE);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ActivateSOSTimerTaskResult result) {
        // Only SUCCESS calls the complete callback; every other code goes to the failure callback.
        if (result.getCode() == OperationTaskResultCode.SUCCESS) {
            this.callbacks.onSOSTimerActivateComplete(result);
        } else {
            this.callbacks.onSOSTimerActivateFailure();
        }
    }
}
