/*
 * Fetches the list of groups from the server on a background thread and hands the outcome to the
 * screen that started it. doInBackground sends a GET to the server base URL plus the given path,
 * reads the body through readStream, and getResultFromJSON turns the JSON array into Group
 * objects. The HTTP status, or any exception, is folded into a LoadGroupsTaskResult code.
 * onPostExecute then routes that code, on the main thread, to the matching LoadGroupsTaskCallbacks
 * method, which the given Context must implement.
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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadGroupsTask extends AsyncTask<Void, Void, LoadGroupsTaskResult>
{
    /**
     * Held weakly so a pending request does not keep a finished screen in memory; the same object
     * is cast to the callbacks interface in onPostExecute.
     */
    private final WeakReference<Context> context;

    private final String groupsUrl;

    public LoadGroupsTask(Context context, String groupsUrl)
    {
        this.context = new WeakReference<>(context);
        this.groupsUrl = groupsUrl;
    }

    @Override
    protected LoadGroupsTaskResult doInBackground(Void... params)
    {
        LoadGroupsTaskResult loadGroupsTaskResult = null;
        HttpURLConnection httpURLConnection = null;

        try
        {
            // The path is joined to the base by plain concatenation, so any separating slash must
            // come from one of the two strings.
            URL url = new URL(Settings.getServerBaseUrl(context.get()) + groupsUrl);
            httpURLConnection = (HttpURLConnection)url.openConnection();
            httpURLConnection.setRequestMethod("GET");
            Log.i("LoadGroupsTask", "Sending request to || " + url.toString());
            NetworkHelper.addDefaultHeaders(context.get(), httpURLConnection);
            int response = httpURLConnection.getResponseCode();
            Log.i("LoadGroupsTask", "Result || " + response);

            if (response == HttpURLConnection.HTTP_OK)
            {
                String json = readStream(httpURLConnection.getInputStream());
                Log.i("LoadGroupsTask", "JSON || " + json);
                loadGroupsTaskResult = getResultFromJSON(json);
            }
            else if (response == HttpURLConnection.HTTP_GONE || response == HttpURLConnection.HTTP_UNAUTHORIZED)
            {
                loadGroupsTaskResult = new LoadGroupsTaskResult(OperationTaskResultCode.DEVICEREJECTED);
            }
            else
            {
                loadGroupsTaskResult = new LoadGroupsTaskResult(OperationTaskResultCode.FAILURE);
            }
        }
        catch (Exception ex)
        {
            StackTraceElement[] stackTrace = ex.getStackTrace();
            for (StackTraceElement traceElement : stackTrace)
                Log.e("LoadGroupsTask", "ReadStream || " + traceElement.toString());
            loadGroupsTaskResult = new LoadGroupsTaskResult(OperationTaskResultCode.NETWORKFAILURE);
        }
        finally
        {
            if (httpURLConnection != null)
                httpURLConnection.disconnect();
        }

        return loadGroupsTaskResult;
    }

    /**
     * Expects a top-level JSON array in which every element has friendlyName, name and links. A
     * missing key throws JSONException and fails the whole load instead of skipping that group. An
     * empty array yields SUCCESS with an empty list.
     */
    private LoadGroupsTaskResult getResultFromJSON(String json) throws JSONException
    {
        JSONArray jsonArray = new JSONArray(json);
        List<Group> groups = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++)
        {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            Group group = new Group();
            group.setFriendlyName(jsonObject.getString("friendlyName"));
            group.setName(jsonObject.getString("name"));
            JSONArray linksJsonArray = jsonObject.getJSONArray("links");

            // Only a link whose rel is delete is kept and all others are ignored. If two delete
            // links appear, the later href wins; with none, the group's delete URL stays unset.
            for (int j = 0; j < linksJsonArray.length(); j++)
            {
                JSONObject linkObject = linksJsonArray.getJSONObject(j);

                if (linkObject.getString("rel").equals("delete"))
                    group.setDeleteUrl(linkObject.getString("href"));
            }

            groups.add(group);
        }

        return new LoadGroupsTaskResult(groups);
    }

    @Override
    protected void onPostExecute(LoadGroupsTaskResult result)
    {
        // The cast throws ClassCastException if the Context passed in does not implement
        // LoadGroupsTaskCallbacks.
        LoadGroupsTaskCallbacks callbacks = (LoadGroupsTaskCallbacks)context.get();
        // A screen closed and collected while the request ran has nothing left to tell.
        if (callbacks == null) return;

        switch (result.getCode())
        {
            case SUCCESS:
                callbacks.onLoadGroupsSuccess(result);
                break;
            case FAILURE:
            case NETWORKFAILURE:
                callbacks.onLoadGroupsFailure("Failed");
                break;
            case DEVICEREJECTED:
                callbacks.onDeviceRejected();
                break;
        }
    }

    /**
     * Rejoins the body line by line with a newline after each line. On a read error it returns
     * null, which makes the JSONArray constructor in getResultFromJSON throw, so the load ends as
     * NETWORKFAILURE.
     */
    private String readStream(InputStream inputStream)
    {
        String result = "";
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null)
                result += line + "\n";
        }
        catch (IOException ex)
        {
            StackTraceElement[] stackTrace = ex.getStackTrace();

            for (StackTraceElement traceElement : stackTrace)
            {
                Log.e("LoadGroupsTask", "ReadStream || " + traceElement.toString());
            }

            return null;
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException ex)
                {
                    for (StackTraceElement traceElement : ex.getStackTrace())
                    {
                        Log.e("LoadGroupsTask", "ReadStream || " + "Error while closing Reader");
                    }
                }
            }
        }

        return result;
    }
}
