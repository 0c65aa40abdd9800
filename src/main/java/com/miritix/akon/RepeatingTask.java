/*
 * Keeps one self-reposting Runnable on the main looper: step runs the task, then schedules itself
 * again, so the next run begins half a second after the previous one ends. start and stop remove
 * any pending step first, so there is never more than one chain.
 */
package com.miritix.akon;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second, from start() until stop().
 */
public class RepeatingTask {

    private static final long INTERVAL_MILLIS = 500L;

    /**
     * Bound to the main looper, so the task runs on the main thread whichever thread calls start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable task;

    private final Runnable step = new Runnable() {

        public void run() {

            RepeatingTask.this.task.run();

            // Reposts after the task has run; stop() removes this pending post and ends the chain.
            RepeatingTask.this.handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public RepeatingTask(Runnable task) {

        this.task = task;
    }

    /**
     * Runs the task now and then repeatedly. Starting a running task restarts it.
     */
    public void start() {

        // Removing first keeps a restart from running two chains side by side.
        this.handler.removeCallbacks(this.step);

        this.handler.post(this.step);
    }

    public void stop() {

        this.handler.removeCallbacks(this.step);
    }
}
