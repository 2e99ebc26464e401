/*
 * Sets a channel's level in proportion to the animation factor, scaled by maxLevel, which defaults
 * to 1; factor 0 gives 0 and factor 1 gives maxLevel.
 */
package com.calralio.graava.timeline.animations;

import com.calralio.graava.channels.Channel;
import com.calralio.graava.timeline.Animation;

public class FadeInAnimation extends Animation {
    private final Channel channel;
    private final float maxLevel;

    public FadeInAnimation(Channel channel, float maxLevel) {
        this.channel = channel;
        this.maxLevel = maxLevel;
    }

    public FadeInAnimation(Channel channel) {
        this.channel = channel;
        this.maxLevel = 1F;
    }

    @Override
    protected void applyFactor(float factor) {
        // With maxLevel 0.8, factor 0.5 sets the level to 0.4.
        channel.setLevel(maxLevel * factor);
    }
}
