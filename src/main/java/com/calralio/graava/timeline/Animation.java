/*
 * Animations turn the time elapsed in a window, from startTimeNanos to startTimeNanos plus
 * durationNanos, into a 0..1 factor shaped by a TimeInterpolator. Subclasses turn that factor into
 * changes in applyFactor. The first execute call runs initialize once, before any factor is
 * applied. Static helpers interpolate linearly and clamp.
 */
package com.calralio.graava.timeline;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateDecelerateInterpolator;

public abstract class Animation {
    private long startTimeNanos = 0;
    private long durationNanos = 0;
    private TimeInterpolator timeInterpolator = new AccelerateDecelerateInterpolator();
    private boolean initialized = false;

    public Animation() {
    }

    public long getStartTimeNanos() {
        return startTimeNanos;
    }

    public void setStartTimeNanos(long startTimeNanos) {
        this.startTimeNanos = startTimeNanos;
    }

    public long getDurationNanos() {
        return durationNanos;
    }

    public void setDurationNanos(long durationNanos) {
        this.durationNanos = durationNanos;
    }

    public long getEndTimeNanos() {
        return startTimeNanos + durationNanos;
    }

    public TimeInterpolator getTimeInterpolator() {
        return timeInterpolator;
    }

    public void setTimeInterpolator(TimeInterpolator timeInterpolator) {
        this.timeInterpolator = timeInterpolator;
    }

    public void initialize(){

    }

    public void execute(long elapsedNanos){
        // initialize runs on the first execute, not at construction.
        if (initialized == false){
            initialized = true;
            this.initialize();
        }
        // 1.5 s elapsed of a 3 s duration gives 0.5. With a zero duration the double division
        // yields NaN (elapsed 0) or infinity, and that value goes to the interpolator unchanged.
        float factor = (float) ( (double)elapsedNanos / (double)durationNanos );
        float interpolatedFactor = timeInterpolator.getInterpolation(factor);
        applyFactor(interpolatedFactor);
    }

    protected abstract void applyFactor(float factor);

    static public float progress(float start, float end, float factor){
        // Linear blend: start 10, end 20 and factor 0.25 give 12.5. Factors outside 0..1
        // extrapolate past the ends.
        return start + (end - start) * factor;
    }

    static public float clamp(float value, float min, float max){
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    static public float clamp01(float value){
        return clamp(value, 0.0f, 1.0f);
    }
}
