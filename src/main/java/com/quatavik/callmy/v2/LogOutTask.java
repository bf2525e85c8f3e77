package com.quatavik.callmy.v2;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends DELETE to /api/v2/users and reports to the Context, which must implement
 * LogOutTaskCallbacks.
 */
public class LogOutTask extends AsyncTask<Void, Void, LogOutTaskResult> {

    // Maintain a weak reference to the context so that in case it
    // is destroyed or re-created, there are no leaks.
    private final WeakReference<Context> context;

    /**
     * The caller supplies the weak reference, so the task never holds the Context strongly.
     */
    public LogOutTask(WeakReference<Context> context) {
        this.context = context;
    }

    @Override
    protected LogOutTaskResult doInBackground(Void... params) {

        HttpURLConnection connection = null;

        try
        {
            URL url = new URL(Settings.getServerBaseUrl(context.get()) + "/api/v2/users");
            Log.i("LogOutTask", "Sending request to || " + url.toString());

            connection = (HttpURLConnection) url.openConnection();

            NetworkHelper.addDefaultHeaders(context.get(), connection);
            connection.setRequestMethod("DELETE");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);

            // Get the response code
            int statusCode = connection.getResponseCode();
            Log.i("LogOutTask", "Response || " + statusCode);

            // The body is read before the status is checked. HttpURLConnection throws IOException
            // here for 4xx and 5xx responses, which reach the catch and give failure.
            String content = Utils.streamToString(connection.getInputStream());

            Log.i("LogOutTask", "Content || " + content);

            // Only 204 counts as success; a 200 with a body is reported as failure.
            if (statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
                return new LogOutTaskResult(true);
            }
            else
            {
                // Log out failed.
                return new LogOutTaskResult(false);
            }

        }
        catch (IOException exception) {
            // Only IOException is caught here; other exceptions propagate.
            Log.e("LogOutTask", String.valueOf(exception.getMessage()));
            return new LogOutTaskResult(false);
        }
        finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(LogOutTaskResult result) {

        // Runs on the main thread and calls one of the two callbacks while the screen is there.
        LogOutTaskCallbacks callbacks = (LogOutTaskCallbacks) context.get();
        // A screen closed and collected while the request ran has nothing left to tell.
        if (callbacks == null) return;

        Log.i("LogOutTask", "Processing Status || " + result.getSuccessful());
        if (result.getSuccessful())
            callbacks.onLogOutSuccess();
        else
            callbacks.onLogOutFailure();
    }
}
