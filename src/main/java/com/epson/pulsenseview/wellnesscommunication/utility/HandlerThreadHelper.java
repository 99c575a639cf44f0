/*
 * Single worker thread shared by the whole library, created once as an enum constant; post queues
 * a task on it.
 */
package com.epson.pulsenseview.wellnesscommunication.utility;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The library's one worker thread. Posted tasks run in order on it, and every callback reaches the
 * app from it.
 */
public enum HandlerThreadHelper {
    /**
     * The thread starts when INSTANCE is first used, and nothing in this class ever stops it.
     */
    INSTANCE;

    private final Handler handler;

    private HandlerThreadHelper() {
        HandlerThread thread = new HandlerThread("WellnessCommunication");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Tasks run one at a time in posting order; post returns before the task runs.
     */
    public void post(Runnable runnable) {
        handler.post(runnable);
    }
}
