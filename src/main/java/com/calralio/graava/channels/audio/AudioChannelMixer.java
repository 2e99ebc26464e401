/*
 * Base for mixers that hold an ordered list of child audio channels, where a child takes part only
 * while it is Active. The mixer is ready when every active child is ready and silent when none is
 * active, so an empty list counts as both ready and silent. prepareToSeek is a hook that does
 * nothing here.
 */
package com.calralio.graava.channels.audio;

import com.calralio.graava.channels.ChannelState;

import java.util.ArrayList;
import java.util.List;

abstract public class AudioChannelMixer extends AudioChannel {

    protected List<AudioChannel> channels = new ArrayList<AudioChannel>();

    public void addChannel(AudioChannel channel) {
        channels.add(channel);
    }

    public void removeChannel(AudioChannel channel) {
        channels.remove(channel);
    }

    protected boolean needUseInMix(AudioChannel channel) {
        return channel.getState() == ChannelState.Active;
    }

    // Mixer

    @Override
    public boolean isReady() {
        for (AudioChannel channel : channels) {
            if (needUseInMix(channel) && !channel.isReady()) {
                return false;
            }
        }
        return true;
    }

    public boolean isSilence() {
        for (AudioChannel channel : channels) {
            if (needUseInMix(channel)) {
                return false;
            }
        }
        return true;
    }

    public void prepareToSeek () {
    }
}
