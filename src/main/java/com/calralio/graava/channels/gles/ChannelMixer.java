package com.calralio.graava.channels.gles;

import android.opengl.GLES20;

/**
 * Root compositor of a scene: clears the frame, then draws its groups by z-order as ChannelGroup
 * does.
 */
public class ChannelMixer extends ChannelGroup
{
    /* ------------------------------------------------------------------------- *
     * Constructor & Disposing                                                   *
     * ------------------------------------------------------------------------- */

    public ChannelMixer()
    {}

    @Override
    public void draw()
    {
        // Opaque black under everything, so uncovered parts of the frame (letterbox bars, a fading
        // first item) show black instead of the previous frame.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        super.draw();
    }
}
