/*
 * Declares the lifecycle every media channel follows (init, start, stop, release), plus per-tick
 * update, readiness and a float gain level.
 */
package com.calralio.graava.channels;

public interface Channel {
    ChannelState getState();
    void init();
    void release();
    void start();
    void stop();
    void stopAndRelease();
    void initAndStart();
    void update();
    boolean isReady();
    boolean isValid();
    float getLevel();
    void setLevel(float level);
}
