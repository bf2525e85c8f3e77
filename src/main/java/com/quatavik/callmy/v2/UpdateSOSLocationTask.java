/*
 * Sends one location fix per execution as a JSON POST. doInBackground joins the Settings base URL
 * with updateUrl, adds the shared default headers, and writes latitude, longitude and accuracy.
 * The result is true only for 204. The context is held weakly, and UpdateLocationTask reuses this
 * class with a fixed path.
 */
package com.quatavik.callmy.v2;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * POSTs a location to the active SOS's update URL. Nothing is reported back; the next location
 * result simply sends again.
 */
public class UpdateSOSLocationTask extends AsyncTask<Location, Void, Boolean> {

    private final WeakReference<Context> context;
    private final String updateUrl;
    /**
     * Taken from the runtime class, so a subclass such as UpdateLocationTask logs under its own
     * name.
     */
    private final String tag = getClass().getSimpleName();

    public UpdateSOSLocationTask(Context context, String updateUrl) {
        // Held weakly so a pending send does not keep a finished screen or service in memory.
        this.context = new WeakReference<>(context);
        this.updateUrl = updateUrl;
    }

    @Override
    protected Boolean doInBackground(Location... locations) {
        // Only the first Location is sent. Any further arguments are ignored.
        Location location = locations[0];
        HttpURLConnection urlConnection = null;

        try {
            // updateUrl is a path appended to the server base URL.
            URL url = new URL(Settings.getServerBaseUrl(context.get()) + this.updateUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            Log.i(this.tag, "Sending request to || " + url);

            NetworkHelper.addDefaultHeaders(context.get(), urlConnection);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            urlConnection.setUseCaches(false);

            // For the fix 59.91, 10.75 with accuracy 8, the body is
            // {"latitude":59.91,"longitude":10.75,"accuracy":8}, since the JSON encoder writes
            // integral doubles without a fraction.
            JSONObject dataToSend = new JSONObject();
            dataToSend.put("latitude", location.getLatitude());
            dataToSend.put("longitude", location.getLongitude());
            dataToSend.put("accuracy", location.getAccuracy());
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
            outputStreamWriter.write(dataToSend.toString());
            outputStreamWriter.close();

            // Reading the code sends the body and waits for the server's answer.
            final int statusCode = urlConnection.getResponseCode();
            Log.i(this.tag, "Result || " + statusCode);
            // Success means exactly 204.
            return (statusCode == HttpURLConnection.HTTP_NO_CONTENT);
        } catch (Exception e) {
            // Each stack frame is logged on its own line; the exception message itself is not
            // logged.
            for (StackTraceElement element : e.getStackTrace()) {
                Log.e(this.tag, "ReadStream || " + element.toString());
            }
        } finally {
            // Disconnects on every path once a connection was opened, including the success
            // return.
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        // Only an exception reaches this line.
        return false;
    }
}
