/*
 * Draws a channel's textured quad through a Renderer. draw packs the mesh, texture coordinates,
 * content sizes, alpha and target size into a Renderer.Data and passes it on, but only when
 * isReadyForDraw holds. Subclasses fill the texture and can override prepareTextureTransformation.
 */
package com.calralio.graava.channels.gles;

import android.opengl.Matrix;
import android.util.Log;

import com.calralio.graava.channels.gles.render.Renderer;
import com.calralio.graava.channels.gles.render.Texture;
import com.calralio.graava.channels.gles.utils.GlUtil;

/**
 * Canale GL che supporta l'utilizzo di un renderer
 */
public abstract class RendererChannel extends AffineChannel
{
    /* ------------------------------------------------------------------------- *
     * Public Properties                                                         *
     * ------------------------------------------------------------------------- */

    private Renderer renderer = new Renderer();
    public Renderer getRenderer()
    {
        return renderer;
    }
    /**
     * Replace it before init: initRenderer and releaseRenderer act on whichever renderer is set at
     * that moment.
     */
    public void setRenderer(Renderer value)
    {
        renderer = value;
    }

    /* ------------------------------------------------------------------------- *
     * Protected Methods                                                         *
     * ------------------------------------------------------------------------- */

    protected void initRenderer(Texture texture)
    {
        renderer.init(texture);
    }

    protected void releaseRenderer()
    {
        renderer.release();
    }

    @Override
    public void draw()
    {
        if (isReadyForDraw())
        {
            float[] texMatrix = new float[16];
            prepareTextureTransformation(texMatrix);

            Renderer.Data rendererData = new Renderer.Data();

            // The vertex coordinates are already in -1..1 space from
            // assignMeshVertexCoordsFromRect, so the model-view-projection matrix is the identity.
            rendererData.mvpMatrix = GlUtil.IDENTITY_MATRIX;
            rendererData.vertexBuffer = meshVertexCoordsBuffer;
            rendererData.firstVertex = 0;
            rendererData.vertexCount = meshVertexCount;
            rendererData.coordsPerVertex = meshCoordsPerVertex;
            rendererData.vertexStride = meshVertexStride;

            rendererData.texMatrix = texMatrix;
            rendererData.texBuffer = textureCoordsBuffer;
            rendererData.texStride = textureCoordStride;
            // These are the oriented content sizes, not the raw bitmap sizes, so they are swapped
            // for images whose orientation is 5 to 8.
            rendererData.texWidth = (int) getSelfWidth();
            rendererData.texHeight = (int) getSelfHeight();
            // The alpha that ChannelGroup set for this frame, or the default of 1.
            rendererData.textureFactor = getAlpha();
            rendererData.aspectScaledTextureWidth = getSelfAspectScaledWidth();
            rendererData.aspectScaledTextureHeight = getSelfAspectScaledHeight();
            rendererData.targetWidth = getTargetWidth();
            rendererData.targetHeight = getTargetHeight();

            renderer.draw(rendererData);
        }
        else
        {
            Log.d("RendererChannel", "!isReadyForDraw");
        }
    }

    /**
     * Calcola la matrice di trasformazione per la texture
     */
    protected void prepareTextureTransformation(float[] out)
    {
        // The default is the identity; subclasses override this to transform texture lookups.
        Matrix.setIdentityM(out, 0);
    }
}
