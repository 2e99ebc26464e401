/*
 * Shows a still image loaded from a file or from an app resource. init sets up the renderer and
 * then, through executeAsyncInit, loads the texture, reads the orientation, sets the content size
 * and recomputes the layout; ready stays false until this finishes. The EXIF orientation chooses
 * the texture coordinates and whether width and height swap. An optional factor ties the size to
 * the target height.
 */
package com.calralio.graava.channels.gles;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calralio.graava.channels.ChannelState;
import com.calralio.graava.channels.gles.context.GlContext;
import com.calralio.graava.channels.gles.render.Texture;
import com.calralio.graava.channels.gles.utils.BitmapLoader;
import com.calralio.graava.channels.gles.utils.ScaleType;

import java.io.File;

/**
 * Canale OpenGL responsabile per la visualizzazione dei contenuti delle immagini
 */
public class ImageChannel extends RendererChannel
{
    /* ------------------------------------------------------------------------- *
     * Construction & Init & Dispose                                             *
     * ------------------------------------------------------------------------- */

    private final File file;
    private final Resources resources;
    private final Integer resourceId;

    public ImageChannel(File file)
    {
        this.file = file;
        this.resources = null;
        this.resourceId = null;
        setScaleType(ScaleType.AspectFill);
    }

    public ImageChannel(Resources resources, int resourceId)
    {
        this.file = null;
        this.resources = resources;
        this.resourceId = resourceId;
        setScaleType(ScaleType.AspectFill);
    }

    private Texture texture = new Texture(Texture.Type.Normal);

    /**
     * Starts true so a channel that was never initialised does not block waitForReady; init clears
     * it until the async load finishes.
     */
    private volatile boolean ready = true;

    @Override
    public void init()
    {
        super.init();

        ready = false;
        // The renderer is set up on the calling thread before any texture content exists; draw
        // stays off until ready is set.
        initRenderer(texture);
        executeAsyncInit(new Runnable()
        {
            @Override
            public void run()
            {
                initTexture();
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

        // Waits for any running async load before releasing the texture, so the texture is not
        // freed while it is being filled.
        executeAsyncRelease(new Runnable()
        {
            @Override
            public void run()
            {
                releaseTexture();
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

    private int bitmapWidth = -1;
    private int bitmapHeight = -1;
    private int bitmapSampleSize = 1;
    private int exifOrientation = 0;

    // Maps the EXIF orientation value to texture coordinates
    private void applyBitmapOrientation()
    {
        boolean swapSizes = false;

        int exifOrientationX = exifOrientation;
        switch (exifOrientationX)
        {
            // Values 0 and 1 share the unrotated mapping. Values outside 0..8 keep the current
            // textureCoords and do not swap sizes.
            case 0:
            case 1:
            {
                textureCoords = new float[]{0, 1.0f, 1, 1.0f, 0, 0, 1, 0};
                break;
            }
            case 2:
            {
                textureCoords = new float[]{1, 1.0f, 0, 1.0f, 1, 0, 0, 0};
                break;
            }
            case 3:
            {
                textureCoords = new float[]{1, 0.0f, 0, 0.0f, 1, 1, 0, 1};
                break;
            }
            case 4:
            {
                textureCoords = new float[]{0, 0.0f, 1, 0.0f, 0, 1, 1, 1};
                break;
            }
            case 5:
            {
                textureCoords = new float[]{1, 0.0f, 1, 1, 0, 0, 0, 1};
                swapSizes = true;
                break;
            }
            case 6:
            {
                textureCoords = new float[]{1, 1.0f, 1, 0, 0, 1, 0, 0};
                swapSizes = true;
                break;
            }
            case 7:
            {
                textureCoords = new float[]{0, 1.0f, 0, 0, 1, 1, 1, 0};
                swapSizes = true;
                break;
            }
            case 8:
            {
                textureCoords = new float[]{0, 0.0f, 0, 1, 1, 0, 1, 1};
                swapSizes = true;
                break;
            }

            default:
                break;
        }

        // Orientations 5 to 8 turn the image by 90 degrees, so width and height are swapped for
        // layout.
        if (swapSizes)
        {
            // Example: a 4000x3000 bitmap with orientation 6 gets a 3000x4000 content size.
            changeSelfSize(bitmapHeight, bitmapWidth, bitmapSampleSize);
        }
        else
        {
            changeSelfSize(bitmapWidth, bitmapHeight, bitmapSampleSize);
        }

        // updateBuffers runs here even when updateSize skipped it because the target size was
        // unknown, so the new textureCoords always reach the buffers.
        updateBuffers();
    }

    private void initTexture()
    {
        texture.init();

        // A file takes precedence. Its orientation comes from EXIF, and its size and sample size
        // come from the ImageInfo that loadImageFileToTexture fills.
        if (file != null)
        {
            exifOrientation = BitmapLoader.loadExifOrientation(file);
            GlContext.ImageInfo imageInfo = new GlContext.ImageInfo();
            glContext.loadImageFileToTexture(file, texture, imageInfo);

            // Recupero parametri
            bitmapWidth = imageInfo.width;
            bitmapHeight = imageInfo.height;
            bitmapSampleSize = imageInfo.sampleSize;
        }
        else if (resources != null && resourceId != null)
        {
            // Resource images are not read for EXIF: orientation is fixed at 1 and sample size at
            // 1, and the bitmap is recycled once loadBitmap returns.
            exifOrientation = 1;
            Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId);

            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
            bitmapSampleSize = 1;

            texture.loadBitmap(bitmap);
            bitmap.recycle();
        }

        applyBitmapOrientation();
    }

    private void releaseTexture()
    {
        texture.release();
    }

    /**
     * When true, the size follows the target height as if the layout were made for a
     * 1080-pixel-high target.
     */
    private boolean scaleToOneOn1080p = false;
    public boolean isScaleToOneOn1080p()
    {
        return scaleToOneOn1080p;
    }
    public void setScaleToOneOn1080p(boolean scaleToOneOn1080p)
    {
        if (this.scaleToOneOn1080p != scaleToOneOn1080p)
        {
            this.scaleToOneOn1080p = scaleToOneOn1080p;
            updateSize();
        }
    }

    @Override
    protected float calculateTotalScale()
    {
        float s = 1;
        if (scaleToOneOn1080p)
            s = getTargetHeight() / 1080f;
        return super.calculateTotalScale() * s;
    }
}
