package com.calralio.graava.channels.gles;

import com.calralio.graava.channels.gles.utils.GlUtil;

import java.nio.FloatBuffer;

/**
 * Mesh of a textured quad drawn as a triangle strip. Subclasses change the coordinate arrays and
 * call updateBuffers to hand them to GL.
 */
public abstract class Drawable
{
    private static final int SIZEOF_FLOAT = 4;

    /* ------------------------------------------------------------------------- *
     * Mesh                                                                      *
     * ------------------------------------------------------------------------- */

    /**
     * Four corners as x,y pairs in device coordinates, in the order (x1,y1), (x2,y1), (x1,y2),
     * (x2,y2). The default covers the whole target.
     */
    protected float[] meshVertexCoords = new float[]
            {
                    -1, -1, 1, -1,
                    -1, 1, 1, 1
            };
    protected FloatBuffer meshVertexCoordsBuffer;
    protected int meshCoordsPerVertex = 2;
    protected int meshVertexStride = meshCoordsPerVertex * SIZEOF_FLOAT;
    protected int meshVertexCount = meshVertexCoords.length / meshCoordsPerVertex;

    /**
     * One s,t pair per mesh corner. The default maps the corners straight onto the texture, as a
     * SurfaceTexture transform expects; bitmap channels set their own.
     */
    protected float[] textureCoords = new float[]
            {
                    0, 0, 1, 0,
                    0, 1, 1, 1
            };
    protected FloatBuffer textureCoordsBuffer;
    protected int textureCoordStride = 2 * SIZEOF_FLOAT;

    /* ------------------------------------------------------------------------- *
     * Constructor & Disposing                                                   *
     * ------------------------------------------------------------------------- */

    public void init()
    {
        updateBuffers();
    }

    public void release()
    {}

    /* ------------------------------------------------------------------------- *
     * Methods                                                                   *
     * ------------------------------------------------------------------------- */

    /**
     * Copies the current arrays into new buffers. A buffer already handed to a draw call is left
     * as it was.
     */
    protected void updateBuffers()
    {
        meshVertexCoordsBuffer = GlUtil.createFloatBuffer(meshVertexCoords);
        meshVertexCount = meshVertexCoords.length / meshCoordsPerVertex;
        textureCoordsBuffer = GlUtil.createFloatBuffer(textureCoords);
    }

    public abstract void draw();
}
