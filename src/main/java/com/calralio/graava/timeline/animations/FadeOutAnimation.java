/*
 * Sets a channel's level to maxLevel times one minus the animation factor, so the level falls as
 * the factor rises; maxLevel defaults to 1.
 */
package com.calralio.graava.timeline.animations;

import com.calralio.graava.channels.Channel;
import com.calralio.graava.timeline.Animation;

public class FadeOutAnimation extends Animation {
    private final Channel channel;
    private final float maxLevel;

    public FadeOutAnimation(Channel channel, float maxLevel) {
        this.channel = channel;
        this.maxLevel = maxLevel;
    }

    public FadeOutAnimation(Channel channel) {
        this.channel = channel;
        this.maxLevel = 1F;
    }

    @Override
    protected void applyFactor(float factor) {
        // With maxLevel 1, factor 0.25 gives level 0.75.
        channel.setLevel(maxLevel * (1F - factor));
    }
}
