/*
 * Lets a channel jump to a time in nanoseconds, optionally frame-exact.
 */
package com.calralio.graava.channels;

public interface Seekable {
    void seekTo(long timeNanos, boolean exactFrame);
}
