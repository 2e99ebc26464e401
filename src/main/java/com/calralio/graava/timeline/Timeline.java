/*
 * Timeline schedules channels and animations against a TimelineTimer that the caller advances
 * through tick. Builder lays items out on a time cursor. build passes them through
 * TimelineOptimizer into the timeline, and the cursor's position becomes the duration. Each tick
 * adds the increment, releases every channel if a seek is pending, sets each channel's state from
 * its window and drives the animations. It then loops back to zero or completes once the duration
 * is reached. seekTo only records the new time; channels react on the next tick.
 */
package com.calralio.graava.timeline;

import android.animation.TimeInterpolator;

import com.calralio.graava.Config;
import com.calralio.graava.channels.Channel;
import com.calralio.graava.media.Timer;
import com.calralio.graava.media.video.VideoDecoder;

import java.util.ArrayList;
import java.util.List;

public class Timeline {
    private final List<Animation> animations = new ArrayList<>();
    private final List<ChannelTime> channelTimes = new ArrayList<>();

    private final Config config;
    private boolean loop = false;
    private TimelineTimer timer = new TimelineTimer();
    private boolean started = false;
    private boolean completed = false;
    private long durationNanos = 0;
    /**
     * True after a tick in which a seek reset the channels or some channel entered Started.
     */
    private boolean channelsChangedOnLastTick = false;

    /**
     * Set by seekTo and consumed by the next tick, which then rebuilds all channel states.
     */
    private boolean wasSeeked = false;

    public Timeline(Config config) {
        this.config = config;
    }


    public List<Animation> getAnimations() {
        return animations;
    }

    public List<ChannelTime> getChannelTimes() {
        return channelTimes;
    }

    public boolean isLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public Timer getTimer() {
        return timer;
    }

    public Builder builder(){
        return new Builder();
    }

    public boolean isStarted(){
        return started;
    }

    public boolean isCompleted() {
        return completed;
    }

    public long getDurationNanos() {
        return durationNanos;
    }

    public long getProgressNanos(){
        return timer.nanoTime();
    }

    public boolean isChannelsChangedOnLastTick() {
        return channelsChangedOnLastTick;
    }

    public void start(){
        // A completed timeline has started set to false, so it can be started again from zero.
        if(started) throw new IllegalStateException("started");
        started = true;
        completed = false;
        timer.changeNanoTime(0);
        VideoDecoder.cleanupPool();
    }

    public void stop(){
        // Releases all channels and leaves completed unchanged.
        if(started || completed) {
            started = false;
            changeAllChannelsToNone();
            VideoDecoder.cleanupPool();
        }
    }

    public void complete(){
        // Completion leaves the channels in their current states; only stop or a later seek
        // releases them.
        if (started){
            started = false;
            completed = true;
            VideoDecoder.cleanupPool();
        }
    }

    public void seekTo(long timeNanos){
        timer.changeNanoTime(timeNanos);
        wasSeeked = true;
        // Seeking a completed timeline resumes it, so ticks run again.
        if (completed){
            completed = false;
            started = true;
        }
    }

    public void tick(long incNanos){
        if(started){
            channelsChangedOnLastTick = false;
            // Time advances before anything is evaluated. After start or seekTo(0), the first
            // evaluated time is therefore incNanos, not zero.
            timer.incNanoTime(incNanos);
            if (wasSeeked){
                // Releasing everything first sends each active channel from None to Started again,
                // so seek, init and start run afresh.
                changeAllChannelsToNone();
                channelsChangedOnLastTick = true;
            }
            executeChannelTimes(wasSeeked);
            executeAnimations(wasSeeked);
            wasSeeked = false;

            long timeNanos = timer.nanoTime();
            // Looping goes through seekTo, so the channel reset happens on the following tick, not
            // this one.
            if (timeNanos >= durationNanos){
                if (loop){
                    seekTo(0);
                } else {
                    complete();
                }
            }
        }
    }

    private void changeAllChannelsToNone(){
        for(ChannelTime channelTime : channelTimes){
            channelTime.changeToState(ChannelTime.State.None);
        }
    }

    private void executeChannelTimes(boolean forceSeek){
        long timeNanos = timer.nanoTime();
        for (ChannelTime channelTime : channelTimes){
            ChannelTime.State channelTimeState = ChannelTime.State.None;
            // Inclusive window. With init at 8 s, start at 10 s and stop at 15 s, time 9 s gives
            // Initialized, 12 s gives Started and 16 s gives None.
            if (timeNanos >= channelTime.getInitNanos() && timeNanos <= channelTime.getStopAndReleaseNanos()){
                if (timeNanos >= channelTime.getStartNanos()){
                    channelTimeState = ChannelTime.State.Started;
                } else {
                    channelTimeState = ChannelTime.State.Initialized;
                }
            }

            if (channelTime.getState() != ChannelTime.State.Started && channelTimeState == ChannelTime.State.Started){
                channelsChangedOnLastTick = true;
            }

            channelTime.changeToState(channelTimeState);

            // After a seek, started channels jump to the matching position in their media. This
            // comes on top of the seek to seekToNanos done during init.
            if ( forceSeek && channelTimeState == ChannelTime.State.Started ){
                channelTime.seekToTime(timeNanos);
            }
        }
    }

    private void executeAnimations(boolean forceSeek){
        long timeNanos = timer.nanoTime();
        for (Animation animation : animations){
            long start = animation.getStartTimeNanos();
            long end = animation.getEndTimeNanos();
            // Inclusive bounds, so the exact end time still gets a final execute with the full
            // elapsed time.
            if (timeNanos >= start && timeNanos <= end){
                long elapsed = timeNanos - start;
                animation.execute(elapsed);
            } else if (forceSeek){
                if (timeNanos < start){
                    animation.execute(0);
                }
                if (timeNanos > end){
                    long elapsed = end - start;
                    animation.execute(elapsed);
                }
            }
        }
    }

    /**
     * Builder keeps its own lists and a time cursor in nanoseconds; nothing reaches the timeline
     * until build. Cursor-relative methods place items at the cursor without moving it, so inc is
     * needed to lay items out one after another.
     */
    public class Builder{
        private final List<Animation> animations = new ArrayList<>();
        private final List<ChannelTime> channelTimes = new ArrayList<>();

        private long timeNanos = 0;

        public Builder addChannel(Channel channel, double seekToSeconds, double durationSeconds, double prevChannelDurationSeconds) {
            long durationNanos = TimeUtils.secondsToNanos(durationSeconds);
            ChannelTime channelTime = new ChannelTime(channel, timeNanos, timeNanos + durationNanos);
            channelTime.setSeekToNanos(TimeUtils.secondsToNanos(seekToSeconds));
            // Only this overload records the previous channel's duration, which TimelineOptimizer
            // reads for video channels.
            channelTime.setPrevChannelTimeDurationNanos(TimeUtils.secondsToNanos(prevChannelDurationSeconds));
            channelTimes.add(channelTime);
            return this;
        }



        public Builder addChannel(Channel channel, double seekToSeconds, double durationSeconds) {
            long durationNanos = TimeUtils.secondsToNanos(durationSeconds);
            ChannelTime channelTime = new ChannelTime(channel, timeNanos, timeNanos + durationNanos);
            channelTime.setSeekToNanos(TimeUtils.secondsToNanos(seekToSeconds));
            channelTimes.add(channelTime);
            return this;
        }

        public Builder addChannel(Channel channel, double durationSeconds) {
            return addChannel(channel, 0, durationSeconds);
        }

        public Builder animate(Animation animation, double durationSeconds) {
            animation.setStartTimeNanos(timeNanos);
            animation.setDurationNanos(TimeUtils.secondsToNanos(durationSeconds));
            animations.add(animation);
            return this;
        }

        public Builder animate(Animation animation, TimeInterpolator timeInterpolator, double durationSeconds) {
            animation.setStartTimeNanos(timeNanos);
            animation.setDurationNanos(TimeUtils.secondsToNanos(durationSeconds));
            animation.setTimeInterpolator(timeInterpolator);
            animations.add(animation);
            return this;
        }

        public Builder inc(double seconds) {
            // inc and dec use the same millisecond-truncated conversion, so inc(0.5) followed by
            // dec(0.5) returns exactly to the previous position.
            long timeNanos = TimeUtils.secondsToNanos(seconds);
            this.timeNanos += timeNanos;
            return this;
        }

        public Builder dec(double seconds) {
            long timeNanos = TimeUtils.secondsToNanos(seconds);
            this.timeNanos -= timeNanos;
            return this;
        }

        /**
         * Absolute placement at the given second, independent of the cursor, with no seek offset.
         */
        public Builder insertChannel(Channel channel, double seconds, double durationSeconds) {
            long startNanos = TimeUtils.secondsToNanos(seconds);
            long durationNanos = TimeUtils.secondsToNanos(durationSeconds);
            ChannelTime channelTime = new ChannelTime(channel, startNanos, startNanos + durationNanos);
            channelTimes.add(channelTime);
            return this;
        }

        public Builder insertAllTimeChannel(Channel channel) {
            // The window spans 0 to Long.MAX_VALUE, so the channel is active for the whole
            // timeline and released only by stop or a seek.
            ChannelTime channelTime = new ChannelTime(channel, 0, Long.MAX_VALUE);
            channelTimes.add(channelTime);
            return this;
        }

        public Builder insertAllTimeChannel(Channel channel, double seekToSeconds) {
            ChannelTime channelTime = new ChannelTime(channel, 0, Long.MAX_VALUE);
            channelTime.setSeekToNanos(TimeUtils.secondsToNanos(seekToSeconds));
            channelTimes.add(channelTime);
            return this;
        }

        /**
         * Absolute start time: the cursor is neither used nor moved, and the default interpolator
         * is kept.
         */
        public Builder animate(Animation animation, double seconds, double durationSeconds) {
            animation.setStartTimeNanos(TimeUtils.secondsToNanos(seconds));
            animation.setDurationNanos(TimeUtils.secondsToNanos(durationSeconds));
            animations.add(animation);
            return this;
        }

        public double getTimeSeconds() {
            return TimeUtils.nanosToSeconds(timeNanos);
        }

        /**
         * Replaces the timeline's content wholesale. durationNanos here is the outer timeline's
         * field, set to the cursor's final position, so items placed past the cursor lie beyond
         * the end.
         */
        public void build(){
            if(started) throw new IllegalStateException("started");
            // Optimization runs on the builder's ChannelTime objects before they are copied in,
            // and adjusts their init times.
            TimelineOptimizer.optimize(channelTimes, config);
            durationNanos = timeNanos;
            Timeline.this.channelTimes.clear();
            Timeline.this.channelTimes.addAll(channelTimes);
            Timeline.this.animations.clear();
            Timeline.this.animations.addAll(animations);
        }
    }
}
