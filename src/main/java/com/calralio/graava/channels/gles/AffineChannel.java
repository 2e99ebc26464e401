/*
 * Places a channel's content inside its target area and turns that placement into mesh vertex
 * coordinates. The setters for scale type, scale, translation and the bounds flag call updateSize.
 * updateSize runs only once both the content size (from changeSelfSize) and the target size are
 * known. It gets the content rectangle in target pixels from calculateAffineTransform, stores the
 * aspect-scaled size, converts the rectangle to -1..1 coordinates, adds the content-based shift
 * and refreshes the buffers. Subclasses enlarge the scale by overriding calculateTotalScale.
 */
package com.calralio.graava.channels.gles;

import android.graphics.PointF;
import android.graphics.RectF;

import com.calralio.graava.channels.gles.utils.Aspect;
import com.calralio.graava.channels.gles.utils.Geometry;
import com.calralio.graava.channels.gles.utils.ScaleType;

/**
 * Canal GL che supporta le trasformazioni affini
 */
public abstract class AffineChannel extends DrawableChannel
{
    /* ------------------------------------------------------------------------- *
     * Public Properties                                                         *
     * ------------------------------------------------------------------------- */

    protected ScaleType scaleType = ScaleType.Center;
    public ScaleType getScaleType()
    {
        return scaleType;
    }
    /**
     * Like the other setters here, this recomputes the layout only when the value actually
     * changes.
     */
    public void setScaleType(ScaleType scaleType)
    {
        if (this.scaleType != scaleType)
        {
            this.scaleType = scaleType;
            updateSize();
        }
    }

    protected float scale = 1;
    public float getScale()
    {
        return scale;
    }
    public void setScale(float scale)
    {
        if (this.scale != scale)
        {
            this.scale = scale;
            updateSize();
        }
    }

    /**
     * Shift measured as a fraction of the room the content has to move; when the content is
     * centred, 1 or -1 lines an edge of the content up with the matching target edge.
     */
    protected PointF contentBasedTranslation = new PointF(0, 0);
    public PointF getContentBasedTranslation()
    {
        return contentBasedTranslation;
    }
    /**
     * The argument must not be null, since equals is called on it. The point is stored as given,
     * so changing its fields later does not trigger updateSize.
     */
    public void setContentBasedTranslation(PointF contentBasedTranslation)
    {
        if (!contentBasedTranslation.equals(this.contentBasedTranslation))
        {
            this.contentBasedTranslation = contentBasedTranslation;
            updateSize();
        }
    }
    public void setContentBasedTranslation(float contentBasedTranslationX, float contentBasedTranslationY)
    {
        setContentBasedTranslation(new PointF(contentBasedTranslationX, contentBasedTranslationY));
    }

    /**
     * Shift in content pixels, converted to target pixels inside calculateAffineTransform before
     * scaling.
     */
    protected PointF translationPixels = new PointF(0, 0);
    public PointF getTranslationPixels()
    {
        return translationPixels;
    }
    /**
     * Same rules as setContentBasedTranslation: the argument must not be null and is stored by
     * reference.
     */
    public void setTranslationPixels(PointF translationPixels)
    {
        if (!translationPixels.equals(this.translationPixels))
        {
            this.translationPixels = translationPixels;
            updateSize();
        }
    }
    public void setTranslationPixels(float translationPixelsX, float translationPixelsY)
    {
        setTranslationPixels(new PointF(translationPixelsX, translationPixelsY));
    }

    protected boolean constraintToBounds = false;
    public boolean isConstraintToBounds()
    {
        return constraintToBounds;
    }
    public void setConstraintToBounds(boolean constraintToBounds)
    {
        if (this.constraintToBounds != constraintToBounds)
        {
            this.constraintToBounds = constraintToBounds;
            updateSize();
        }
    }

    /* ------------------------------------------------------------------------- *
     * Methods                                                                   *
     * ------------------------------------------------------------------------- */

    protected float calculateTotalScale()
    {
        // Base value is only the user scale; ImageChannel and TextChannel multiply it by a factor
        // derived from the target height. Both calculateAffineTransform and
        // calculateTotalTranslation read the scale through this method.
        return scale;
    }

    /**
     * Returns a shift in -1..1 units; it reads selfAspectScaledWidth and selfAspectScaledHeight,
     * so updateSize must store them before calling it.
     */
    private PointF calculateTotalTranslation()
    {
        PointF totalTranslation = new PointF();

        if (contentBasedTranslation != null)
        {
            float s = calculateTotalScale();
            // Example: target 1920 wide, aspect-scaled width 2400, scale 1 gives |1 - 1.25| =
            // 0.25, which is the 240 px overhang per side over half the target width (960 px). The
            // abs makes the same formula give the free space when the content is smaller than the
            // target.
            float xMax = Math.abs(1f - selfAspectScaledWidth * s / targetWidth);
            float yMax = Math.abs(1f - selfAspectScaledHeight * s / targetHeight);
            totalTranslation.x += contentBasedTranslation.x * xMax;
            totalTranslation.y += contentBasedTranslation.y * yMax;
        }

        return totalTranslation;
    }

    @Override
    protected void updateSize()
    {
        super.updateSize();

        // Skipped while a content size is still -1 or the target has no area; the mesh then keeps
        // its previous coordinates.
        if (selfWidth >= 0 && selfHeight >= 0 &&
                targetWidth > 0 && targetHeight > 0)
        {
            RectF selfRect = new RectF();
            PointF selfAspectScaledSize = new PointF();

            calculateAffineTransform(translationPixels, calculateTotalScale(), constraintToBounds, selfRect, selfAspectScaledSize);
            // Stored before calculateTotalTranslation runs, because that method reads these two
            // fields.
            selfAspectScaledWidth = selfAspectScaledSize.x;
            selfAspectScaledHeight = selfAspectScaledSize.y;

            // The content-based shift is added after clamping and in -1..1 units, so
            // constraintToBounds does not limit it.
            assignMeshVertexCoordsFromRect(selfRect);

            PointF t = calculateTotalTranslation();
            if (t != null)
                translateMeshVertexCoords(t.x, t.y);

            updateBuffers();
        }
    }

    /**
     * Computes the rectangle without writing any field, so it can preview other translation, scale
     * or flag values. Out parameters may be null and are left untouched when a size is unknown.
     */
    public void calculateAffineTransform(
            PointF pointTranslationPixels,
            float scale,
            boolean constraintToBounds,
            RectF outSelfRect,
            PointF outSelfAspectScaledSize)
    {
        if (selfWidth >= 0 && selfHeight >= 0 &&
                targetWidth > 0 && targetHeight > 0)
        {
            RectF selfRectDest = Aspect.scale(
                    scaleType,
                    targetWidth, targetHeight,
                    selfWidth, selfHeight);
            if (outSelfAspectScaledSize != null)
            {
                outSelfAspectScaledSize.x = selfRectDest.width();
                outSelfAspectScaledSize.y = selfRectDest.height();
            }

            // The translation is given in source pixels and converted with the current
            // aspect-scaled to source ratio. A 4000 px source shown 1920 wide gives 0.48, so a 100
            // px move becomes 48 px.
            float xScale = selfRectDest.width() / selfWidth;
            float yScale = selfRectDest.height() / selfHeight;
            if (pointTranslationPixels != null)
            {
                selfRectDest = Geometry.move(
                        selfRectDest,
                        pointTranslationPixels.x * xScale,
                        pointTranslationPixels.y * yScale);
            }
            // Scaling follows the move and pivots on the moved rectangle's centre, so translated
            // content grows around its new position.
            selfRectDest = Geometry.scale(
                    selfRectDest,
                    scale,
                    new PointF(selfRectDest.centerX(), selfRectDest.centerY())
            );

            RectF targetRectDest = new RectF(0, 0, targetWidth, targetHeight);
            if (!targetRectDest.contains(selfRectDest) && constraintToBounds)
            {
                selfRectDest = Geometry.constraintToBounds(selfRectDest, targetRectDest);
            }

            if (outSelfRect != null)
            {
                outSelfRect.set(selfRectDest);
            }
        }
    }

    /* ------------------------------------------------------------------------- *
     * Content specific properties                                               *
     * ------------------------------------------------------------------------- */

    private float selfAspectScaledWidth = -1;
    private float selfAspectScaledHeight = -1;

    /**
     * Content size after orientation; -1 until changeSelfSize is called, which keeps updateSize
     * from running.
     */
    private int selfWidth = -1;
    public float getSelfWidth()
    {
        return selfWidth;
    }

    private int selfHeight = -1;
    public float getSelfHeight()
    {
        return selfHeight;
    }

    private int selfSampleSize = 1;
    public int getSelfSampleSize()
    {
        return selfSampleSize;
    }

    /**
     * Always recomputes the layout, even when the values are unchanged.
     */
    protected void changeSelfSize(int selfWidth, int selfHeight, int selfSampleSize)
    {
        this.selfWidth = selfWidth;
        this.selfHeight = selfHeight;
        this.selfSampleSize = selfSampleSize;
        updateSize();
    }

    public float getSelfAspectScaledWidth()
    {
        return selfAspectScaledWidth;
    }
    public float getSelfAspectScaledHeight()
    {
        return selfAspectScaledHeight;
    }

}
