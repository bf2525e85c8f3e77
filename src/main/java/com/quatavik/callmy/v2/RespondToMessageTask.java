/*
 * Sends a user's reply to a message as a JSON PUT to the path the Response carries, off the main
 * thread, with a progress dialog shown while it runs. Only a 204 No Content counts as success; any
 * other status or any exception yields false. The result goes to the context's
 * AcknowledgeMessageTaskCallbacks methods, so the context passed in must be an Activity
 * implementing that interface.
 */
package com.quatavik.callmy.v2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class RespondToMessageTask extends AsyncTask<Response, Void, Boolean> {

    private final WeakReference<Context> context;
    /**
     * Created in the constructor from the same context, so that context must be able to show a
     * dialog. onPreExecute shows it and onPostExecute dismisses it.
     */
    private final ProgressDialog progressDialog;

    public RespondToMessageTask(Context context) {
        this.context = new WeakReference<>(context);
        progressDialog = new ProgressDialog(context);
    }

    @Override
    protected void onPreExecute() {
        progressDialog.setTitle("Response");
        progressDialog.setMessage("Sending response...");
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Response... responses) {
        // Only the first Response is used; any further arguments are ignored.
        Response response = responses[0];
        URL url;
        HttpURLConnection connection = null;

        try {
            // responseUrl is a path appended to the server base URL, not a full URL.
            url = new URL(Settings.getServerBaseUrl(this.context.get()) + response.getResponseUrl());
            connection = (HttpURLConnection) url.openConnection();
            NetworkHelper.addDefaultHeaders(this.context.get(), connection);
            Log.i("RespondToMessageTask", "Request || " + url.toString());
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setUseCaches(false);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);

            // Create JSON Object
            JSONObject jsonContent = new JSONObject();

            // Null fields are left out of the body rather than sent as JSON null. For example, a
            // Response with only a comment set sends {"comment":"..."}.
            if(response.getFullName() != null) {
                jsonContent.put("fullname", response.getFullName());
            }

            if(response.getEmailAddress() != null) {
                jsonContent.put("emailaddress", response.getEmailAddress());
            }

            if(response.getComment() != null) {
                jsonContent.put("comment", response.getComment());
            }

            if(response.getLocation() != null) {
                jsonContent.put("location", response.getLocation());
            }

            // OutputStreamWriter uses the platform default charset, which on Android is UTF-8,
            // matching the declared content type. close also flushes the body.
            OutputStreamWriter output = new OutputStreamWriter(connection.getOutputStream());
            output.write(jsonContent.toString());
            output.close();

            int statusCode = connection.getResponseCode();
            Log.i("RespondToMessageTask", "Response || " + statusCode);
            // Any status other than 204, including 200, is reported as failure.
            return (statusCode == HttpURLConnection.HTTP_NO_CONTENT);
        } catch (Exception e) {
            Log.e("RespondToMessageTask", "Sending failed", e);
        }
        finally {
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
            callbacks.onAcknowledgeMessageFailure("Please check  you are connected to the internet and try again.");
        }
    }
}
