/*
 * Plays one voice message. Loading sets up a progress dialog, a play/pause button that stays
 * disabled until the audio is ready, and a 200 ms timer that refreshes the elapsed time. It then
 * starts a background fetch of the message content and creates the player. On success the bytes go
 * to a cache file that the player prepares from; on failure an alert offers OK to close the
 * screen. Starting playback marks the message read, and onDestroy stops the timer before releasing
 * the player.
 */
package com.quatavik.callmy.v2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class VoiceMessageContentActivity extends MessageActivity  implements View.OnClickListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        LoadMessageContentTaskCallbacks {

    private ImageView playPauseButtonView;
    private TextView elapsedTextView;
    private TextView durationTextView;
    private MediaPlayer mediaPlayer;
    private LoadMessageContentTask mLoadMessageContentTask;
    private ScheduledExecutorService progressUpdaterScheduledExecutorService;
    /**
     * Set to true each time playback starts and never reset here.
     */
    private Boolean hasPlayedMessage=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_message);
        super.configureForMessage();
    }

    @Override
    protected void LoadMessage() {
        updateActionButton();
        setMessageTitle();
        mDialog=new ProgressDialog(this);
        mDialog.setMessage("Loading Message...");

       //Initialize player control and Label View
        playPauseButtonView = findViewById(R.id.activity_message_play_pause_button);
        elapsedTextView = findViewById(R.id.activity_message_elapsed_time_textview);
        durationTextView = findViewById(R.id.activity_message_duration_time_textview);

        playPauseButtonView.setOnClickListener(this);
        playPauseButtonView.setEnabled(false);
        // One worker thread is enough because it only posts the elapsed-time refresh to the UI
        // thread.
        progressUpdaterScheduledExecutorService = Executors.newScheduledThreadPool(1);

        Runnable audioProgressUpdater = new Runnable() {
            @Override
            public void run() {
                VoiceMessageContentActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // An update still queued when the screen closed finds the player released.
                        if (isDestroyed()) return;
                        // getCurrentPosition is in milliseconds, so 65000 is shown as 01:05.
                        elapsedTextView.setText(getTimeString(mediaPlayer.getCurrentPosition()));
                    }
                });
            }
        };
        // The first run comes 200 ms after scheduling, and each later run comes 200 ms after the
        // previous one finishes.
        progressUpdaterScheduledExecutorService.scheduleWithFixedDelay(audioProgressUpdater, 200, 200, TimeUnit.MILLISECONDS);

        mLoadMessageContentTask=new LoadMessageContentTask(this,mMessage);
        // Running on the thread pool lets this fetch run alongside other AsyncTasks instead of
        // waiting behind them on the default serial executor.
        mLoadMessageContentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);

    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // The player is stopped only if it is playing.
        if(mediaPlayer.isPlaying())
            mediaPlayer.stop();
        // Shutting down prevents new ticks, but a tick already posted to the UI thread can still
        // run, hence the isDestroyed guard.
        progressUpdaterScheduledExecutorService.shutdown();
        mediaPlayer.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pauses playback so the audio does not continue while a menu action is handled. A player
        // that is still loading has nothing to pause.
        if (mediaPlayer.isPlaying())
            mediaPlayer.pause();
        return super.onOptionsItemSelected(item);
    }

    public void onClick(View v)
    {
        if (mediaPlayer!=null)
        {
            // The press toggles the player: pause if it is playing, otherwise start or resume,
            // with the icon showing the next action.
            if (mediaPlayer.isPlaying()){
                mediaPlayer.pause();
                playPauseButtonView.setImageResource(R.drawable.ic_play_circle_outline_black_36dp);
            }else {
                hasPlayedMessage=true;
                // The message is marked read on every start or resume, not just the first.
                markMessageAsRead();
                mediaPlayer.start();
                playPauseButtonView.setImageResource(R.drawable.ic_pause_circle_outline_black_36dp);
            }

        }
    }

    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // Enabling the button only here means onClick cannot start a player that has no prepared
        // source.
        playPauseButtonView.setEnabled(true);
        elapsedTextView.setText("00:00");
        durationTextView.setText(getTimeString(mediaPlayer.getDuration()));
    }

    private String getTimeString(long millis) {
        // Hours are dropped, so 3725000 ms gives 125000 ms after the hour modulus, which is 2
        // minutes and 5 seconds, shown as "02:05".
        int minutes = (int) ((millis % (1000*60*60)) / (1000*60));
        int seconds = (int) (((millis % (1000*60*60)) % (1000*60)) / 1000);


        StringBuilder buf = new StringBuilder();
        buf.append(String.format("%02d", minutes))
                .append(":")
                .append(String.format("%02d", seconds));

        return buf.toString();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        playPauseButtonView.setImageResource(R.drawable.ic_play_circle_outline_black_36dp);
        // Hides the loading dialog in case it is still up when playback ends.
        mDialog.hide();
    }

    @Override
    public void onLoadMessageContentStarted() {
        mDialog.show();
    }

    @Override
    public void onLoadMessageContentSuccess(byte[] content) {
        try
        {
            // A fixed cache file name, so each load overwrites the previous message's audio.
            File file = new File(getCacheDir()+"/musicfile.mp3");
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(content);
            fos.close();
            mediaPlayer.setDataSource(getCacheDir()+"/musicfile.mp3");
            // prepare() blocks until the file is ready to play, so the dialog is hidden only after
            // preparation.
            mediaPlayer.prepare();
            mDialog.hide();
        }
        catch (IOException e)
        {
            // File and player errors get the same alert as a failed fetch; the empty string is not
            // used by that method.
            onLoadMessageContentFailure("");
        }
    }

    @Override
    public void onLoadMessageContentFailure(String error) {
        mDialog.dismiss();
        new AlertDialog.Builder(this)
                .setTitle("Cannot Load Message")
                .setMessage("Failed to fetch mMessage. Please ensure you are connected to the internet and try again.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Closes the screen, because without content there is nothing to play.
                        finish();
                    }
                })
                .create().show();
        // Finishes any activity that this one started with request code 2.
        finishActivity(2);
    }
}
