/*
 * Renders a text string into a bitmap, loads it into a texture and draws it scaled by the target
 * height. The async init builds the bitmap, uploads it, frees it and recomputes the layout before
 * setting ready. The content size comes from the laid-out text.
 */
package com.calralio.graava.channels.gles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.calralio.graava.channels.ChannelState;
import com.calralio.graava.channels.gles.render.Texture;
import com.calralio.graava.channels.gles.utils.ScaleType;

/**
 * Canale per la visualizzazione del testo
 */
public class TextChannel extends RendererChannel
{
    /* ------------------------------------------------------------------------- *
     * Constructor & Disposing                                                   *
     * ------------------------------------------------------------------------- */

    private Texture texture = new Texture(Texture.Type.Normal);

    public TextChannel(String text, Typeface typeface, float textSizeOn1080p, int textColor, int shadowColor)
    {
        this.text = text;
        this.typeface = typeface;
        this.textSizeOn1080p = textSizeOn1080p;
        this.textColor = textColor;
        this.shadowColor = shadowColor;

        setScaleType(ScaleType.Center);
    }

    private final String text;
    private final Typeface typeface;
    private final float textSizeOn1080p;
    private final int textColor;
    private final int shadowColor;

    private volatile boolean ready = true;

    @Override
    public void init()
    {
        super.init();

        ready = false;
        initRenderer(texture);
        executeAsyncInit(new Runnable()
        {
            @Override
            public void run()
            {
                // The bitmap exists only for this upload and is freed right after. The call in
                // release does nothing when the bitmap is already null.
                initBitmap();
                initTexture();
                releaseBitmap();
                updateSize();
                ready = true;
            }
        });

        state = ChannelState.Initialized;
    }

    @Override
    public void release()
    {
        releaseRenderer();

        executeAsyncRelease(new Runnable()
        {
            @Override
            public void run()
            {
                releaseTexture();
                releaseBitmap();
            }
        });

        super.release();
    }

    @Override
    public boolean isReady()
    {
        return ready;
    }

    @Override
    public boolean isReadyForDraw()
    {
        return isReady();
    }

    private Bitmap bitmap = null;
    private int bitmapWidth = -1;
    private int bitmapHeight = -1;

    private void initBitmap()
    {
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(typeface);
        // Text size is in pixels for a 1080-high target; calculateTotalScale adapts the drawn
        // result to the real target height.
        textPaint.setTextSize(textSizeOn1080p);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.LEFT);
        float shadowRadius = 5f;
        // Shadow blur radius and offset are all 5 pixels, with the offset going right and down.
        textPaint.setShadowLayer(shadowRadius, shadowRadius, shadowRadius, shadowColor);

        int maxWidth = 978 - 6;
        StaticLayout textLayout = new StaticLayout(
                text,
                textPaint,
                maxWidth,
                Layout.Alignment.ALIGN_NORMAL,
                1.0f,
                0.0f,
                false);

        int width = -1;
        for (int i = 0; i < textLayout.getLineCount(); i++)
        {
            // Takes the widest line, rounded to nearest by adding 0.5 before truncation: lines of
            // 300.2 and 451.7 give 452. Lines wrap at 972 pixels, and the minimum of 1 avoids a
            // zero-width bitmap.
            width = (int) Math.max(width, textLayout.getLineMax(i) + 0.5);
        }
        width = Math.max(width, 1);
        int height = textLayout.getHeight();

        bitmap = Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.ARGB_8888);
        Canvas textCanvas = new Canvas(bitmap);
        textLayout.draw(textCanvas);

        bitmapWidth = width;
        bitmapHeight = height;

        // Uses the same mapping ImageChannel uses for orientation 0 or 1.
        textureCoords = new float[]{0, 1.0f, 1, 1.0f, 0, 0, 1, 0};

        // Sample size is 1 because the bitmap is created at its final size.
        changeSelfSize(bitmapWidth, bitmapHeight, 1);

        updateBuffers();
    }

    private void releaseBitmap()
    {
        if (bitmap != null)
        {
            bitmap.recycle();
            bitmap = null;
        }
    }

    private void initTexture()
    {
        texture.init();
        texture.loadBitmap(bitmap);
    }

    private void releaseTexture()
    {
        texture.release();
    }

    @Override
    protected float calculateTotalScale()
    {
        // Always tied to the target height: a 720-high target multiplies the user scale by 0.667.
        float s = getTargetHeight() / 1080f;
        return super.calculateTotalScale() * s;
    }
}
