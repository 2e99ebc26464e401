/*
 * Holds the parts of a playable scene as public fields that other code fills in: config, aspect,
 * drawable and audio channels, timeline and mixers. SceneRenderer drives the timeline, root
 * channel and audio mixer, and binds every entry of channels to its GL context. changeAspect is
 * the only behaviour: it records the new aspect and retargets video scaling.
 */
package com.calralio.graava.screenplay;

import com.calralio.graava.Config;
import com.calralio.graava.channels.audio.AudioChannel;
import com.calralio.graava.channels.audio.AudioChannelMixer;
import com.calralio.graava.channels.audio.MusicChannel;
import com.calralio.graava.channels.gles.ChannelMixer;
import com.calralio.graava.channels.gles.DrawableChannel;
import com.calralio.graava.channels.gles.VideoChannel;
import com.calralio.graava.channels.gles.effects.EffectChannel;
import com.calralio.graava.timeline.Timeline;

import java.util.List;

public class Scene {
    public Config config;
    public Screenplay.Aspect aspect;
    public DrawableChannel rootChannel;
    public List<DrawableChannel> channels;
    public List<AudioChannel> audioChannels;
    public MusicChannel musicChannel;
    public Timeline timeline;
    public AudioChannelMixer audioMixer;
    public ChannelMixer channelMixer;
    public EffectChannel postEffectChannel;

    /**
     * Needs channels to be non-null. Only VideoChannel entries change; Square selects ToSquare,
     * and every other aspect selects ToRectangle.
     */
    public void changeAspect(Screenplay.Aspect aspect) {
        this.aspect = aspect;
        for (DrawableChannel channel : channels) {
            if (channel instanceof VideoChannel) {
                VideoChannel videoChannel = (VideoChannel) channel;
                if (aspect == Screenplay.Aspect.Square) {
                    videoChannel.setScaleTargetAspect(VideoChannel.ScaleTargetAspect.ToSquare);
                } else {
                    videoChannel.setScaleTargetAspect(VideoChannel.ScaleTargetAspect.ToRectangle);
                }
            }
        }
    }
}
