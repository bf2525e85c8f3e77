package com.quatavik.callmy.v2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quatavik.callmy.v2.fragments.ExtendTimerDialogFragment;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SOSTimerActivity extends AppCompatActivity implements SOSTimerServiceCallbacks, ExtendTimerDialogFragment.ExtendTimerDialogListener {

    private final String tag = "SOSTimerActivity";
    private SOSTimerService mSOSCountdownTimerServiceBinder;
    private TextView mCountdownLabel;
    private ProgressDialog mProgressDialog;

    private final ServiceConnection myConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service. Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            Log.d(tag, "Connected to SOSTimerService");
            // The service reference stays null until this callback runs, so any handler that uses
            // it before the connection exists must check for null first.
            mSOSCountdownTimerServiceBinder = ((SOSTimerService.LocalBinder) service).getService();
            mSOSCountdownTimerServiceBinder.setCallbacks(SOSTimerActivity.this);

            // A timer that is already running needs no start spinner, so it is dismissed here
            // rather than waiting for onSOSTimerActivateCompleted.
            if(mSOSCountdownTimerServiceBinder.isTimerRunning())
                SafeHideProgress();

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(tag, "Disconnected from SOSTimerService");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_sos_timer);
        getSupportActionBar().hide();

        Intent intent = getIntent();
        // A missing extra gives 0, which shows "0 min, 0 sec" and skips the start spinner below.
        int timerLengthInSeconds = intent.getIntExtra("timerLengthInSeconds", 0); // If timer length is not set, we don't want to start a countdown
        mCountdownLabel = findViewById(R.id.id_soscountdown_time_remaining_textview);
        mCountdownLabel.setText("00:00");

        // After recreation the saved label text wins over the intent length, so a rotation does
        // not reset the display to the full length.
        if(savedInstanceState != null)
            mCountdownLabel.setText(savedInstanceState.getString("currentTimerValue"));
        else
            mCountdownLabel.setText(formatTimeLeft(convertSecondsToMilliseconds(timerLengthInSeconds)));

        // Handle intents. The action is used up here, so neither onResume nor a recreation shows
        // the dialog again; a recreated screen gets the shown one back from its fragment manager.
        if("com.quatavik.callmy.v2.EXTEND_SOS_TIMER".equals(intent.getAction())) {
            showExtendTimerFragment(null);
            intent.setAction(null);
        }

        // The spinner is dismissed by the service connection or by an activate completed or failed
        // callback.
        if(timerLengthInSeconds > 0)
            ShowProgress("Starting timer...");

        mCountdownLabel.setVisibility(View.VISIBLE);

    }

    @Override
    protected void onResume() {
        // onCreate clears the action once it has shown the dialog, so a resume does not reopen it.
        if("com.quatavik.callmy.v2.EXTEND_SOS_TIMER".equals(getIntent().getAction())) {
            showExtendTimerFragment(null);
        }

        bindToService();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        SafeHideProgress();
        super.onDestroy();
    }

    /**
     * Each call replaces the field, so SafeHideProgress only dismisses the most recently shown
     * dialog.
     */
    private void ShowProgress(String text) {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(text);
        mProgressDialog.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("currentTimerValue", mCountdownLabel.getText().toString());
        super.onSaveInstanceState(outState);
    }

    private void bindToService() {
        // Bind to the service
        Intent intent = new Intent(this, SOSTimerService.class);
        // Without BIND_AUTO_CREATE this bind does not create the service; the connection only
        // completes once the service has been started elsewhere.
        bindService(intent, myConnection, Context.BIND_IMPORTANT);
    }

    public void showExtendTimerFragment(View view) {
        ExtendTimerDialogFragment newFragment = new ExtendTimerDialogFragment();
        newFragment.show(getSupportFragmentManager(), "someTag");
    }

    public void deactivateTimerClicked(View view) {
        ShowProgress("Deactivating timer...");
        if (mSOSCountdownTimerServiceBinder != null) {
            mSOSCountdownTimerServiceBinder.deactivateSOSTimer();
        } else {
            // Not connected to the service, so nothing was sent: the user is told and may retry.
            onSOSTimerDeactivateFailed();
        }
    }

    public void panicButtonClicked(View view) {
        if (mSOSCountdownTimerServiceBinder != null) {
            mSOSCountdownTimerServiceBinder.SwitchToSos();
        } else {
            // Not connected yet: the service is started in SOS mode, as the main screen does.
            startService(new Intent(this, SOSTimerService.class).putExtra("triggeredSos", true));
        }
        activateSOS();
    }

    /**
     * The multiplication is done in int and widened afterwards, e.g. 90 s gives 90000 ms.
     */
    private long convertSecondsToMilliseconds(Integer secs) {
        return secs * 1000;
    }

    private String formatTimeLeft(long millisUntilFinished) {
        // convert millis to string output (i.e. 1 min, 15 sec)
        // Example: 125000 ms gives 2 whole minutes and 125 - 120 = 5 seconds, so "2 min, 5 sec".
        return String.format(
                Locale.UK,
                "%d min, %d sec",
                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
        );
    }

    @Override
    protected void onPostResume() {
        bindToService();
        super.onPostResume();
    }

    @Override
    protected void onPause() {
        // Unbind from the SOSCountdown service and allow clean up
        unbindService(myConnection);
        super.onPause();
    }

    @Override
    public void updateCountdownTimeRemaining(long millisUntilFinished) {
        String text = formatTimeLeft(millisUntilFinished);
        mCountdownLabel.setText(text);
    }

    @Override
    public void onSOSTimerActivateCompleted() {
        SafeHideProgress();
    }

    private void SafeHideProgress() {
        if(mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }

    @Override
    public void onSOSTimerActivateFailed() {
        SafeHideProgress();
        // The alert is built inside runOnUiThread so it is shown on the main thread whichever
        // thread delivers the callback.
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setTitle("Cannot Start Timer")
                .setMessage("Failed to start SOS Timer. Please ensure you are connected to the internet and try again.")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                })
                .create()
                .show());
    }

    @Override
    public void onSOSTimerDeactivateComplete() {
        // Service has told us that the timer has been stopped,
        // so this view is no longer needed.
        SafeHideProgress();
        finish();
    }

    @Override
    public void onSOSTimerDeactivateFailed() {
        SafeHideProgress();
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setTitle("Cannot Deactivate Timer")
                .setMessage("Failed to deactivate SOS Timer. Please ensure you are connected to the internet and try again.")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                })
                .create()
                .show());
    }

    @Override
    public void onSOSTimerExtendRequestCompleted() {
        SafeHideProgress();
    }

    @Override
    public void onSOSTimerExtendRequestFailed() {
        SafeHideProgress();
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setTitle("Cannot Extend Timer")
                .setMessage("Failed to extend SOS Timer. Please ensure you are connected to the internet and try again.")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                })
                .create()
                .show());
    }

    @Override
    public void activateSOS() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The lock is held only in this local variable, so the 10-minute timeout is what releases
        // it; the partial lock keeps the CPU running while the screen may be off.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "MyApp::SOSTimerWakeLock");
        wakeLock.acquire(10*60*1000L /*10 minutes*/);

        Intent activateSOSActivity = new Intent(this, SOSActivity.class);
        // CLEAR_TOP reuses an existing SOSActivity in the task and closes the activities above it;
        // finish() then removes this timer screen.
        activateSOSActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(activateSOSActivity);
        finish();
    }

    /**********************
     *   Extend Timer Dialog fragment
     *************************/

    @Override
    public void onDialogPositiveClick(int minutes) {
        // The dialog reports minutes but the service takes seconds, e.g. 5 minutes becomes 300;
        // the spinner is cleared by the extend completed or failed callback.
        if (mSOSCountdownTimerServiceBinder == null) {
            // Not connected to the service, so nothing can be sent: the user is told and may retry.
            onSOSTimerExtendRequestFailed();
            return;
        }
        mSOSCountdownTimerServiceBinder.extendTimer(minutes * 60);
        ShowProgress("Extending timer...");
    }

}
