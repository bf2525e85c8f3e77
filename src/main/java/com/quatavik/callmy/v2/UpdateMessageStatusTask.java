package com.quatavik.callmy.v2;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Marks a message read with a PUT of {"isRead":true} to its status URL, then reports the result to
 * the callback on the UI thread.
 */
public class UpdateMessageStatusTask extends AsyncTask<Message, Void, Boolean> {

    private final UpdateMessageStatusTaskCallbacks callback;
    /**
     * Held weakly so the task does not keep a closed screen alive.
     */
    private final WeakReference<Context> context;

    public UpdateMessageStatusTask(Context context, UpdateMessageStatusTaskCallbacks callback) {
        this.context = new WeakReference<>(context);
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Message... messages) {
        // Only the first Message is marked. Any further arguments are ignored.
        Message message = messages[0];
        HttpURLConnection urlConnection = null;

        try {
            // The status URL is a path appended to the server base URL.
            URL url = new URL(Settings.getServerBaseUrl(context.get()) + message.getStatusUrl());
            urlConnection = (HttpURLConnection) url.openConnection();
            Log.i("UpdateMessageStatusTask", "Sending request to || " + url);

            NetworkHelper.addDefaultHeaders(context.get(), urlConnection);
            urlConnection.setRequestMethod("PUT");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);

            JSONObject jsonContent = new JSONObject();
            jsonContent.put("isRead", true);

            OutputStreamWriter output = new OutputStreamWriter(urlConnection.getOutputStream());
            output.write(jsonContent.toString());
            output.close();

            int statusCode = urlConnection.getResponseCode();
            Log.i("UpdateMessageStatusTask", "Response || " + statusCode);
            // Success means exactly 204.
            return (statusCode == HttpURLConnection.HTTP_NO_CONTENT);
        } catch (Exception e) {
            for (StackTraceElement element : e.getStackTrace()) {
                Log.e("UpdateMessageStatusTask", "ReadStream || " + element.toString());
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
            this.callback.onUpdateMessageStatusSuccess();
        } else {
            this.callback.onUpdateMessageStatusFailure();
        }
    }
}
