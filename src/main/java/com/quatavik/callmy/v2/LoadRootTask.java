/*
 * Fetches the root document at /api/v3/root and reports its links and SOS features to the Context,
 * which must implement LoadRootTaskCallbacks. Before the request, onPreExecute shows any copy held
 * by RootTaskCache with fromCache true, then signals that loading has started. doInBackground
 * passes a 200 body to the cache and parses it, and it maps 401 and 410 to a device rejection.
 * onPostExecute then routes each result code to one callback. The cached path and the network path
 * share getResultFromJSON.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadRootTask extends AsyncTask<Void, Void, LoadRootTaskResult> {
    /**
     * Held weakly, so get() returns null once the Context is collected.
     */
    private final WeakReference<Context> context;
    private final RootTaskCache mCache;

    public LoadRootTask(Context c) {
        context = new WeakReference<>(c);
        mCache = new RootTaskCache(c);
    }

    /**
     * Runs on the main thread before doInBackground. Errors while reading or parsing the cache are
     * swallowed so that a bad copy is skipped. onLoadRootStarted is still called, and always after
     * any cached success.
     */
    @Override
    protected void onPreExecute() {
        LoadRootTaskCallbacks callbacks = (LoadRootTaskCallbacks) context.get();

        try {
            String cache = mCache.Get();

            if(cache != null) {
                callbacks.onLoadRootSuccess(getResultFromJSON(cache), true);
            }
        }
        catch(Exception e) {

        }
        callbacks.onLoadRootStarted();
    }

    /**
     * Status mapping: 200 parses to SUCCESS, 401 or 410 gives DEVICEREJECTED, and any other status
     * gives FAILURE. Any exception, including a JSON error while parsing a 200 body, becomes
     * NETWORKFAILURE.
     */
    @Override
    protected LoadRootTaskResult doInBackground(Void... params) {
        HttpURLConnection conn = null;

        try {
            URL url = new URL(Settings.getServerBaseUrl(context.get()) + "/api/v3/root");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");

            Log.i("LoadRootTask", "Sending request to || " + url);
            NetworkHelper.addDefaultHeaders(context.get(), conn);

            int responseCode = conn.getResponseCode();
            Log.i("LoadRootTask", "Result || " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String json = readStream(conn.getInputStream());
                Log.i("LoadRootTask", "JSON || " + json);

                // Update cache
                mCache.Set(json);

                // Parsing follows the cache update, so a parse error here still goes to the catch
                // and returns NETWORKFAILURE after Set has run.
                return getResultFromJSON(json);
            }

            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_GONE) {
                return new LoadRootTaskResult(OperationTaskResultCode.DEVICEREJECTED);
            }

            return new LoadRootTaskResult(OperationTaskResultCode.FAILURE);
        } catch (Exception e) {
            for(StackTraceElement s : e.getStackTrace())  {
                Log.e("LoadRootTask", "ReadStream || " + s.toString());
            }
            return new LoadRootTaskResult(OperationTaskResultCode.NETWORKFAILURE);
        }
        finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Requires a links array and a features.sos object holding canActivateSOS, canActivateSOSTimer
     * and phoneNumber, and a missing one throws JSONException. The active-SOS, timer and check-in
     * flags are set only when their link is present. For example, links [{rel: sos, href: /s}]
     * give hasActiveSOS true and sosUrl /s, while without that link the flag stays false and the
     * URL null. Unknown rels are ignored.
     */
    private LoadRootTaskResult getResultFromJSON(String json) throws JSONException {
        JSONObject root = new JSONObject(json);

        LoadRootTaskResult result = new LoadRootTaskResult();

        // Links
        JSONArray jsonLinks = root.getJSONArray("links");
        for (int i = 0; i < jsonLinks.length(); i++) {
            JSONObject jsonLink = jsonLinks.getJSONObject(i);

            String rel = jsonLink.getString("rel");

            if (rel.equals("joingroup")) {
                result.setJoinGroupUrl(jsonLink.getString("href"));
            } else if (rel.equals("activatesos")) {
                result.setActivateSOSUrl(jsonLink.getString("href"));
            } else if (rel.equals("messages")) {
                result.setMessagesUrl(jsonLink.getString("href"));
            } else if (rel.equals("settings")) {
                result.setSettingsUrl(jsonLink.getString("href"));
            } else if (rel.equals("sos")) {
                result.setHasActiveSOS(true);
                result.setSOSUrl(jsonLink.getString("href"));
            } else if (rel.equals("sostimer")) {
                result.setHasActiveSOSTimer(true);
                result.setSOSTimerUrl(jsonLink.getString("href"));
            }
            else if(rel.equals("checkin")) {
                result.setCheckInRequired(true);
                result.setCheckInUrl(jsonLink.getString("href"));
            }
        }

        JSONObject jsonFeatures = root.getJSONObject("features");
        JSONObject jsonSos = jsonFeatures.getJSONObject("sos");

        result.setCanActivateSOS(jsonSos.getBoolean("canActivateSOS"));
        result.setCanActivateSOSTimer(jsonSos.getBoolean("canActivateSOSTimer"));
        result.setSOSPhoneNumber(jsonSos.getString("phoneNumber"));

        return result;
    }

    /**
     * A code with no case here triggers no callback. Both failure kinds go to onLoadRootFailure
     * with the same fixed text.
     */
    @Override
    protected void onPostExecute(LoadRootTaskResult result) {
        LoadRootTaskCallbacks callbacks = (LoadRootTaskCallbacks) context.get();

        switch(result.getCode()) {
            case SUCCESS:
                callbacks.onLoadRootSuccess(result, false);
                break;

            case FAILURE:
            case NETWORKFAILURE:
                callbacks.onLoadRootFailure("Failed");
                break;

            case DEVICEREJECTED:
                callbacks.onDeviceRejected();
                break;

        }
    }

    /**
     * Appends a newline after every line and returns null if reading fails.
     */
    private String readStream(InputStream in) {
        BufferedReader reader = null;
        String json = "";
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            while ((line = reader.readLine()) != null) {
                json += line + "\n";
            }
        } catch (IOException e) {
            for(StackTraceElement s : e.getStackTrace())  {
                Log.e("LoadRootTask", "ReadStream || " + s.toString());
            }

            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    for(StackTraceElement s : e.getStackTrace())  {
                        Log.e("LoadRootTask", "ReadStream || " + "Error while closing Reader");
                    }
                }
            }
        }
        return json;
    }
}
