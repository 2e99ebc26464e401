/*
 * Moves a channel's level in a straight line from fromLevel toward toLevel as the animation factor
 * advances; factor 0 gives fromLevel and factor 1 gives toLevel.
 */
package com.calralio.graava.timeline.animations;

import com.calralio.graava.channels.Channel;
import com.calralio.graava.timeline.Animation;

public class RampAnimation extends Animation {
    private final Channel channel;
    private final float fromLevel;
    private final float toLevel;

    public RampAnimation(Channel channel, float fromLevel, float toLevel) {
        this.channel = channel;
        this.fromLevel = fromLevel;
        this.toLevel = toLevel;
    }

    @Override
    protected void applyFactor(float factor) {
        // Both branches give the same value. For example, 0.8 to 0.2 at factor 0.5 gives 0.8 - 0.6
        // * 0.5 = 0.5. Equal levels take the else branch and hold the level constant.
        if (fromLevel < toLevel) {
            channel.setLevel(fromLevel + (toLevel - fromLevel) * factor);
        } else {
            channel.setLevel(fromLevel - (fromLevel - toLevel) * factor);
        }
    }
}
