/*
 * Shows the HTML body of an SOS message in a WebView, built on MessageActivity, which provides
 * mMessage, mDialog and the title and read-state helpers. LoadMessage starts a
 * LoadMessageContentTask with this activity as its callback. The task reports start (show the
 * progress dialog), success (load the decoded bytes into the WebView and mark the message read) or
 * failure (an alert whose OK closes the activity). The refresh menu item runs the load again.
 */
package com.quatavik.callmy.v2;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import java.nio.charset.StandardCharsets;

public class SOSMessageActivity extends MessageActivity implements LoadMessageContentTaskCallbacks {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sos_message);
        super.configureForMessage();
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle("SOS Details");
            ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary, null)));
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }

        // Enables JavaScript and DOM storage, and allows pinch zoom with the on-screen zoom
        // buttons hidden.
        webView = findViewById(R.id.sos_message_webview);
        final WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        webView.setWebChromeClient(new WebChromeClient());

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_sos_message, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                LoadMessage();
                return true;
            case android.R.id.home:
                // Returns RESULT_OK together with the intent this activity was started with.
                this.setResult(RESULT_OK, getIntent());
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void LoadMessage() {
        super.updateActionButton();
        super.setMessageTitle();
        mDialog.setTitle("Message");
        mDialog.setMessage("Loading content...");
        new LoadMessageContentTask(this, mMessage).execute();
    }

    @Override
    protected void setMessageTitle() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle("SOS Details");
        }
    }

    @Override
    public void onLoadMessageContentStarted() {
        mDialog.show();
    }

    @Override
    public void onLoadMessageContentSuccess(byte[] content) {
        try {
            final String html = new String(content, StandardCharsets.UTF_8);
            // Passing base64 data with the "base64" encoding makes loadData take the markup as is,
            // instead of reading it as URL-encoded text.
            final String htmlEncoded64 = Base64.encodeToString(html.getBytes(), Base64.NO_PADDING);
            webView.loadData(htmlEncoded64, "text/html", "base64");
            // The message is marked read only after loadData returns; any exception goes to the
            // failure path with an empty error text.
            super.markMessageAsRead();
        }
        catch (Exception e) {
            onLoadMessageContentFailure("");
        }
    }

    @Override
    public void onLoadMessageContentFailure(String error) {
        mDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Cannot Load Message")
                .setMessage("Failed to load the message. Please ensure you are connected to the internet and try again.")
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> finish());
        // Skips the alert while the activity is finishing, because a dialog cannot be shown on a
        // closing window.
        if (!isFinishing()) builder.create().show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a progress dialog still showing when the activity is destroyed.
        if (mDialog != null && mDialog.isShowing()) mDialog.cancel();
    }
}
