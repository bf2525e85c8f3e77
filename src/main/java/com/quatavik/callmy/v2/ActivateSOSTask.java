package com.quatavik.callmy.v2;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers an SOS with an empty POST to /api/v2/sos. The reply carries the SOS id, the audio
 * stream details and the update and deactivate links, which go to the callback on the UI thread.
 */
public class ActivateSOSTask extends AsyncTask<Void, Void, Boolean> {

    private final ActivateSOSTaskCallbacks callback;
    /**
     * Held weakly so the task does not keep the service alive.
     */
    private final WeakReference<Context> context;
    private final String tag = "ActivateSOSTask";

    // Filled in doInBackground and read in onPostExecute, only after a successful parse.
    private String sosId;
    private String audioHostname;
    private int audioPort;
    private String audioApplication;
    private String audioUsername;
    private String audioPassword;
    private String updateUrl;
    private String deactivateUrl;

    public ActivateSOSTask(Context context, ActivateSOSTaskCallbacks callback) {
        this.context = new WeakReference<>(context);
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        HttpURLConnection urlConnection = null;

        try {
            URL urlToRequest = new URL(Settings.getServerBaseUrl(context.get()) + "/api/v2/sos");
            urlConnection = (HttpURLConnection) urlToRequest.openConnection();

            urlConnection.setRequestMethod("POST");
            // The request has no body, so its length is declared as zero.
            urlConnection.setRequestProperty("Content-Length", "0");
            urlConnection.setUseCaches(false);
            Log.i(this.tag, "Sending request to || " + urlToRequest);

            NetworkHelper.addDefaultHeaders(context.get(), urlConnection);

            final int statusCode = urlConnection.getResponseCode();
            Log.i(this.tag, "Result || " + statusCode);

            // Only 200 counts as success. Any other status ends in onSOSActivateFailed.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                return false;
            }

            // A missing id, audio field or links array throws and is reported as failure.
            JSONObject json = new JSONObject(Utils.streamToString(urlConnection.getInputStream()));
            sosId = json.getString("id");

            JSONObject audio = json.getJSONObject("audio");
            audioHostname = audio.getString("hostname");
            audioPort = audio.getInt("port");
            audioApplication = audio.getString("application");
            audioUsername = audio.getString("username");
            audioPassword = audio.getString("password");

            JSONArray links = json.getJSONArray("links");
            for (int i = 0; i < links.length(); i++) {
                JSONObject link = links.getJSONObject(i);

                if (link.getString("rel").equals("update"))
                    updateUrl = link.getString("href");
                else if (link.getString("rel").equals("deactivate"))
                    deactivateUrl = link.getString("href");
            }

            return true;
        } catch (Exception e) {
            for (StackTraceElement element : e.getStackTrace()) {
                Log.e(this.tag, "ReadStream || " + element.toString());
            }
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        // Reached only after an exception, which is logged frame by frame.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {

        if (isSuccess) {
            this.callback.onSOSActivateComplete(sosId, audioHostname, audioPort, audioApplication,
                    audioUsername, audioPassword, updateUrl, deactivateUrl);
        } else {
            this.callback.onSOSActivateFailed();
        }
    }
}
