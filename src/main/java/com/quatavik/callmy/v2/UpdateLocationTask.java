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
 * POSTs a background location fix to /api/v2/location while the user shares their location.
 * Nothing is reported back; a failed upload is only logged.
 */
public class UpdateLocationTask extends AsyncTask<Location, Void, Boolean> {

    private final WeakReference<Context> context;

    public UpdateLocationTask(WeakReference<Context> context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Location... locations) {
        // Only the first Location is sent. Any further arguments are ignored.
        Location location = locations[0];
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(Settings.getServerBaseUrl(context.get()) + "/api/v2/location");
            urlConnection = (HttpURLConnection) url.openConnection();
            Log.i("UpdateLocationTask", "Sending request to || " + url);

            NetworkHelper.addDefaultHeaders(context.get(), urlConnection);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);

            JSONObject dataToSend = new JSONObject();
            dataToSend.put("latitude", location.getLatitude());
            dataToSend.put("longitude", location.getLongitude());
            dataToSend.put("accuracy", location.getAccuracy());
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
            outputStreamWriter.write(dataToSend.toString());
            outputStreamWriter.close();

            final int statusCode = urlConnection.getResponseCode();
            Log.i("UpdateLocationTask", "Result || " + statusCode);
            // Success means exactly 204.
            return (statusCode == HttpURLConnection.HTTP_NO_CONTENT);
        } catch (Exception e) {
            // This includes a context that was collected before the task ran.
            for (StackTraceElement element : e.getStackTrace()) {
                Log.e("UpdateLocationTask", "ReadStream || " + element.toString());
            }
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return false;
    }
}
