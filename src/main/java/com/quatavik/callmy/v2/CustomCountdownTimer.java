package com.quatavik.callmy.v2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Counts down to a fixed point on the elapsed-realtime clock, ticking a listener on the main
 * thread until the time runs out or the timer is cancelled. start schedules TimerRunnable on one
 * background thread at the given interval. Each run measures the time left and posts to the main
 * looper, which calls onTick, onFinish or onCancel. After onFinish or onCancel the scheduler is
 * shut down, so an instance cannot be started again.
 */
public class CustomCountdownTimer {
    private long millisInFuture;
    // Moved by extendTime on the main thread and read on the scheduler thread.
    private volatile long stopTimeInFuture;
    private final long countdownInterval;
    private final TimerTickListener tickListener;
    private final ScheduledExecutorService scheduler;

    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    private boolean isCancelled = false;
    private boolean isRunning = false;

    public boolean isTimerRunning() {
        return isRunning;
    }

    public CustomCountdownTimer(long millisInFuture, long countdownInterval, TimerTickListener tickListener) {
        this.millisInFuture = millisInFuture;
        // The deadline is fixed here, not in start(), so time spent between construction and
        // start() counts against the countdown; elapsedRealtime keeps running through deep sleep.
        this.stopTimeInFuture = SystemClock.elapsedRealtime() + this.millisInFuture;
        this.countdownInterval = countdownInterval;
        this.tickListener = tickListener;
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
    }

    public synchronized void start() {
        this.isCancelled = false;
        this.isRunning = true;
        this.scheduler.scheduleWithFixedDelay(new TimerRunnable(), 0, this.countdownInterval, TimeUnit.MILLISECONDS);
    }

    public final synchronized void cancel() {
        // Only flags are set; onCancel arrives on the next scheduled tick, and it is chosen even
        // if the time has already run out.
        this.isCancelled = true;
        this.isRunning = false;
    }

    public void extendTime(long millis){
        // Moving the deadline keeps a running timer going: with 5000 ms left, extending by 30000
        // makes the next tick report about 35000.
        stopTimeInFuture += millis;
        millisInFuture += millis;
    }

    private class TimerRunnable implements Runnable {
        @Override
        public void run() {

            mainThreadHandler.post(new Runnable() {
                // Measured on the scheduler thread when the runnable is built, so the value passed
                // to onTick is slightly older by the time it runs.
                final long millisLeft = stopTimeInFuture - SystemClock.elapsedRealtime();
                public void run() {
                    if (isCancelled) {
                        tickListener.onCancel();
                        scheduler.shutdown();
                    } else if (millisLeft <= 0) {
                        isRunning = false;
                        tickListener.onFinish();
                        scheduler.shutdown();
                    } else {
                        tickListener.onTick(millisLeft);
                    }
                }
            });
        }
    }

    public interface TimerTickListener {
        void onTick(long millisUntilFinished);
        void onFinish();
        void onCancel();
    }
}
