/*
 * Holds the state machine and size bookkeeping shared by drawable channels. init moves the state
 * from None to Initialized, start to Active, stop to Stopped and release to Released; needDraw
 * combines the state with the level. changeSize stores the target size and calls the updateSize
 * hook. assignMeshVertexCoordsFromRect turns a pixel rectangle into -1..1 mesh coordinates for
 * subclasses. The async init and release helpers coordinate through the volatile asyncInitializing
 * flag.
 */
package com.calralio.graava.channels.gles;

import android.graphics.RectF;

import com.calralio.graava.channels.Channel;
import com.calralio.graava.channels.ChannelState;
import com.calralio.graava.channels.gles.context.GlContext;
import com.calralio.graava.channels.gles.context.SimpleGlContext;
import com.calralio.graava.channels.gles.utils.GlUtil;

/**
 * Generico canale OpenGL in grado di disegnare qualcosa
 */
public abstract class DrawableChannel extends Drawable implements Channel
{
    /* ------------------------------------------------------------------------- *
     * Constructor & Disposing                                                   *
     * ------------------------------------------------------------------------- */

    @Override
    public ChannelState getState()
    {
        return state;
    }
    protected ChannelState state = ChannelState.None;

    @Override
    public void init()
    {
        super.init();
        state = ChannelState.Initialized;
    }

    @Override
    public void release()
    {
        GlUtil.clearGlError();
        // Once the state is Released, a running async init sees it when its work ends and calls
        // release again.
        state = ChannelState.Released;
        super.release();
    }

    @Override
    public void start()
    {
        // Only an Initialized channel can start, so a Stopped channel does not return to Active
        // through start.
        if (state == ChannelState.Initialized)
            state = ChannelState.Active;
    }

    @Override
    public void stop()
    {
        if (state == ChannelState.Active)
            state = ChannelState.Stopped;
    }

    /**
     * Esegue l'inizializzazione in modalita asincrona
     * Evita di rallentare il thread UI
     */
    protected void executeAsyncInit(final Runnable runnable)
    {
        // The work is handed to the GL context. A channel released before the work begins skips it
        // entirely.
        glContext.executeLongOperation(new Runnable()
        {
            @Override
            public void run()
            {
                if (isReleasedState())
                    return;

                // The flag brackets the work so executeAsyncRelease can wait for it. If the
                // channel was released meanwhile, release runs again to free what the work just
                // created.
                asyncInitializing = true;
                runnable.run();
                asyncInitializing = false;

                if (isReleasedState())
                    release();
            }
        });
    }

    /**
     * Esegue il rilascio degli oggetti in modalita asincrona
     * Evita di rallentare il thread UI
     */
    protected void executeAsyncRelease(final Runnable runnable)
    {
        // attendo che finisca l'eventuale inizializzazione asincrona
        if (asyncInitializing)
        {
            // Polls every 100 ms and ignores interrupts, then runs the release work on the calling
            // thread.
            while (asyncInitializing)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                }
            }
        }

        runnable.run();
    }

    protected boolean isReleasedState()
    {
        return state == ChannelState.Released;
    }

    /**
     * volatile so that a write made inside the async work is seen by executeAsyncRelease on
     * another thread.
     */
    private volatile boolean asyncInitializing = false;

    /**
     * Blocca il thread in attesa che isReady diventi vero
     */
    public void waitForReady()
    {
        // Polls every 100 ms; an interrupt ends the wait early, so the channel may still not be
        // ready on return.
        while (!isReady())
        {
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                break;
            }
        }
    }

    @Override
    public void initAndStart()
    {
        init();
        waitForReady();
        start();
    }

    @Override
    public void stopAndRelease()
    {
        stop();
        release();
    }

    /**
     * Aggiorna i dati interni (eseguita anche se stoppato)
     */
    @Override
    public void update()
    {}

    /* ------------------------------------------------------------------------- *
     * Public Properties                                                         *
     * ------------------------------------------------------------------------- */

    private float level = 1;
    @Override
    public float getLevel()
    {
        return level;
    }
    @Override
    public void setLevel(float level)
    {
        this.level = level;
    }

    @Override
    public boolean isValid()
    {
        return true;
    }

    /**
     * level is the value set by the owner, while alpha is what actually gets drawn; ChannelGroup
     * overwrites alpha with the product of levels.
     */
    protected float alpha = 1;
    public float getAlpha()
    {
        return alpha;
    }
    public void setAlpha(float alpha)
    {
        this.alpha = alpha;
    }

    protected int zOrder = 0;
    public int getZOrder()
    {
        return zOrder;
    }
    public void setZOrder(int zOrder)
    {
        this.zOrder = zOrder;
    }

    protected int targetWidth = -1;
    public int getTargetWidth()
    {
        return targetWidth;
    }

    protected int targetHeight = -1;
    public int getTargetHeight()
    {
        return targetHeight;
    }

    /**
     * updateSize runs only when the width or height actually changes.
     */
    public void changeSize(int newWidth, int newHeight)
    {
        if (targetWidth != newWidth || targetHeight != newHeight)
        {
            targetWidth = newWidth;
            targetHeight = newHeight;
            updateSize();
        }
    }

    protected void updateSize()
    {}

    protected void assignMeshVertexCoordsFromRect(RectF rect)
    {
        // Maps pixels to -1..1: with a 1920-wide target, x = 0 gives -1, 960 gives 0 and 1920
        // gives 1. y follows the same rule, so top maps to -1.
        float mx = targetWidth * 0.5f;
        float my = targetHeight * 0.5f;

        float x1 = (rect.left - mx) / (targetWidth * 0.5f);
        float x2 = (rect.right - mx) / (targetWidth * 0.5f);
        float y1 = (rect.top - my) / (targetHeight * 0.5f);
        float y2 = (rect.bottom - my) / (targetHeight * 0.5f);

        // Four corners as x,y pairs in this order: (left,top), (right,top), (left,bottom),
        // (right,bottom); the array is replaced, not updated in place.
        meshVertexCoords = new float[]
                {
                        x1, y1, x2, y1,
                        x1, y2, x2, y2
                };
    }

    protected void scaleMeshVertexCoords(float s)
    {
        for (int i = 0; i < meshVertexCoords.length; i++)
            meshVertexCoords[i] *= s;
    }

    protected void translateMeshVertexCoords(float px, float py)
    {
        // Even indices hold x and odd ones hold y, both in the same -1..1 units as the mesh.
        for (int i = 0; i < meshVertexCoords.length; i += 2)
        {
            meshVertexCoords[i] += px;
            meshVertexCoords[i + 1] += py;
        }
    }

    public boolean needDraw()
    {
        // A level of 0 or below hides the channel even while it is Active.
        return state == ChannelState.Active && level > 0;
    }

    /* ------------------------------------------------------------------------- *
     * Gl Context                                                                *
     * ------------------------------------------------------------------------- */

    protected GlContext glContext = new SimpleGlContext();
    /**
     * A replacement context must be set before init, because executeAsyncInit uses it.
     */
    public GlContext getGlContext()
    {
        return glContext;
    }
    public void setGlContext(GlContext glContext)
    {
        this.glContext = glContext;
    }

    /* ------------------------------------------------------------------------- *
     * Public Methods                                                            *
     * ------------------------------------------------------------------------- */

    @Override
    public abstract void draw();

    @Override
    public abstract boolean isReady();

    public abstract boolean isReadyForDraw();
}
