/*
 * Moves each channel's init time earlier than its start by a lead time taken from Config, so the
 * channel is prepared before it has to play. Video, image or text, and audio channels each use
 * their own lead. Other channel types keep their init time.
 */
package com.calralio.graava.timeline;

import com.calralio.graava.Config;
import com.calralio.graava.channels.Channel;
import com.calralio.graava.channels.audio.AudioChannel;
import com.calralio.graava.channels.gles.ImageChannel;
import com.calralio.graava.channels.gles.TextChannel;
import com.calralio.graava.channels.gles.VideoChannel;

import java.util.List;

public class TimelineOptimizer {
    public static void optimize(List<ChannelTime> channelTimes, Config config){
        for (ChannelTime channelTime : channelTimes){
            long channelStart = channelTime.getStartNanos();
            long channelInitTime = channelTime.getInitNanos();
            long prevChannelTimeDurationNanos = channelTime.getPrevChannelTimeDurationNanos();
            Channel channel = channelTime.getChannel();
            if (channel instanceof VideoChannel){
                long timeOffsetNanos = TimeUtils.secondsToNanos(config.preInitTimeSecondsForVideo);
                // With the check enabled, a video whose previous channel lasted less than the
                // lead, and not zero, keeps its init time. For example, a 1 s lead and a 0.5 s
                // previous duration leave init at start.
                if ((config.checkPrevDurationForPreInitOptimization == true )
                        && (prevChannelTimeDurationNanos != 0) &&
                        (prevChannelTimeDurationNanos < timeOffsetNanos))
                {
                    channelInitTime = channelTime.getInitNanos();
                } else {
                    channelInitTime = channelStart - timeOffsetNanos;
                }
            } else if (channel instanceof ImageChannel || channel instanceof TextChannel){
                // A start of 10 s with a 1.5 s lead gives init at 8.5 s. A channel starting at 0
                // gets a negative init, which already lies inside its window at time 0.
                channelInitTime = channelStart - TimeUtils.secondsToNanos(config.preInitTimeSecondsForImage);
            } else if (channel instanceof AudioChannel){
                channelInitTime = channelStart - TimeUtils.secondsToNanos(config.preInitTimeSecondsForAudio);
            }
            channelTime.setInitNanos(channelInitTime);
        }
    }
}
