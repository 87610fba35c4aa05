/*
 * Repeats a step on the handler's thread every 500 ms: each run calls the step and, while running
 * is still true, posts itself again. Clearing running ends the chain after the run in progress
 * even without removing task.
 */
package com.lorvaza.sfxclashroyale;

import android.os.Handler;

/**
 * Runs a screen's blink step (showing and hiding the time text) every delay ms while running is
 * set. A screen starts it by posting task on handler and setting running, and stops it by removing
 * task and clearing running.
 */
public class BlinkTimer {

    /**
     * Handler() binds to the looper of the thread that builds this object, so the step runs on
     * that thread.
     */
    public final Handler handler = new Handler();
    public final long delay = 500;
    public boolean running;
    public final Runnable task;

    public BlinkTimer(final Runnable step) {
        task = new Runnable() {
            @Override
            public void run() {
                step.run();
                if (running) handler.postDelayed(this, delay);
            }
        };
    }
}
