/*
 * Estimates frames per second from a sliding window of draw timestamps and keeps the lowest rate
 * seen after the first two seconds. Call onDraw() once per frame.
 */
package com.calralio.graava.ui;

import java.util.LinkedList;

public class FpsCounter {
    /**
     * Seeded with the construction time, so the first calculate() already has an earlier timestamp
     * to measure from.
     */
    private LinkedList<Long> times = new LinkedList<Long>() {
        {
            add(System.nanoTime());
        }
    };
    private long startTime = System.nanoTime();
    private final int MAX_SIZE = 50;
    private final double NANOS = 1000000000.0;

    private double fps = 0.0;
    private double minFps = 60.0;

    public void onDraw() {
        fps = calculate();
        if (fps > 0.0) {
            long now = System.nanoTime();
            // Readings in the first two seconds are ignored. Because minFps starts at 60, only
            // drops below 60 are recorded.
            if (now - startTime > 2000000000 && fps < minFps) {
                minFps = fps;
            }
        }
    }

    private double calculate() {
        long now = System.nanoTime();
        long previous = times.getFirst();
        double frameTime = (double) (now - previous) / NANOS;

        times.addLast(now);
        // Keeps at most 50 timestamps by dropping the oldest one.
        if (times.size() > MAX_SIZE) {
            times.removeFirst();
        }

        // Divides the number of timestamps by the time they span; 50 timestamps over 0.8 s gives
        // 62.5 fps.
        return frameTime > 0.0 ? times.size() / frameTime : 0.0;
    }

    public double getFps() {
        return fps;
    }

    public double getMinFps() {
        return minFps;
    }
}
