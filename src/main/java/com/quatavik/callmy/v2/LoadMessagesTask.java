/*
 * Loads a list of messages from the server in the background and reports it to the given Context,
 * which must implement LoadMessagesTaskCallbacks. A copy of the last successful response body is
 * kept in a private app file. The constructor parses that copy and passes it to onSuccess at once,
 * so a caller may get onSuccess twice: first from the cache, then from the network. doInBackground
 * fetches the list, rewrites the cache and parses the body, and onPostExecute routes the result to
 * onSuccess or onFailure. Both paths share getMessagesFromJson and its UTC date parser.
 */
package com.quatavik.callmy.v2;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadMessagesTask extends AsyncTask<Void, Void, LoadMessagesTaskResult> {
    /**
     * Held weakly so a running task does not keep a closed screen alive, which means get() may
     * return null once the Context is collected.
     */
    private final WeakReference<Context> context;
    /**
     * Appended directly to the server base URL in doInBackground with no separator inserted
     * between them.
     */
    private final String messagesUrl;
    /**
     * Cache file in the app's private files directory, used by the constructor, doInBackground and
     * clearCache.
     */
    private static final String cacheFileName = "messages.v3.json";
    private final SimpleDateFormat sdf;

    public LoadMessagesTask(Context c, String messagesUrl) {
        context = new WeakReference<>(c);
        this.messagesUrl = messagesUrl;
        // The pattern has no zone or fraction, and parse reads from the start and ignores trailing
        // text, so a suffix such as fractional seconds does not fail; times are always read as
        // UTC.
        this.sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Cached messages are delivered synchronously on the constructing thread, before execute
        // runs. Any failure here, such as missing callbacks or an unreadable or malformed cache,
        // is swallowed, so a bad cache only skips this early delivery.
        if(isFilePresent(c, cacheFileName)){
            try{
                // Throws ClassCastException, which the catch below swallows, if the Context does
                // not implement the callbacks interface.
                LoadMessagesTaskCallbacks callbacks = (LoadMessagesTaskCallbacks) context.get();

                String cache = read(c, cacheFileName);
                List<Message> messages = getMessagesFromJson(cache);

                callbacks.onSuccess(messages);
            }
            catch(Exception e){

            }
        }
    }

    /**
     * Removes the cached body so that the next task constructed has nothing to show before its
     * request finishes. The result of delete is not checked.
     */
    public static void clearCache(Context c) {
        if(isFilePresent(c, cacheFileName)) {
            String filepath = c.getFilesDir().getAbsolutePath() + "/" + cacheFileName;
            File file = new File(filepath);
            file.delete();
        }
    }

    /**
     * Runs on a worker thread. Only HTTP 200 counts as success. Any other status, and any
     * exception from connecting, reading, writing the cache or parsing, yields FAILURE after the
     * stack frames are logged.
     */
    @Override
    protected LoadMessagesTaskResult doInBackground(Void... args) {
        HttpURLConnection conn = null;

        try {
            URL url = new URL(Settings.getServerBaseUrl(context.get()) + messagesUrl);
            conn = (HttpURLConnection)url.openConnection();

            Log.i("LoadMessagesTask", "Sending request to || " + url.toString());
            NetworkHelper.addDefaultHeaders(context.get(), conn);

            int responseCode = conn.getResponseCode();
            Log.i("LoadMessagesTask", "Result || " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String json = readStream(conn.getInputStream());
                Log.i("LoadMessagesTask", "JSON || " + json);

                // The cache is written before parsing, so it holds this body even when parsing it
                // then fails. If readStream returned null, create leaves an empty file.
                create(context.get(), cacheFileName, json);
                List<Message> messages = getMessagesFromJson(json);

                return new LoadMessagesTaskResult(messages);
            }

            return new LoadMessagesTaskResult(OperationTaskResultCode.FAILURE);
        } catch (Exception e) {
            for(StackTraceElement s : e.getStackTrace())  {
                Log.e("MessagesLoader", "ReadStream || " + s.toString());
            }

            return new LoadMessagesTaskResult(OperationTaskResultCode.FAILURE);
        }
        finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

    }

    /**
     * Runs on the main thread. A failure result carries no messages, so only the fixed text
     * reaches onFailure.
     */
    @Override
    protected void onPostExecute(LoadMessagesTaskResult result) {
        LoadMessagesTaskCallbacks callbacks = (LoadMessagesTaskCallbacks)context.get();
        // A screen closed and collected while the request ran has nothing left to tell.
        if (callbacks == null) return;

        if(result.getCode() == OperationTaskResultCode.SUCCESS) {
            callbacks.onSuccess(result.getMessages());
            return;
        }

        callbacks.onFailure("Failure");
    }

    /**
     * Appends a newline after every line, so a non-empty result always ends with one. Returns an
     * empty string for an empty body and null if reading fails.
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
                Log.e("MessagesLoader", "ReadStream || " + s.toString());
            }

            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    for(StackTraceElement s : e.getStackTrace())  {
                        Log.e("MessagesLoader", "ReadStream || " + "Error while closing Reader");
                    }
                }
            }
        }
        return json;
    }

    /**
     * The fields id, isRead, dateSent, type, links and the four acknowledgement and response flags
     * are required, and one that is missing or mistyped throws and loses the whole list. The title
     * and response detail fields are optional: isNull is true for both an absent key and JSON
     * null, so either case leaves the Message default.
     */
    private List<Message> getMessagesFromJson(String json) throws JSONException, NullPointerException, ParseException {
        List<Message> messages = new ArrayList<>();

        JSONArray jsonMessagesArr = new JSONArray(json);

        for (int i = 0; i < jsonMessagesArr.length(); i++) {
            JSONObject jsonMessage = jsonMessagesArr.getJSONObject(i);

            Message msg = new Message();
            msg.setId(jsonMessage.getInt("id"));

            if(!jsonMessage.isNull("title"))
                msg.setTitle(jsonMessage.getString("title"));

            msg.setIsRead(jsonMessage.getBoolean("isRead"));

            msg.setDateSent(sdf.parse(jsonMessage.getString("dateSent")));
            msg.setType(jsonMessage.getInt("type"));

            msg.setRequireAcknowledgement(jsonMessage.getBoolean("requireAcknowledgement"));
            msg.setHasAcknowledged(jsonMessage.getBoolean("hasAcknowledged"));

            msg.setRequireResponse(jsonMessage.getBoolean("requireResponse"));
            msg.setHasResponded(jsonMessage.getBoolean("hasResponded"));

            if(!jsonMessage.isNull("responseRequireFullName"))
                msg.setResponseRequireFullName(jsonMessage.getBoolean("responseRequireFullName"));

            if(!jsonMessage.isNull("responseFullName"))
                msg.setResponseFullName(jsonMessage.getString("responseFullName"));

            if(!jsonMessage.isNull("responseRequireEmailAddress"))
                msg.setResponseRequireEmailAddress(jsonMessage.getBoolean("responseRequireEmailAddress"));

            if(!jsonMessage.isNull("responseEmailAddress"))
                msg.setResponseEmailAddress(jsonMessage.getString("responseEmailAddress"));

            if(!jsonMessage.isNull("responseRequireComment"))
                msg.setResponseRequireComment(jsonMessage.getBoolean("responseRequireComment"));

            if(!jsonMessage.isNull("responseRequireLocation"))
                msg.setResponseRequireLocation(jsonMessage.getBoolean("responseRequireLocation"));

            // Each link's rel chooses the Message field that receives its href. Unknown rels are
            // ignored, and a repeated rel keeps the last href; for example, content /a followed by
            // content /b leaves the content URL as /b.
            JSONArray jsonLinks = jsonMessage.getJSONArray("links");
            for(int j = 0; j < jsonLinks.length(); j++) {
                JSONObject jsonLink = jsonLinks.getJSONObject(j);

                if(jsonLink.getString("rel").equals("content")) {
                    msg.setContentUrl(jsonLink.getString("href"));
                }
                else if(jsonLink.getString("rel").equals("status"))
                    msg.setStatusUrl(jsonLink.getString("href"));
                else if(jsonLink.getString("rel").equals("acknowledge"))
                    msg.setAcknowledgeUrl(jsonLink.getString("href"));
                else if(jsonLink.getString("rel").equals("respond"))
                    msg.setResponseUrl(jsonLink.getString("href"));
                else if(jsonLink.getString("rel").equals("sosDetails"))
                    msg.setSosDetailsUrl(jsonLink.getString("href"));
            }

            messages.add(msg);
        }

        return messages;
    }

    /**
     * Drops line breaks, which JSON tolerates because raw newlines can only be whitespace between
     * tokens. Returns null if the file cannot be opened or read.
     */
    private String read(Context c, String fileName) {
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(c.openFileInput(fileName)))) {
            StringBuilder sb = new StringBuilder();

            String line;

            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }

            return sb.toString();
        }
        catch (IOException e) {
            return null;
        }
    }


    /**
     * MODE_PRIVATE replaces any existing file, and null content leaves an empty file. Returns
     * false on IOException.
     */
    private boolean create(Context c, String fileName, String content) {
        try {
            FileOutputStream fos = c.openFileOutput(fileName, Context.MODE_PRIVATE);

            if(content != null)
                fos.write(content.getBytes());

            fos.close();
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * Looks in the same directory that openFileInput and openFileOutput use, so it matches the
     * cache file read and written above.
     */
    public static boolean isFilePresent(Context c, String filename) {
        String path = c.getFilesDir().getAbsolutePath() + "/" + filename;
        File file = new File(path);
        return file.exists();
    }
}
