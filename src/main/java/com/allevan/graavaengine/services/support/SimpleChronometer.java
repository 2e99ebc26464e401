package com.allevan.graavaengine.services.support;

import android.os.SystemClock;

/**
 * A stopwatch on the elapsed-realtime clock, which keeps counting in deep sleep.
 */
public class SimpleChronometer {

    private long startTime;

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    /**
     * Milliseconds since start(); laps don't reset it, so each one is the time into the recording.
     */
    public long getLap() {
        return SystemClock.elapsedRealtime() - startTime;
    }
}
