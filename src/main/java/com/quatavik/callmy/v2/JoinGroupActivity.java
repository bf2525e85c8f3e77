package com.quatavik.callmy.v2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Form for joining a group by name. The request runs in JoinGroupTask, which reports back through
 * the callbacks below.
 */
public class JoinGroupActivity extends AppCompatActivity implements JoinGroupTaskCallbacks {

    private ProgressDialog mDialog;

    // UI references.
    private EditText mNameView;

    private JoinGroupTask mAddFollowTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_join_group);

        // action bar colours
        ActionBar ab = getSupportActionBar();
        ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary, null)));
        ab.setDisplayHomeAsUpEnabled(true);
        // apply clear icon
        ab.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
        // set text of action bar
        ab.setTitle("Join Group");

        mDialog = new ProgressDialog(this);
        mDialog.setTitle("Groups");
        mDialog.setMessage("Joining Group...");
        // Set up the join form.
        mNameView = findViewById(R.id.name);

        // Pressing Done on the keyboard submits exactly like the save menu action.
        mNameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    addFollowing();
                    return true;
                }
                return false;
            }
        });
    }


    /**
     * The only check is that the text is non-empty, so a name of only spaces passes and is sent as
     * typed.
     */
    public void addFollowing() {

        // Reset errors.
        mNameView.setError(null);

        // Store values at the time of the join attempt.
        String name = mNameView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid name.
        if (TextUtils.isEmpty(name)) {
            mNameView.setError(getString(R.string.error_field_invalid_name));
            focusView = mNameView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt add followings and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and add followings task.
            mNameView.setEnabled(false);
            // The field stays disabled while the request runs. Both failure callbacks re-enable
            // it; the success path closes the activity instead.
            mDialog.show();
            mAddFollowTask = new JoinGroupTask(this, name);
            // Runs on the thread pool rather than the default serial executor, so it does not wait
            // behind other AsyncTasks.
            mAddFollowTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_join_group, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up/clear button counts as cancel, so the caller gets RESULT_CANCELED.
                setResult(RESULT_CANCELED);
                finish(); // close activity
                return true;
            case R.id.action_save:
                addFollowing();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // region JoinGroupTaskCallbacks override

    @Override
    public void onSuccess(String groupName) {
        // dismiss the progress dialog
        mDialog.dismiss();
        // RESULT_OK is set only when the user taps OK on this dialog, and the activity closes at
        // that point.
        new AlertDialog.Builder(this)
                .setTitle("Group Added")
                .setMessage("You are now a member of \n" + groupName)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_OK);
                        finish(); // close activity
                    }
                }).create().show();
    }

    @Override
    public void onFailure(String message) {
        // dismiss the progress dialog
        mDialog.dismiss();
        mNameView.setEnabled(true);
        new AlertDialog.Builder(this)
                .setTitle("Failed to join group")
                .setMessage("Please check you are connected to the internet and try again.")
                .setPositiveButton(android.R.string.ok, null)
                .create().show();
    }

    /**
     * Reached on HTTP 404, which is kept apart from other failures so the user is asked to check
     * the ID.
     */
    @Override
    public void onNotFound() {
        // dismiss the progress dialog
        mDialog.dismiss();
        mNameView.setEnabled(true);
        new AlertDialog.Builder(this)
                .setTitle(R.string.group_id_not_found_title)
                .setMessage("Failed to join the group. Please check the ID and try again.")
                .setPositiveButton(android.R.string.ok, null)
                .create().show();
    }

    // endregion
}
