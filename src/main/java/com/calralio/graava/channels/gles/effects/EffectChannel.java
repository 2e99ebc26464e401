package com.calralio.graava.channels.gles.effects;

import com.calralio.graava.channels.gles.DrawableChannel;

/**
 * Post stage over a whole composition; the root of a scene's render tree. Updates, readiness,
 * validity and size pass down to the wrapped channel. No effect is set on it, so the composition
 * is drawn straight through.
 */
public class EffectChannel extends DrawableChannel
{
    /* ------------------------------------------------------------------------- *
     * Constructor & Disposing                                                   *
     * ------------------------------------------------------------------------- */

    public EffectChannel()
    {}

    private DrawableChannel channel = null;

    /**
     * The wrapped channel keeps its own place on the timeline; this channel never inits or starts
     * it.
     */
    public void setChannel(DrawableChannel channel)
    {
        this.channel = channel;
        channel.changeSize(targetWidth, targetHeight);
    }

    @Override
    protected void updateSize()
    {
        super.updateSize();
        if (channel != null)
            channel.changeSize(targetWidth, targetHeight);
    }

    @Override
    public void update()
    {
        super.update();
        if (channel != null)
            channel.update();
    }

    @Override
    public boolean isReady()
    {
        // A channel that will not be drawn does not hold the frame back.
        return channel == null || !channel.needDraw() || channel.isReady();
    }

    @Override
    public boolean isReadyForDraw()
    {
        return channel == null || !channel.needDraw() || channel.isReadyForDraw();
    }

    @Override
    public boolean isValid()
    {
        return super.isValid() && (channel == null || channel.isValid());
    }

    @Override
    public void draw()
    {
        if (channel != null && channel.needDraw())
        {
            channel.setAlpha(getLevel() * channel.getLevel());
            channel.draw();
        }
    }
}
