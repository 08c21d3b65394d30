package com.lanreren.musicdownloader.song_android_util.classes;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a Runnable on a timer thread every period after a delay, until cancel(). A cancel() before
 * start() keeps it from ever running.
 */
public class RepeatTask {

    private final Runnable runnable;
    private final long delayMs;
    private final long periodMs;
    private Timer timer;
    private boolean canceled;

    public RepeatTask(Runnable runnable, long delayMs, long periodMs) {
        this.runnable = runnable;
        this.delayMs = delayMs;
        this.periodMs = periodMs;
    }

    public synchronized void start() {
        if (timer == null && !canceled) {
            timer = new Timer(true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runnable.run();
                }
            }, delayMs, periodMs);
        }
    }

    public synchronized void cancel() {
        canceled = true;
        if (timer != null) {
            timer.cancel();
        }
    }
}
