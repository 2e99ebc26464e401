/*
 * Draws a texture over a mesh with one shader program. init builds a Program from the shared
 * vertex shader and a fragment shader whose header matches the texture type, and draw hands the
 * fields of a Data to Program.draw. Program.draw binds the texture to unit 0, sets the uniforms
 * and attributes, blends premultiplied colour, draws a triangle strip and then unbinds. draw does
 * nothing before init or after release. Subclasses reuse fragmentShaderHeader and Program with
 * their own shader bodies.
 */
package com.calralio.graava.channels.gles.render;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.calralio.graava.channels.gles.utils.GlUtil;

import java.nio.FloatBuffer;

/**
 * Draws a channel's texture on its mesh with one shader program. The texture is read at draw
 * time, so it may get its GL name after init.
 */
public class Renderer
{
    /**
     * What one draw call needs; filled by RendererChannel for every frame.
     */
    public static class Data
    {
        /**
         * A 4x4 matrix, uploaded untransposed from offset 0, so it must be column-major with at
         * least 16 floats.
         */
        public float[] mvpMatrix;
        public FloatBuffer vertexBuffer;
        public int firstVertex;
        public int vertexCount;
        public int coordsPerVertex;
        /**
         * A stride in bytes, as glVertexAttribPointer takes it; 0 means tightly packed.
         */
        public int vertexStride;

        /**
         * Applied to each texture coordinate, of which only two floats per vertex are read,
         * texStride bytes apart.
         */
        public float[] texMatrix;
        public FloatBuffer texBuffer;
        public int texStride;
        /**
         * Renderer.draw does not read texWidth through targetHeight; RendererBluredBackground uses
         * them.
         */
        public int texWidth;
        public int texHeight;

        /**
         * Opacity of the drawn texture, 0..1.
         */
        public float textureFactor;
        public float aspectScaledTextureWidth;
        public float aspectScaledTextureHeight;
        public int targetWidth;
        public int targetHeight;
    }

    /* ------------------------------------------------------------------------- *
     * Shaders                                                                   *
     * ------------------------------------------------------------------------- */

    protected static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    /**
     * Declares none of its names itself; it only compiles after a header from
     * fragmentShaderHeader.
     */
    private static final String FRAGMENT_SHADER_BODY =
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord) * uTextureFactor;\n" +
            "}\n";

    /**
     * The sampler declaration for the texture type, followed by the uniforms every fragment
     * shader here gets.
     */
    protected static String fragmentShaderHeader(Texture.Type type)
    {
        String header;
        // The #extension line must come before any other token in the shader, so it opens the
        // External header.
        if (type == Texture.Type.External)
            header = "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "uniform samplerExternalOES sTexture;\n";
        else
            header = "precision mediump float;\n" +
                    "uniform sampler2D sTexture;\n";
        return header +
                "uniform float uTextureFactor;\n" +
                "varying vec2 vTextureCoord;\n";
    }

    /* ------------------------------------------------------------------------- *
     * Constructor & Disposing                                                   *
     * ------------------------------------------------------------------------- */

    protected Texture texture;
    private Program program;

    /**
     * Needs the GL context the channel draws in.
     */
    public void init(Texture texture)
    {
        this.texture = texture;
        // The Program constructor throws when the shaders do not compile or link, and program is
        // then left as it was.
        program = new Program(fragmentShaderHeader(texture.getType()) + FRAGMENT_SHADER_BODY);
    }

    public void release()
    {
        if (program != null)
        {
            program.release();
            // Cleared so that draw becomes a no-op and a second release does nothing.
            program = null;
        }
    }

    /* ------------------------------------------------------------------------- *
     * Draw                                                                      *
     * ------------------------------------------------------------------------- */

    public void draw(Data data)
    {
        if (program == null)
            return;
        // The plain shader has no uSampleStep, so the zero steps are never uploaded.
        program.draw(texture, data.mvpMatrix, data.vertexBuffer, data.firstVertex, data.vertexCount,
                data.coordsPerVertex, data.vertexStride, data.texMatrix, data.texBuffer, data.texStride,
                data.textureFactor, 0, 0);
    }

    /**
     * A linked program with the locations the shaders above declare. uSampleStep, the distance
     * between neighbour samples in texture coordinates, is only present in shaders that sample
     * neighbours.
     */
    protected static class Program
    {
        private int handle;
        private final int aPositionLoc;
        private final int aTextureCoordLoc;
        private final int uMVPMatrixLoc;
        private final int uTexMatrixLoc;
        private final int uTextureFactorLoc;
        /**
         * -1 when the linked program has no uSampleStep, as GL returns for unknown uniform names.
         */
        private final int uSampleStepLoc;

        protected Program(String fragmentShader)
        {
            handle = GlUtil.createProgram(VERTEX_SHADER, fragmentShader);
            if (handle == 0)
                throw new RuntimeException("Unable to create program");

            aPositionLoc = GLES20.glGetAttribLocation(handle, "aPosition");
            aTextureCoordLoc = GLES20.glGetAttribLocation(handle, "aTextureCoord");
            uMVPMatrixLoc = GLES20.glGetUniformLocation(handle, "uMVPMatrix");
            uTexMatrixLoc = GLES20.glGetUniformLocation(handle, "uTexMatrix");
            uTextureFactorLoc = GLES20.glGetUniformLocation(handle, "uTextureFactor");
            uSampleStepLoc = GLES20.glGetUniformLocation(handle, "uSampleStep");
            // glGetAttribLocation and glGetUniformLocation do not raise errors for unknown names,
            // so this only catches a bad handle or earlier pending errors.
            GlUtil.checkGlError("program locations");
        }

        protected void release()
        {
            GLES20.glDeleteProgram(handle);
            handle = 0;
        }

        protected void draw(Texture texture, float[] mvpMatrix, FloatBuffer vertexBuffer, int firstVertex,
                            int vertexCount, int coordsPerVertex, int vertexStride, float[] texMatrix,
                            FloatBuffer texBuffer, int texStride, float textureFactor, float sampleStepS, float sampleStepT)
        {
            GLES20.glUseProgram(handle);

            // The bind target must match the sampler type that fragmentShaderHeader chose for this
            // texture type.
            int target = texture.getType() == Texture.Type.External
                    ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
            // sTexture is never set and so keeps its default value 0, which is why the texture
            // goes to unit 0.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            // The id is read on every draw, so a texture named after init is picked up; an id of 0
            // binds the default texture.
            GLES20.glBindTexture(target, texture.getId());

            GLES20.glUniformMatrix4fv(uMVPMatrixLoc, 1, false, mvpMatrix, 0);
            GLES20.glUniformMatrix4fv(uTexMatrixLoc, 1, false, texMatrix, 0);
            GLES20.glUniform1f(uTextureFactorLoc, textureFactor);
            if (uSampleStepLoc >= 0)
                GLES20.glUniform2f(uSampleStepLoc, sampleStepS, sampleStepT);

            GLES20.glEnableVertexAttribArray(aPositionLoc);
            GLES20.glVertexAttribPointer(aPositionLoc, coordsPerVertex, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
            GLES20.glEnableVertexAttribArray(aTextureCoordLoc);
            // Two floats per vertex; GL fills in z = 0 and w = 1 for the vec4 attribute.
            GLES20.glVertexAttribPointer(aTextureCoordLoc, 2, GLES20.GL_FLOAT, false, texStride, texBuffer);

            // Bitmap textures hold premultiplied colours, and the shader scales all four channels
            // by the factor, so a fading channel blends over what is below it.
            GLES20.glEnable(GLES20.GL_BLEND);
            // With a factor of 0.5, a texel of (0.8, 0, 0, 0.8) becomes (0.4, 0, 0, 0.4), and the
            // result is that colour plus 0.6 times the colour below.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            // Each vertex after the first two adds a triangle, so four vertices draw a quad.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, firstVertex, vertexCount);

            // Disabling the arrays, unbinding the texture and clearing the program keep later GL
            // calls on this context from using this draw's state.
            GLES20.glDisableVertexAttribArray(aPositionLoc);
            GLES20.glDisableVertexAttribArray(aTextureCoordLoc);
            GLES20.glBindTexture(target, 0);
            GLES20.glUseProgram(0);
        }
    }
}
