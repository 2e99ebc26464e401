/*
 * Timeline clock that its owner sets or advances explicitly instead of reading wall time. Other
 * threads can block in waitForNanoTime until it reaches a given value.
 */
package com.calralio.graava.timeline;

import com.calralio.graava.media.Timer;

public class TimelineTimer extends Timer {
    private volatile long nanos = 0;
    private final Object nanosChangedSemaphore = new Object();

    public void changeNanoTime(long nanos){
        // Waiters are woken only when the value actually changes.
        if(this.nanos != nanos){
            synchronized (nanosChangedSemaphore) {
                this.nanos = nanos;
                nanosChangedSemaphore.notifyAll();
            }
        }
    }

    public void incNanoTime(long incNanos){
        changeNanoTime(nanos + incNanos);
    }

    @Override
    public long nanoTime() {
        return nanos;
    }

    @Override
    public void waitForNanoTime(long nanos) throws InterruptedException {
        synchronized (nanosChangedSemaphore) {
            // nanos is the target and this.nanos is the clock. The loop returns at once if the
            // clock is already at or past the target, and rechecks after every notification.
            while(nanos > this.nanos) {
                nanosChangedSemaphore.wait();
            }
        }
    }

}
