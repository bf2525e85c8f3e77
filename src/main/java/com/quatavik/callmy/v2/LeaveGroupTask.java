/*
 * Leaves a group. On a background thread it sends an HTTP DELETE to the server base URL joined
 * with the group's delete URL, while a progress dialog named after the group is shown. Only a 200
 * response counts as success, and any other code or exception gives false. onPostExecute hides the
 * dialog and hands the group or a failure message to the callback. The context is held weakly, but
 * the dialog and callback are held strongly for the task's lifetime.
 */
package com.quatavik.callmy.v2;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class LeaveGroupTask extends AsyncTask<Void, Void, Boolean> {

    private final Group group;
    private final WeakReference<Context> context;
    private final ProgressDialog dialog;
    private final LeaveGroupTaskCallbacks callback;

    public LeaveGroupTask(Context ctx, Group group, LeaveGroupTaskCallbacks callback){
        this.group = group;
        this.context = new WeakReference<>(ctx);
        this.callback = callback;

        // initialise the progress dialog
        dialog = new ProgressDialog(ctx);
    }

    @Override
    protected void onPreExecute(){
        dialog.setTitle("Groups");
        dialog.setMessage("Leaving " + group.getFriendlyName());
        dialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return removeFollowing(this.group);
    }

    public boolean removeFollowing(Group group) {
        HttpURLConnection connection = null;
        try {
            boolean result = false;

            connection = (HttpURLConnection) new URL(Settings.getServerBaseUrl(context.get()) + this.group.getDeleteUrl()).openConnection();

            NetworkHelper.addDefaultHeaders(context.get(), connection);

            connection.setRequestMethod("DELETE");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);

            // The DELETE is sent with an empty body through the output stream opened above.
            byte[] content = {};

            OutputStream os = connection.getOutputStream();
            os.write(content);
            os.close();

            int resCode = connection.getResponseCode();

            Log.i("LeaveGroupTask", "Response || " + resCode);

            if (resCode == HttpURLConnection.HTTP_OK) {
                result = true;
            }

            return result;
        } catch(Exception e) {
            StackTraceElement[] elements = e.getStackTrace();
            for(StackTraceElement el : elements) {
                Log.e("LeaveGroupTask", "ReadStream || " + el.toString());
            }
            return false;
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean isSuccessful) {
        dialog.hide();

        // Never null here, because removeFollowing returns a primitive boolean that is boxed.
        if (isSuccessful) {
            callback.onLeaveGroupSuccess(this.group);
        } else {
            callback.onLeaveGroupFailure("Failed to leave this mGroup due to an error. Please try again.");
        }
    }
}
