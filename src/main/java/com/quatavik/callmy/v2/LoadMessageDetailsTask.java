/*
 * Fetches one message's details as JSON in the background and builds a Message from them for the
 * calling screen. doInBackground sends a GET to the given URL and reads the body with readStream.
 * It then maps required fields, optional fields and the links array onto a Message and wraps it in
 * a LoadMessageDetailsTaskResult. onPreExecute and onPostExecute, both on the main thread, report
 * the start and the outcome through LoadMessageDetailsTaskCallbacks, which the Context must
 * implement.
 */
package com.quatavik.callmy.v2;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadMessageDetailsTask extends AsyncTask<Void, Void, LoadMessageDetailsTaskResult>
{
    /**
     * Held as a strong reference, so the screen stays reachable until the task finishes and
     * onPostExecute needs no null check.
     */
    private final Context mContext;
    private final String mMessageDetailsUrl;

    /**
     * The URL is used whole, not appended to the server base URL as in the other load tasks.
     */
    public LoadMessageDetailsTask(Context context, String messageDetailsUrl)
    {
        this.mContext = context;
        this.mMessageDetailsUrl = messageDetailsUrl;
    }

    @Override
    protected void onPreExecute()
    {
        LoadMessageDetailsTaskCallbacks callbacks = (LoadMessageDetailsTaskCallbacks)mContext;
        callbacks.onLoadMessageDetailsStarted();
    }

    @Override
    protected LoadMessageDetailsTaskResult doInBackground(Void... voids)
    {
        LoadMessageDetailsTaskResult loadMessageDetailsResult = null;
        HttpURLConnection httpURLConnection = null;

        try
        {
            URL url = new URL(mMessageDetailsUrl);
            httpURLConnection = (HttpURLConnection)url.openConnection();
            Log.i("LoadMessageDetailsTask", "Sending request to || " + url.toString());
            NetworkHelper.addDefaultHeaders(mContext, httpURLConnection);
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setRequestProperty("Content-Length", "0");
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setConnectTimeout(30000);
            httpURLConnection.setReadTimeout(30000);

            int response = httpURLConnection.getResponseCode();
            Log.i("LoadMessageDetailsTask", "Response || " + response);

            // Only 200 is parsed; any other status, including 401 or 410, becomes FAILURE, with no
            // device-rejected path.
            if (response == HttpURLConnection.HTTP_OK)
            {
                String json = readStream(httpURLConnection.getInputStream());
                Log.i("LoadMessagesTask", "JSON || " + json);

                // Dates are read as UTC because the pattern carries no zone. parse reads from the
                // start and ignores trailing text, so fractional seconds or a zone suffix after
                // the seconds are dropped rather than rejected. A value that does not match throws
                // ParseException, which is caught below as FAILURE.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                JSONObject jsonObject = new JSONObject(json);
                Message message = new Message();
                // id, isRead, dateSent, type and the four acknowledgement and response flags are
                // required; getInt, getBoolean or getString throws JSONException when one is
                // missing, failing the whole load.
                message.setId(jsonObject.getInt("id"));
                message.setIsRead(jsonObject.getBoolean("isRead"));
                message.setDateSent(sdf.parse(jsonObject.getString("dateSent")));
                message.setType(jsonObject.getInt("type"));

                // isNull is true both for an absent key and for JSON null, so each optional field
                // is either set or left at the Message default.
                if (!jsonObject.isNull("title"))
                    message.setTitle(jsonObject.getString("title"));

                message.setRequireAcknowledgement(jsonObject.getBoolean("requireAcknowledgement"));
                message.setHasAcknowledged(jsonObject.getBoolean("hasAcknowledged"));
                message.setRequireResponse(jsonObject.getBoolean("requireResponse"));
                message.setHasResponded(jsonObject.getBoolean("hasResponded"));

                if (!jsonObject.isNull("responseRequireFullName"))
                    message.setResponseRequireFullName(jsonObject.getBoolean("responseRequireFullName"));

                if (!jsonObject.isNull("responseFullName"))
                    message.setResponseFullName(jsonObject.getString("responseFullName"));

                if (!jsonObject.isNull("responseRequireEmailAddress"))
                    message.setResponseRequireEmailAddress(jsonObject.getBoolean("responseRequireEmailAddress"));

                if (!jsonObject.isNull("responseEmailAddress"))
                    message.setResponseEmailAddress(jsonObject.getString("responseEmailAddress"));

                if (!jsonObject.isNull("responseRequireComment"))
                    message.setResponseRequireComment(jsonObject.getBoolean("responseRequireComment"));

                if (!jsonObject.isNull("responseRequireLocation"))
                    message.setResponseRequireLocation(jsonObject.getBoolean("responseRequireLocation"));

                // links itself is required, but each rel is optional: content, status, acknowledge
                // and respond fill their URLs and other rels are ignored. A repeated rel keeps the
                // later href.
                JSONArray linksJsonArray = jsonObject.getJSONArray("links");
                for (int j = 0; j < linksJsonArray.length(); j++)
                {
                    JSONObject linkObject = linksJsonArray.getJSONObject(j);
                    if (linkObject.getString("rel").equals("content"))
                        message.setContentUrl(linkObject.getString("href"));
                    else if (linkObject.getString("rel").equals("status"))
                        message.setStatusUrl(linkObject.getString("href"));
                    else if (linkObject.getString("rel").equals("acknowledge"))
                        message.setAcknowledgeUrl(linkObject.getString("href"));
                    else if (linkObject.getString("rel").equals("respond"))
                        message.setResponseUrl(linkObject.getString("href"));
                }

                loadMessageDetailsResult = new LoadMessageDetailsTaskResult(message);
            }
            else
            {
                loadMessageDetailsResult = new LoadMessageDetailsTaskResult(OperationTaskResultCode.FAILURE);
            }
        }
        catch (Exception ex)
        {
            Log.e("LoadMessageDetailsTask", String.valueOf(ex.getMessage()));
            loadMessageDetailsResult = new LoadMessageDetailsTaskResult(OperationTaskResultCode.FAILURE);
        }
        finally
        {
            if (httpURLConnection != null)
                httpURLConnection.disconnect();
        }

        return loadMessageDetailsResult;
    }

    @Override
    protected void onPostExecute(LoadMessageDetailsTaskResult result)
    {
        // The cast throws ClassCastException if the Context does not implement
        // LoadMessageDetailsTaskCallbacks; only SUCCESS or FAILURE can reach the switch.
        LoadMessageDetailsTaskCallbacks callbacks = (LoadMessageDetailsTaskCallbacks)mContext;

        switch (result.getCode())
        {
            case SUCCESS:
                callbacks.onLoadMessageDetailsSuccess(result.getMessage());
                break;
            case FAILURE:
                callbacks.onLoadMessageDetailsFailure("Failed");
                break;
        }
    }

    /**
     * Rejoins the body line by line with a newline after each line. On a read error it returns
     * null; the JSONObject constructor then throws, so the load ends as FAILURE.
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
                Log.e("MessagesLoader", "ReadStream || " + traceElement.toString());
            }

            return null;
        }
        finally
        {
            // Closing the reader also closes the connection's input stream; a close error is only
            // logged, and the text read so far is still returned.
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
                        Log.e("MessagesLoader", "ReadStream || " + "Error while closing Reader");
                    }
                }
            }
        }

        return result;
    }
}
