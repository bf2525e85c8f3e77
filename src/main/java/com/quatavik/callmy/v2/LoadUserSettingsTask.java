/*
 * Fetches the user's settings from the server on a background thread and hands them to the screen
 * that started it. The context given to the constructor must implement
 * LoadUserSettingsTaskCallbacks. onPreExecute tells it the load started. doInBackground sends a
 * GET to the server base URL plus the relative path and parses the JSON body into UserSettings,
 * including its link URLs. onPostExecute then reports success or failure on the main thread. A
 * non-200 status, a missing JSON key and an unparsable timestamp each end as a FAILURE result
 * rather than an exception.
 */
package com.quatavik.callmy.v2;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadUserSettingsTask extends AsyncTask<Void, Void, LoadUserSettingsTaskResult> {

    // Maintain a weak reference to the context so that in case it
    // is destroyed or re-created, there are no leaks.
    private final WeakReference<Context> context;

    // URL
    private final String settingsUrl;

    /**
     * Reads the notificationsMutedUntil value as UTC when it has no zone suffix.
     * DateFormat.parse(String) stops where the pattern ends, so trailing text such as fractional
     * seconds is ignored.
     */
    private final SimpleDateFormat mSdf;

    public LoadUserSettingsTask(Context context, String settingsUrl) {
        this.context = new WeakReference<>(context);
        this.settingsUrl = settingsUrl;
        mSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        mSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    protected void onPreExecute() {
        LoadUserSettingsTaskCallbacks callback = (LoadUserSettingsTaskCallbacks) context.get();
        callback.onLoadSettingsStarted();
    }

    @Override
    protected LoadUserSettingsTaskResult doInBackground(Void... params) {

        HttpURLConnection connection = null;

        try
        {
            // The base URL is read when the task runs, not when it is built, and the path is
            // joined with no separator added.
            URL url = new URL(Settings.getServerBaseUrl(context.get()) + this.settingsUrl);

            connection = (HttpURLConnection) url.openConnection();

            Log.i("LoadSettingsTask", "Sending request to || " + url);

            NetworkHelper.addDefaultHeaders(context.get(), connection);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Length", "0");
            connection.setUseCaches(false);
            // Both limits are 30000 ms: up to 30 s to connect and 30 s for each blocking read.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);

            // Get the response code
            int statusCode = connection.getResponseCode();
            Log.i("LoadSettingsTask", "Response || " + statusCode);

            // Only 200 counts; any other status, including other 2xx codes, becomes FAILURE
            // without the body being read.
            if (statusCode == HttpURLConnection.HTTP_OK) {

                String content = readStream(connection.getInputStream());

                Log.i("LoadRootTask", "Result || " + content);

                JSONObject json = new JSONObject(content);
                UserSettings settings = new UserSettings();
                // getBoolean throws if either key is missing or not boolean-like, and the catch
                // turns that into FAILURE.
                settings.setIsSharingLocation(json.getBoolean("isSharingLocation"));
                settings.setHasMutedNotifications(json.getBoolean("hasMutedNotifications"));

                // A missing key or a JSON null leaves the mute-until date unset, since isNull is
                // true for both.
                if (!json.isNull("notificationsMutedUntil"))
                    settings.setNotificationsMutedUntil(mSdf.parse(json.getString("notificationsMutedUntil")));

                JSONArray links = json.getJSONArray("links");

                // Rels are matched exactly and case-sensitively, and unknown rels are skipped. A
                // repeated rel overwrites the earlier href, so the last one wins. An item without
                // rel throws, which gives FAILURE.
                for (int i = 0; i < links.length(); i++) {

                    JSONObject linkItem = links.getJSONObject(i);

                    if (linkItem.getString("rel").equals("groups"))
                        settings.setGroupsUrl(linkItem.getString("href"));
                    else if (linkItem.getString("rel").equals("sharinglocation"))
                        settings.setSharingLocationUrl(linkItem.getString("href"));
                    else if (linkItem.getString("rel").equals("mutenotifications"))
                        settings.setMuteNotificationsUrl(linkItem.getString("href"));
                }

                return new LoadUserSettingsTaskResult(settings);
            }
            else
            {
                return new LoadUserSettingsTaskResult(OperationTaskResultCode.FAILURE);
            }
        }
        catch (Exception exception) {
            // Catching Exception turns JSON and date parsing errors into FAILURE as well, and the
            // finally still disconnects.
            Log.e("LoadSettingsTask", String.valueOf(exception.getMessage()));
            return new LoadUserSettingsTaskResult(OperationTaskResultCode.FAILURE);
        }
        finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(LoadUserSettingsTaskResult result) {
        LoadUserSettingsTaskCallbacks callbacks = (LoadUserSettingsTaskCallbacks) context.get();
        // A screen closed and collected while the request ran has nothing left to tell.
        if (callbacks == null) return;
        // Codes other than SUCCESS and FAILURE match no case, so no callback runs for them.
        switch (result.getCode()) {
            case SUCCESS:
                callbacks.onLoadSettingsSuccess(result.getSettings());
                break;
            case FAILURE:
                callbacks.onLoadSettingsFailure("Failed to load settings");
                break;
        }
    }

    /**
     * Joins the body line by line and ends every line, the last included, with a newline, so CRLF
     * bodies come back with LF only. The reader uses the platform default charset. On IOException
     * it logs each stack frame and returns null instead of the text.
     */
    private String readStream(InputStream is) {

        BufferedReader bufferedReader = null;

        try {

            String content = "", line;
            bufferedReader = new BufferedReader(new InputStreamReader(is));
            while ((line = bufferedReader.readLine()) != null)
                content += line + "\n";

            return content;

        } catch (IOException e) {
            for (StackTraceElement element : e.getStackTrace())
                Log.e("MessagesLoader", "ReadStream || " + element.toString());
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    for (StackTraceElement element : e.getStackTrace())
                        Log.e("MessagesLoader", "ReadStream || Error while closing Reader");
                }
            }
        }

        return null;
    }
}
