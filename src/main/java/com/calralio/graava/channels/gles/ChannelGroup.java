/*
 * Groups child channels that follow the group's target size and draw in ascending zOrder, with the
 * group's level folded into each child's alpha. Readiness is aggregated over the children that
 * need drawing, and validity over all of them.
 */
package com.calralio.graava.channels.gles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Gruppo di canali
 */
public class ChannelGroup extends DrawableChannel
{
    /* ------------------------------------------------------------------------- *
     * Constructor & Disposing                                                   *
     * ------------------------------------------------------------------------- */

    public ChannelGroup()
    {}

    /**
     * Kept in insertion order; that order breaks ties between equal zOrder values, because the
     * sort in draw is stable.
     */
    private List<DrawableChannel> channels = new ArrayList<>();

    public void addChannel(DrawableChannel ch)
    {
        channels.add(ch);
        // A new child gets the current target size at once; removing a child does not reset its
        // size.
        ch.changeSize(targetWidth, targetHeight);
    }

    public void removeChannel(DrawableChannel ch)
    {
        channels.remove(ch);
    }

    @Override
    protected void updateSize()
    {
        super.updateSize();
        for (DrawableChannel ch : channels)
            ch.changeSize(targetWidth, targetHeight);
    }

    @Override
    public boolean isReady()
    {
        // Children that will not draw are ignored, so an empty group, or one whose children are
        // all stopped, counts as ready.
        for (DrawableChannel ch : channels)
            if (ch.needDraw() && !ch.isReady())
                return false;
        return true;
    }

    @Override
    public boolean isReadyForDraw()
    {
        for (DrawableChannel ch : channels)
            if (ch.needDraw() && !ch.isReadyForDraw())
                return false;
        return true;
    }

    @Override
    public void update()
    {
        super.update();
        for (DrawableChannel ch : channels)
        {
            ch.update();
        }
    }

    @Override
    public boolean isValid()
    {
        boolean result = super.isValid();
        for (DrawableChannel ch : channels)
        {
            // Same as result = result && ch.isValid(): the group is valid only if its own check
            // and every child's check pass.
            if (!(result && ch.isValid()))
                result = false;
            else
                result = true;
        }
        return result;
    }

    @Override
    public void draw()
    {
        // order channels by zOrder and filter
        List<DrawableChannel> channelsFiltered = new ArrayList<>();
        for (DrawableChannel ch : channels)
            if (ch.needDraw())
                channelsFiltered.add(ch);
        Collections.sort(channelsFiltered, byZOrder);

        for (DrawableChannel ch : channelsFiltered)
        {
            // Overwrites the child's alpha on each draw. Group level 0.5 and child level 0.8 draw
            // the child at 0.4.
            float chAlpha = getLevel() * ch.getLevel();
            ch.setAlpha(chAlpha);
            ch.draw();
        }
    }

    private final Comparator<DrawableChannel> byZOrder = new Comparator<DrawableChannel>()
    {
        @Override
        public int compare(DrawableChannel lhs, DrawableChannel rhs)
        {
            // Ascending order, so a lower zOrder is drawn first.
            return lhs.getZOrder() - rhs.getZOrder();
        }
    };
}
