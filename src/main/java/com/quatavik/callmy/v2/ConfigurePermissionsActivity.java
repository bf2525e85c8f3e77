/*
 * Walks the user through the system settings alerts depend on: notification permission,
 * notification policy access, the Do Not Disturb override of one channel, and exemption from
 * unused-app restrictions. It inflates the same layout and sets the same title as
 * ConfigureCriticalAlertsActivity, and its handlers behave the same way. Each button opens a
 * settings screen, some after a dialog. A status check that completes later can hide the
 * unused-app button, and Done restarts the task at MainActivity.
 */
package com.quatavik.callmy.v2;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.IntentCompat;
import androidx.core.content.PackageManagerCompat;
import androidx.core.content.UnusedAppRestrictionsConstants;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

public class ConfigurePermissionsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure_critical_alerts);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary, null)));
            actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
            actionBar.setTitle("Configure Critical Alerts");
        }

        Button btnAllowNotifications = findViewById(R.id.btn_allow_notifications);
        // Only API 33 and later have a runtime notification grant, so the button is shown there
        // and removed from the layout elsewhere.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            btnAllowNotifications.setVisibility(View.VISIBLE);
            btnAllowNotifications.setOnClickListener(view -> {
                startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getApplicationContext().getPackageName()));
            });
        } else {
            btnAllowNotifications.setVisibility(View.GONE);
        }

        Button btnOverrideVolume = findViewById(R.id.btn_override_sys_vol);
        Button btnInterruptDND = findViewById(R.id.btn_interupt_dnd);
        Button btnPreventLosingPermissions = findViewById(R.id.btn_prevent_losing_permissions);

        // Must be set up during onCreate, since AndroidX rejects registration once the activity is
        // STARTED; nothing is done with the result when the user returns.
        ActivityResultLauncher<Intent> intentActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> { /* NO OP */ });

        btnPreventLosingPermissions.setOnClickListener(view -> {
            String strAppName = getResources().getString(R.string.app_name);
            // Matches the dialog text to the toggle label of the running Android version, e.g. API
            // 31 or 32 gets "Remove permissions and free up space" and API 30 or older gets
            // "Remove permissions if app isn't used".
            String strPauseIfUnused = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "Pause app activity if unused"
                    : Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "Remove permissions and free up space"
                    : "Remove permissions if app isn't used";

            new AlertDialog.Builder(this)
                    .setTitle("Setup Permissions")
                    .setMessage("You will now be taken to the permissions for " + strAppName + ", please scroll to the bottom of the page and turn off " + strPauseIfUnused + ".")
                    .setPositiveButton("Continue", (dialogInterface, i) ->
                            intentActivityResultLauncher.launch(
                                    IntentCompat.createManageUnusedAppRestrictionsIntent(
                                            this,
                                            getPackageName())
                            )
                    ).create().show();
        });

        // The status arrives asynchronously; running the listener on the main executor lets it
        // touch the button safely, and get() there does not block because the future is already
        // done.
        ListenableFuture<Integer> future = PackageManagerCompat.getUnusedAppRestrictionsStatus(this);
        future.addListener(() ->
        {
            try {
                int status = future.get();
                // Hide the button when the restriction status is an error or the feature is not available
                if (status == UnusedAppRestrictionsConstants.ERROR || status == UnusedAppRestrictionsConstants.FEATURE_NOT_AVAILABLE) {
                    btnPreventLosingPermissions.setOnClickListener(view -> {
                    });
                    btnPreventLosingPermissions.setVisibility(View.GONE);
                }
            } catch (ExecutionException e) {
                // A failed status lookup is only printed, leaving the button visible and
                // clickable.
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }, ContextCompat.getMainExecutor(this));

        btnOverrideVolume.setOnClickListener(view -> {
            // Because the application context is not an activity, Android requires
            // FLAG_ACTIVITY_NEW_TASK to start this screen from it.
            Intent i = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(i);
        });

        btnInterruptDND.setOnClickListener(view -> {
            // Before API 33 the channel page opens straight away; from API 33 it opens only after
            // POST_NOTIFICATIONS is granted, and otherwise a dialog points the user to the app's
            // notification settings first.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getApplicationContext().getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, "callmy_channel_02_1");
                startActivity(intent);
            } else {
                String strAppName = getResources().getString(R.string.app_name);
                new AlertDialog.Builder(this)
                        .setTitle("Notification permission required")
                        .setMessage("Before adding a Do Not Disturb exception you will first need to allow " + strAppName + " to send notifications. Please enable this permission before continuing.")
                        .setPositiveButton("Continue", (dialogInterface, i) -> {
                            startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE, getApplicationContext().getPackageName()));
                        }).create().show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_configure_alerts, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the Done action is consumed; other items, including the up arrow, go to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.action_done:
                GoToMainActivity();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void GoToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK together with NEW_TASK empties the task and starts MainActivity as its root,
        // and finish() also ends this activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
