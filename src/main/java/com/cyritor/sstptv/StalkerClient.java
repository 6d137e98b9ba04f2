package com.cyritor.sstptv;

import android.content.Context;

/**
 * Runs one StalkerThread on a background thread and reports through the listener when it ends.
 */
public class StalkerClient {

    Context context;
    Thread thread;
    StalkerThread sthread;
    StalkerThreadListener listener;

    public StalkerClient(Context context, StalkerThreadListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void start() {
        sthread = new StalkerThread(context, listener);
        thread = new Thread(sthread);
        thread.start();
    }

    public boolean isRunning() {
        if (thread == null) {
            return false;
        }
        return thread.isAlive();
    }

    /**
     * Sets the stop flag, then blocks until the thread ends; calling this before start() throws,
     * because sthread is still null.
     */
    public void stop() {
        try {
            sthread.stop();
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
