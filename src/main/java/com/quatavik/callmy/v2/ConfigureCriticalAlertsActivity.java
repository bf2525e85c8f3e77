/*
 * Guides the user through the system settings an alert needs in order to reach them: notification
 * permission, Do Not Disturb and volume access, and exemption from unused-app restrictions.
 * onCreate registers a result launcher and gives each button a handler that only opens a settings
 * screen, sometimes after an explaining dialog. An asynchronous status check may later hide the
 * unused-app button on the main thread. The Done item replaces the whole task with MainActivity.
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

public class ConfigureCriticalAlertsActivity extends AppCompatActivity {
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
        // Notification permission became a runtime grant in API 33, so the shortcut to the app's
        // notification settings is only shown there and hidden on older versions.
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

        // Registered here in onCreate because AndroidX requires launchers to be registered before
        // the activity reaches STARTED; the result is ignored and the restriction status is not
        // re-read on return.
        ActivityResultLauncher<Intent> intentActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> { /* NO OP */ });

        btnPreventLosingPermissions.setOnClickListener(view -> {
            String strAppName = getResources().getString(R.string.app_name);
            // Picks the name the Settings toggle has on this Android version so the dialog matches
            // what the user will see; on API 32 the first test fails and the second passes, giving
            // "Remove permissions and free up space".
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

        // The status check runs asynchronously; the listener runs on the main executor so the
        // button can be changed on the UI thread, and future.get() inside it returns at once
        // because the future has already completed.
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
                // If the status can't be read, the failure is only logged and the button stays
                // visible with its dialog.
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }, ContextCompat.getMainExecutor(this));

        btnOverrideVolume.setOnClickListener(view -> {
            // Started from the application context rather than the activity, which Android only
            // allows with FLAG_ACTIVITY_NEW_TASK, so the settings screen opens in a new task.
            Intent i = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(i);
        });

        btnInterruptDND.setOnClickListener(view -> {
            // Below API 33 notifications need no runtime grant, so the channel page opens
            // directly; from API 33 it only opens once POST_NOTIFICATIONS is granted, otherwise a
            // dialog first sends the user to the app's notification settings.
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
        // Only the Done item is handled; every other item, the home arrow included, falls through
        // to the superclass.
        switch (item.getItemId()) {
            case R.id.action_done:
                GoToMainActivity();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void GoToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity in the task and makes MainActivity its
        // new root, and finish() ends this activity too, so Back cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
