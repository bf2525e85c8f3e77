/*
 * Shows the full-screen status of an active SOS, even over the lock screen, and lets the user
 * cancel it by holding a button for three seconds. While the screen is resumed it binds to
 * SOSTimerService and listens for SOS broadcasts. Update broadcasts switch progress bars and check
 * icons for alert, location and audio (components 1 to 3) and a blinking active label (component
 * 0). The other broadcasts move the screen through the deactivation started, failed,
 * incomplete-registration and complete states. Holding the button runs a three-second countdown
 * whose finish asks the bound service to deactivate, and completion unbinds and returns to
 * MainActivity.
 */
package com.quatavik.callmy.v2;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class SOSActivity extends AppCompatActivity {

    private static final String tag = "SOSActivity";

    private ProgressBar alertProgressBar, locationProgressBar, audioProgressBar, deactivateProgressBar;
    private Button deactivateButton;
    private TextView countDownTextView, deactivateTextView;
    /**
     * Set only by the connection callbacks and cleared by doUnbind, so unbindService is called
     * only while a connection is live.
     */
    private boolean isBound = false;
    /**
     * Stays null until the first connection; the countdown's onFinish uses that to choose between
     * deactivating and just closing the screen.
     */
    private SOSTimerService myServiceBinder;
    /**
     * Built once here and reused by every registration in onResume.
     */
    private IntentFilter intentFilter;
    private ImageView alertActiveImageView, locationActiveImageView, audioActiveImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(tag, "onCreate - SOSActivity created");

        // Wakes the screen and shows it above the keyguard; on API 27 and up the Activity methods
        // below do this as well, because these window flags are deprecated there.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true);
            setShowWhenLocked(true);
        }

        // Covers exactly the five actions that sosServiceReceiver dispatches on.
        intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.BROADCAST_SOS_UPDATE);
        intentFilter.addAction(Constants.BROADCAST_SOS_DEACTIVATION_COMPLETE);
        intentFilter.addAction(Constants.BROADCAST_SOS_DEACTIVATION_INCOMPLETE_REGISTRATION);
        intentFilter.addAction(Constants.BROADCAST_SOS_DEACTIVATION_FAILED);
        intentFilter.addAction(Constants.BROADCAST_SOS_DEACTIVATION_STARTED);

        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_sos);

        getSupportActionBar().hide();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        alertProgressBar = findViewById(R.id.sos_activity_alert_progressbar);
        locationProgressBar = findViewById(R.id.sos_activity_location_progressbar);
        audioProgressBar = findViewById(R.id.sos_activity_audio_progressbar);
        alertActiveImageView = findViewById(R.id.sos_activity_alert_active_imageView);
        locationActiveImageView = findViewById(R.id.sos_activity_location_active_imageView);
        audioActiveImageView = findViewById(R.id.sos_activity_audio_active_imageView);
        countDownTextView = findViewById(R.id.sos_activity_countdown_textview);
        deactivateTextView = findViewById(R.id.sos_activity_deactivating_textview);
        deactivateProgressBar = findViewById(R.id.sos_activity_deactivating_progressbar);



        // Runs 3000 ms and ticks every 250 ms. The label shows whole seconds rounded up: 2750 ms
        // left gives 2750/1000+1 = 3, and 900 ms gives 0+1 = 1.
        final CountDownTimer timer = new CountDownTimer(3000, 250) {
            @Override
            public void onTick(long remainingInMs) {
                countDownTextView.setText(Long.toString((remainingInMs / 1000) + 1));
            }

            @Override
            public void onFinish() {
                cancel();
                // If no service instance has arrived yet, the screen just closes and no
                // deactivation is requested.
                if (myServiceBinder != null) {
                    Log.d(tag, "Deactivating SOS...");
                    myServiceBinder.deactivateSOS();
                }
                else {
                    Log.d(tag, "Service not bound, just calling finish()");
                    finish();
                }
            }
        };


        deactivateButton = findViewById(R.id.fragment_activity_sos_deactivate_button);
        // ACTION_DOWN starts the countdown, and ACTION_UP cancels it and resets the label to 3, so
        // the hold must last the full three seconds. Returning true for every event keeps the
        // gesture with this listener, so it still receives the ACTION_UP.
        deactivateButton.setOnTouchListener((view, event) -> {
            if(event.getAction()== MotionEvent.ACTION_DOWN) {
                Log.d(tag, "Deactivate button pressed");
                countDownTextView.setVisibility(View.VISIBLE);
                timer.start();
                return true;

            }
            else if (event.getAction()==MotionEvent.ACTION_UP) {
                Log.d(tag, "Deactivate button released");
                countDownTextView.setVisibility(View.INVISIBLE);
                timer.cancel();
                countDownTextView.setText("3");
            }
            return true;
        });

        // Assigned here, before onResume first binds, so bindService always gets a non-null
        // connection.
        myConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Log.d(tag, "Connected to service");
                isBound = true;
                myServiceBinder = ((SOSTimerService.LocalBinder)iBinder).getService();
                // Once connected, the activity calls the service's updateStatus.
                myServiceBinder.updateStatus();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Log.d(tag, "Disconnected from service");
                isBound = false;
            }
        };

    }

    /**
     * BIND_AUTO_CREATE is not passed, so this binding does not create the service. It connects
     * only while the service exists or once something else starts it.
     */
    private void  bindToService() {
        Log.d(tag, "Binding to service");
        Intent intent = new Intent(this, SOSTimerService.class);
        bindService(intent, myConnection, Context.BIND_IMPORTANT);
    }


    /**
     * Calls bindToService on every broadcast before dispatching on the action.
     */
    private BroadcastReceiver sosServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(tag, "Received broadcast: " + intent.getAction());
            bindToService();
            if (intent.getAction().equals(Constants.BROADCAST_SOS_UPDATE)) {
                // A missing component extra gives -1, which updateStatus ignores, and a missing
                // status counts as false.
                int component = intent.getIntExtra("component", -1);
                boolean status = intent.getBooleanExtra("status", false);
                updateStatus(component, status);
            }
            else if (intent.getAction().equals(Constants.BROADCAST_SOS_DEACTIVATION_COMPLETE)) {
                onSOSDeactivationComplete();
            }
            else if (intent.getAction().equals(Constants.BROADCAST_SOS_DEACTIVATION_FAILED)) {
                onSOSDeactivationFailed();
            }
            else if (intent.getAction().equals(Constants.BROADCAST_SOS_DEACTIVATION_STARTED)) {
                onSOSDeactivating();
            }
            else if (intent.getAction().equals(Constants.BROADCAST_SOS_DEACTIVATION_INCOMPLETE_REGISTRATION)) {
                onSOSDeactivationFailedDueToIncompleteRegistration();
            }
        }
    };

    @Override
    protected void onResume() {
        bindToService();
        // RECEIVER_NOT_EXPORTED stops apps other than this one from delivering broadcasts to this
        // receiver.
        ContextCompat.registerReceiver(this, sosServiceReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        super.onResume();
    }

    /**
     * Assigned in onCreate and shared by bindToService and doUnbind.
     */
    public ServiceConnection myConnection;

    private void doUnbind() {
        if (isBound) {
            this.unbindService(myConnection);
            isBound = false;
        }
    }

    @Override
    protected void onPause() {
        // Unbinds before unregistering, mirroring the bind-then-register order in onResume.
        doUnbind();
        // Registered again by onResume.
        unregisterReceiver(sosServiceReceiver);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * For components 1 to 3, true hides the spinner and shows the check icon, and false does the
     * reverse. Component 0 controls the SOS active label, and any other number changes nothing.
     */
    public void updateStatus(int component, boolean status) {
        if (component == 1) {
            Log.d(tag, "Alert || " + status);
            alertProgressBar.setVisibility(status ? View.GONE : View.VISIBLE);
            alertActiveImageView.setVisibility(status ? View.VISIBLE : View.GONE);
        }
        if (component == 2) {
            Log.d(tag, "Location || " + status);
            locationProgressBar.setVisibility(status ? View.GONE : View.VISIBLE);
            locationActiveImageView.setVisibility(status ? View.VISIBLE : View.GONE);
        }
        if (component == 3) {
            Log.d(tag, "Audio || " + status);
            audioProgressBar.setVisibility(status ? View.GONE : View.VISIBLE);
            audioActiveImageView.setVisibility(status ? View.VISIBLE : View.GONE);
        }
        if (component == 0) {
            TextView mSOSActive = findViewById(R.id.sos_activity_sos_active_textview);
            if (status) {
                // Fades alpha from 0 to 1 over 1000 ms, then back, without end, so one blink takes
                // about two seconds.
                final Animation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(1000); //You can manage the time of the blink with this parameter
                anim.setStartOffset(20);
                anim.setRepeatMode(Animation.REVERSE);
                anim.setRepeatCount(Animation.INFINITE);
                mSOSActive.startAnimation(anim);
                mSOSActive.setVisibility(View.VISIBLE);
            }
            else {
                mSOSActive.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Hides all component indicators, the hold button and the countdown, and shows the
     * deactivating label and spinner until a failure or completion broadcast arrives.
     */
    public void onSOSDeactivating() {
        alertProgressBar.setVisibility(View.GONE);
        alertActiveImageView.setVisibility(View.GONE);
        locationProgressBar.setVisibility(View.GONE);
        locationActiveImageView.setVisibility(View.GONE);
        audioProgressBar.setVisibility(View.GONE);
        audioActiveImageView.setVisibility(View.GONE);
        deactivateButton.setVisibility(View.INVISIBLE);
        countDownTextView.setVisibility(View.INVISIBLE);
        deactivateTextView.setVisibility(View.VISIBLE);
        deactivateProgressBar.setVisibility(View.VISIBLE);
        TextView sosActiveTextView = findViewById(R.id.sos_activity_sos_active_textview);
        sosActiveTextView.setVisibility(View.INVISIBLE);
        alertProgressBar.setVisibility(View.GONE);
        alertActiveImageView.setVisibility(View.GONE);

    }

    /**
     * Unbinds first, then uses CLEAR_TOP so an existing MainActivity in the task is brought
     * forward and the activities above it are removed.
     */
    public void onSOSDeactivationComplete() {
        doUnbind();
        Log.i(tag, "SOS Deactivation Complete");
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Brings back the hold button; the component indicators stay hidden until the next update
     * broadcast.
     */
    public void onSOSDeactivationFailed() {
        deactivateButton.setVisibility(View.VISIBLE);
        deactivateTextView.setVisibility(View.GONE);
        deactivateProgressBar.setVisibility(View.GONE);
    }

    /**
     * The OK button does nothing, so the screen stays in whatever state earlier broadcasts left
     * it.
     */
    public void onSOSDeactivationFailedDueToIncompleteRegistration() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("SOS still activating");
        builder.setMessage("This SOS is still activating. Please try again in a few seconds.");
        builder.setPositiveButton(android.R.string.ok,
                (dialog, which) -> { });
        builder.create().show();
    }
}
