/*
 * Shows a picture message full-screen in a zoomable TouchImageView inside the layout's content
 * frame. LoadMessage updates the action button and title from the MessageActivity base, sets up
 * the shared mDialog and starts a LoadMessageContentTask for mMessage. That task reports back
 * through the callbacks: a start shows the dialog, success marks the message read and decodes the
 * bytes into the image, and failure shows an alert whose OK button closes the screen.
 */
package com.quatavik.callmy.v2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.quatavik.callmy.v2.TouchImage.TouchImageView;

public class LargePictureMessageContentActivity extends MessageActivity implements LoadMessageContentTaskCallbacks {

    private TouchImageView mImageView;
    private LoadMessageContentTask mLoadMessageContentTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_large_picture_message);
        FrameLayout contentFrame = findViewById(R.id.content);

        // create the image view
        mImageView = new TouchImageView(this);
        // Limits pinch zoom to four times the fitted size.
        mImageView.setMaxZoom(4f);
        contentFrame.addView(mImageView);

        configureForMessage();
    }

    @Override
    protected void LoadMessage() {
        // update the action button
        super.updateActionButton();
        // set the title of the action bar
        super.setMessageTitle();

        mDialog.setTitle("Message");
        mDialog.setMessage("Loading content...");

        mLoadMessageContentTask = new LoadMessageContentTask(this, mMessage);
        mLoadMessageContentTask.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels a still-visible progress dialog so it does not outlive the activity's window.
        if(mDialog != null && mDialog.isShowing() ) {
            mDialog.cancel();
        }
    }

    // region LoadMessageContentTaskCallbacks implementation

    @Override
    public void onLoadMessageContentStarted() {
        mDialog.show();
    }

    @Override
    public void onLoadMessageContentSuccess(byte[] content) {
        try {
            super.markMessageAsRead();

            // Null content throws here and goes to the failure path. Bytes that are not a
            // decodable image make decodeByteArray return null rather than throw.
            Bitmap decodedByte = BitmapFactory.decodeByteArray(content, 0, content.length);
            mImageView.setImageBitmap(decodedByte);
        } catch (Exception e) {
            onLoadMessageContentFailure("");
        }
    }

    @Override
    public void onLoadMessageContentFailure(String message) {
        // dismiss the progress dialog
        mDialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Cannot Load Message")
                .setMessage("Failed to load the message. Please ensure you are connected to the internet and try again.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

        // Skips the alert once the activity is closing, because its window can no longer host a
        // new dialog.
        if (!isFinishing()) {
            builder.create().show();
        }
    }

    // endregion
}
