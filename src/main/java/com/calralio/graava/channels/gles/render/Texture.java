package com.calralio.graava.channels.gles.render;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.calralio.graava.channels.gles.utils.GlUtil;

/**
 * A GL texture name. Normal textures are filled from bitmaps; External ones are the target of a
 * SurfaceTexture (video frames).
 */
public class Texture
{
    public enum Type
    {
        Normal,
        External
    }

    private final Type type;
    private int id = 0;

    public Texture(Type type)
    {
        this.type = type;
    }

    public Type getType()
    {
        return type;
    }

    /**
     * 0 until init, and again after release.
     */
    public int getId()
    {
        return id;
    }

    private int getTarget()
    {
        return type == Type.External ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
    }

    /**
     * Needs a current GL context; the name is shared with the contexts that share this one.
     */
    public void init()
    {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GlUtil.checkGlError("glGenTextures");
        id = ids[0];

        int target = getTarget();
        GLES20.glBindTexture(target, id);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(target, 0);
        GlUtil.checkGlError("texture init");
    }

    /**
     * Uploads the pixels; the caller may recycle the bitmap afterwards. Only for Normal textures.
     */
    public void loadBitmap(Bitmap bitmap)
    {
        if (type != Type.Normal)
            throw new IllegalStateException("loadBitmap on " + type + " texture");

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // The upload may run on a background context (AsyncGlContext); finishing here makes the
        // pixels complete before another context draws them.
        GLES20.glFinish();
        GlUtil.checkGlError("loadBitmap");
    }

    public void release()
    {
        if (id != 0)
        {
            GLES20.glDeleteTextures(1, new int[]{id}, 0);
            id = 0;
        }
    }
}
