/*
 * Displays a text message's body. onCreate sets the layout and lets MessageActivity configure the
 * screen. LoadMessage prepares the shared progress dialog and starts LoadMessageContentTask. The
 * task's callbacks then either show the decoded text and mark the message read, or dismiss the
 * dialog and raise an alert.
 */
package com.quatavik.callmy.v2;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

/**
 * Shows a text message's content, loaded through LoadMessageContentTask.
 */
public class TextMessageContentActivity extends MessageActivity implements LoadMessageContentTaskCallbacks {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_message);
        super.configureForMessage();
    }

    @Override
    protected void LoadMessage() {
        updateActionButton();
        setMessageTitle();
        // The dialog text is set here, but the dialog appears only when the task reports it has
        // started.
        mDialog.setTitle("Message");
        mDialog.setMessage("Loading content...");
        new LoadMessageContentTask(this, mMessage).execute();
    }

    @Override
    public void onLoadMessageContentStarted() {
        mDialog.show();
    }

    @Override
    public void onLoadMessageContentSuccess(byte[] content) {
        mDialog.dismiss();
        TextView contentView = findViewById(R.id.text_message_content_textview);
        // The bytes are decoded as UTF-8, and malformed sequences become replacement characters
        // rather than failing.
        contentView.setText(new String(content, StandardCharsets.UTF_8));
        // The message is marked read only after its content has loaded.
        markMessageAsRead();
    }

    @Override
    public void onLoadMessageContentFailure(String error) {
        mDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Cannot Load Message")
                .setMessage("Failed to load the message. Please ensure you are connected to the internet and try again.")
                .setPositiveButton(android.R.string.ok, null);
        // The task's error string is not shown; the user sees fixed text. The isFinishing check
        // skips the alert on a closing screen.
        if (!isFinishing()) builder.create().show();
    }
}
