package com.lanreren.musicdownloader.song_android_util.classes;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a Runnable once, on a timer thread, after a delay.
 */
public class DelayTask {

    private final Runnable runnable;
    private final long delayMs;

    public DelayTask(Runnable runnable, long delayMs) {
        this.runnable = runnable;
        this.delayMs = delayMs;
    }

    public void start() {
        final Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                runnable.run();
            }
        }, delayMs);
    }
}
