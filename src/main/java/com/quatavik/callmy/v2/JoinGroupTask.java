/*
 * Joins a group by name: on a background thread it POSTs the JSON body {"name": groupId} to the
 * server's /api/v2/groups endpoint and maps the reply to a JoinGroupTaskResult. A 200 becomes
 * success carrying the reply's friendlyName, a 404 becomes notFound, and any other code or
 * exception becomes failed. The context supplies the base URL and default headers, and
 * onPostExecute casts it to JoinGroupTaskCallbacks to report exactly one outcome on the UI thread.
 */
package com.quatavik.callmy.v2;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class JoinGroupTask extends AsyncTask<Void, Void, JoinGroupTaskResult> {

    private final String groupId;
    /**
     * Weak, so a running request does not keep the screen alive; the same context must implement
     * JoinGroupTaskCallbacks because onPostExecute casts it.
     */
    private final WeakReference<Context> ctxref;

    public JoinGroupTask(Context ctx, String groupId){
        this.groupId = groupId;
        this.ctxref = new WeakReference<Context>(ctx);
    }

    @Override
    protected void onPreExecute(){
    }

    @Override
    protected JoinGroupTaskResult doInBackground(Void... params) {

        JoinGroupTaskResult result;

        // Exceptions that AddFollow logs and rethrows end here as a failed result, so
        // onPostExecute always receives a non-null result.
        try {
            result = AddFollow(groupId);
        } catch (Exception ignored) {
            result = new JoinGroupTaskResult("failed");
        }

        return result;
    }

    public JoinGroupTaskResult AddFollow(String groupId) throws Exception {
        HttpURLConnection conn = null;
        JoinGroupTaskResult result;
        try {
            URL url = new URL(Settings.getServerBaseUrl(ctxref.get()) + "/api/v2/groups");

            conn = (HttpURLConnection) url.openConnection();

            NetworkHelper.addDefaultHeaders(ctxref.get(), conn);

            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches (false);
            // Both the connect and the read wait are limited to 30000 ms, 30 seconds each.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "application/json");

            JSONObject jsonParam = new JSONObject();
            jsonParam.put("name", groupId);

            OutputStreamWriter os = new OutputStreamWriter(conn.getOutputStream());
            os.write(jsonParam.toString());
            os.flush();
            os.close();

            // Reading the response code completes the request and blocks until the status arrives
            // or the read timeout expires.
            int resCode = conn.getResponseCode();
            Log.i("JoinGroupTask", "Response || " + resCode);

            if (resCode == HttpURLConnection.HTTP_OK) {

                String responseText = Utils.streamToString(conn.getInputStream());

                JSONObject json = new JSONObject(responseText);
                // A missing friendlyName key throws a JSONException, which is rethrown below and
                // turned into a failed result, even though the server answered 200.
                String friendlyName = json.getString("friendlyName");
                result = new JoinGroupTaskResult("success", friendlyName);

            } else if (resCode == HttpURLConnection.HTTP_NOT_FOUND) {
                result = new JoinGroupTaskResult("notFound");
            } else {
                // other failed response code, log the response
                String error = Utils.streamToString(conn.getErrorStream());
                Log.e("JoinGroupTask", error);

                result = new JoinGroupTaskResult("failed");
            }
        } catch(Exception e) {
            // log the exception and throw to be handled elsewhere
            Log.e("JoinGroupTask", String.valueOf(e.getMessage()));
            throw e;
        } finally {
            // Runs on the normal return and on the rethrow, so the connection is released either
            // way.
            if(conn != null) {
                conn.disconnect();
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(JoinGroupTaskResult result) {
        JoinGroupTaskCallbacks callbacks = (JoinGroupTaskCallbacks) ctxref.get();
        // A screen closed and collected while the request ran has nothing left to tell.
        if (callbacks == null) return;

        if (result.getIsSuccessful()) {
            callbacks.onSuccess(result.getChannelName());
        } else if (result.getIsNotFound()) {
            callbacks.onNotFound();
        } else {
            // Any status other than success or notFound, including the catch-all failed, lands
            // here.
            callbacks.onFailure("Failed to follow this CallMy ID. Please check the value and that you are connected to the internet and try again.");
        }
    }
}
