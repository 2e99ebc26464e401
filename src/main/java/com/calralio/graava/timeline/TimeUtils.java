/*
 * Converts between seconds, milliseconds and nanoseconds at millisecond precision.
 */
package com.calralio.graava.timeline;

public class TimeUtils {
    static public long secondsToNanos(double seconds) {
        // Truncates to whole milliseconds first: 1.2345 s becomes 1_234_000_000 ns.
        return (long) (seconds * 1000) * 1000 * 1000;
    }

    static public float nanosToSeconds(long nanos) {
        // Also millisecond precision: 1_234_567_890 ns gives 1.234.
        return (nanos / 1000 / 1000) / 1000.0f;
    }

    static public long oneSecondNanos() {
        return 1000 * 1000 * 1000;
    }

    static public int nanosToMillis(long nanos) {
        return (int) (nanos / 1000 / 1000);
    }

    static public long millisToNanos(int millis) {
        return (long) (millis) * 1000 * 1000;
    }
}
