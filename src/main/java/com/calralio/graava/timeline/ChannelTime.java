/*
 * ChannelTime binds a Channel to a window on the timeline and drives its lifecycle. The channel is
 * prepared from initNanos, runs from startNanos and is released after stopAndReleaseNanos. The
 * timeline picks the wanted State each tick and calls changeToState, which makes channel calls
 * only when the state actually changes. seekToNanos is the position in the channel's own media
 * that matches startNanos; it is used on init and on later seeks.
 */
package com.calralio.graava.timeline;

import com.calralio.graava.channels.Channel;
import com.calralio.graava.channels.Seekable;

public class ChannelTime {

    private long initNanos = 0;
    private long startNanos = 0;
    private long stopAndReleaseNanos = 0;
    private long seekToNanos = 0;
    private long prevChannelTimeDurationNanos = 0;

    private ChannelTime.State state = State.None;
    private final Channel channel;

    /**
     * Init and start begin equal; TimelineOptimizer may later move initNanos earlier.
     */
    public ChannelTime(Channel channel, long initAndStartNanos, long stopAndReleaseNanos) {
        this.channel = channel;
        this.initNanos = initAndStartNanos;
        this.startNanos = initAndStartNanos;
        this.stopAndReleaseNanos = stopAndReleaseNanos;
    }

    public long getInitNanos() {
        return initNanos;
    }

    public void setInitNanos(long initNanos) {
        this.initNanos = initNanos;
    }

    public long getStartNanos() {
        return startNanos;
    }

    public void setStartNanos(long startNanos) {
        this.startNanos = startNanos;
    }

    public long getStopAndReleaseNanos() {
        return stopAndReleaseNanos;
    }

    public void setStopAndReleaseNanos(long stopAndReleaseNanos) {
        this.stopAndReleaseNanos = stopAndReleaseNanos;
    }

    public long getSeekToNanos() {
        return seekToNanos;
    }

    public void setSeekToNanos(long seekToNanos) {
        this.seekToNanos = seekToNanos;
    }

    public long getPrevChannelTimeDurationNanos() {
        return prevChannelTimeDurationNanos;
    }

    public void setPrevChannelTimeDurationNanos(long prevChannelTimeDurationNanos) {
        this.prevChannelTimeDurationNanos = prevChannelTimeDurationNanos;
    }

    public ChannelTime.State getState() {
        return state;
    }

    public Channel getChannel() {
        return channel;
    }

    /**
     * Moving to None releases the channel. Moving to Initialized, or straight from None to
     * Started, first seeks to seekToNanos (when the channel is Seekable and the offset is nonzero)
     * and then inits; moving to Started also starts. So None to Started calls seek, init and start
     * in that order, Initialized to Started calls only start, and Started back to Initialized
     * inits again.
     */
    public void changeToState(ChannelTime.State state) {
        if (this.state != state) {
            ChannelTime.State prevState = this.state;
            this.state = state;
            if (this.state == ChannelTime.State.None) {
                channel.stopAndRelease();
            }
            if (this.state == ChannelTime.State.Initialized ||
                    (this.state == ChannelTime.State.Started && prevState == ChannelTime.State.None)) {
                if ((channel instanceof Seekable) && seekToNanos != 0) {
                    Seekable seekable = (Seekable) channel;
                    seekable.seekTo(seekToNanos, true);
                }
                channel.init();
            }
            if (this.state == ChannelTime.State.Started) {
                channel.start();
            }
        }
    }

    public void seekToTime(long timeNanos){
        // Maps timeline time to channel time. A channel that starts at 10 s with seekToNanos of 2
        // s, with the timeline at 13 s, seeks to 5 s.
        long offset = timeNanos - startNanos;
        long seekTo = offset + seekToNanos;
        if (channel instanceof Seekable){
            ((Seekable)channel).seekTo(seekTo, true);
        }
    }

    enum State {None, Initialized, Started}
}
