package com.quatavik.callmy.v2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends an empty POST to the message's acknowledge URL, showing a progress dialog meanwhile. The
 * outcome is reported through AcknowledgeMessageTaskCallbacks, as RespondToMessageTask does.
 */
public class AcknowledgeMessageTask extends AsyncTask<Void, Void, Boolean> {

    private final WeakReference<Context> context;
    private final Message message;
    private final ProgressDialog progressDialog;

    public AcknowledgeMessageTask(Context context, Message message) {
        this.context = new WeakReference<>(context);
        this.message = message;
        // The same context backs this dialog and, in onPostExecute, is cast to the callbacks. It
        // must therefore be an activity implementing AcknowledgeMessageTaskCallbacks.
        progressDialog = new ProgressDialog(context);
    }

    @Override
    protected void onPreExecute() {
        progressDialog.setTitle("Acknowledgement");
        progressDialog.setMessage("Sending acknowledgement...");
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        HttpURLConnection connection = null;

        try {
            // The acknowledge URL is appended to the server base URL, so it is expected to be a path.
            URL url = new URL(Settings.getServerBaseUrl(this.context.get()) + message.getAcknowledgeUrl());
            connection = (HttpURLConnection) url.openConnection();
            NetworkHelper.addDefaultHeaders(this.context.get(), connection);
            Log.i("AcknowledgeMessageTask", "Request || " + url);
            connection.setRequestMethod("POST");
            // The request has no body, so its length is declared as zero.
            connection.setRequestProperty("Content-Length", "0");
            connection.setUseCaches(false);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);

            int statusCode = connection.getResponseCode();
            Log.i("AcknowledgeMessageTask", "Response || " + statusCode);
            // Success means exactly 204. Any other code, or any exception, yields false.
            return (statusCode == HttpURLConnection.HTTP_NO_CONTENT);
        } catch (Exception e) {
            Log.e("AcknowledgeMessageTask", String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A screen destroyed while the request ran took its dialog's window with it; its
        // callbacks still run, and skip what a destroyed screen cannot show.
        if (!((Activity) context.get()).isDestroyed())
            progressDialog.dismiss();
        AcknowledgeMessageTaskCallbacks callbacks = (AcknowledgeMessageTaskCallbacks) context.get();
        if (success) {
            callbacks.onAcknowledgeMessageSuccess();
        } else {
            callbacks.onAcknowledgeMessageFailure("Please check you are connected to the internet and try again.");
        }
    }
}
