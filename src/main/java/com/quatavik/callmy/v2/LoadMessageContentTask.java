/*
 * Downloads a message's raw content bytes in the background and reports them to the calling
 * screen. onPreExecute announces the start, and doInBackground issues a GET to the server base URL
 * plus the message's content URL, copying the whole body into memory. onPostExecute routes the
 * result to LoadMessageContentTaskCallbacks, which the given Context must implement.
 */
package com.quatavik.callmy.v2;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class LoadMessageContentTask extends AsyncTask<Void, Void, LoadMessageContentTaskResult>
{
    private final WeakReference<Context> context;
    private final Message message;

    public LoadMessageContentTask(Context context, Message message)
    {
        this.context = new WeakReference<>(context);
        this.message = message;
    }

    @Override
    protected void onPreExecute()
    {
        // Runs on the main thread before doInBackground; the cast throws ClassCastException if the
        // Context does not implement the callbacks interface.
        LoadMessageContentTaskCallbacks callbacks = (LoadMessageContentTaskCallbacks)context.get();
        callbacks.onLoadMessageContentStarted();
    }

    @Override
    protected LoadMessageContentTaskResult doInBackground(Void... voids)
    {
        LoadMessageContentTaskResult loadMessageContentTaskResult = null;
        HttpURLConnection httpURLConnection = null;

        try
        {
            URL url = new URL(Settings.getServerBaseUrl(context.get()) + message.getContentUrl());

            httpURLConnection = (HttpURLConnection)url.openConnection();
            Log.i("LoadMessageContentTask", "Sending request for message " + message.getId() + " to || " + url.toString());
            NetworkHelper.addDefaultHeaders(context.get(), httpURLConnection);
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setRequestProperty("Content-Length", "0");
            httpURLConnection.setUseCaches(false);
            // Each timeout is 30000 ms, so a stalled connect, or a gap of more than 30 seconds
            // between reads, throws and is reported as FAILURE.
            httpURLConnection.setConnectTimeout(30000);
            httpURLConnection.setReadTimeout(30000);

            int response = httpURLConnection.getResponseCode();
            Log.i("LoadMessageContentTask", "Response || " + response);

            // Every status other than 200, including 401 or 410, becomes FAILURE here; this task
            // has no device-rejected path.
            if (response == HttpURLConnection.HTTP_OK)
            {
                InputStream stream = httpURLConnection.getInputStream();
                byte[] dataBytes = getBytesFromInputStream(stream);
                loadMessageContentTaskResult = new LoadMessageContentTaskResult(dataBytes);
            }
            else
            {
                loadMessageContentTaskResult = new LoadMessageContentTaskResult(OperationTaskResultCode.FAILURE);
            }
        }
        catch (Exception ex)
        {
            Log.e("LoadMessageContentTask", String.valueOf(ex.getMessage()));
            loadMessageContentTaskResult = new LoadMessageContentTaskResult(OperationTaskResultCode.FAILURE);
        }
        finally
        {
            if (httpURLConnection != null)
                httpURLConnection.disconnect();
        }

        return loadMessageContentTaskResult;
    }

    @Override
    protected void onPostExecute(LoadMessageContentTaskResult result)
    {
        LoadMessageContentTaskCallbacks callbacks = (LoadMessageContentTaskCallbacks)context.get();
        // A screen closed and collected while the request ran has nothing left to tell.
        if (callbacks == null) return;

        switch (result.getCode())
        {
            case SUCCESS:
                callbacks.onLoadMessageContentSuccess(result.getContent());
                break;
            case FAILURE:
                callbacks.onLoadMessageContentFailure("Failed");
                break;
        }
    }

    /**
     * Copies the stream to its end into one array, reading up to 65535 bytes per call. For
     * example, a 100000-byte body takes at least two reads before read returns -1. The stream is
     * not closed here, and the whole body is held in memory.
     */
    private byte[] getBytesFromInputStream(InputStream inputStream) throws IOException
    {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 65535;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1)
        {
            byteBuffer.write(buffer, 0, len);
        }

        byteBuffer.flush();
        return byteBuffer.toByteArray();
    }
}
