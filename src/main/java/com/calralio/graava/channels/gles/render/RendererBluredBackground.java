package com.calralio.graava.channels.gles.render;

import com.calralio.graava.channels.gles.utils.GlUtil;

import java.nio.FloatBuffer;
import java.util.Arrays;

/**
 * Fills the whole target with a blurred, darkened copy of the content (aspect fill, centred) and
 * draws the content over it as Renderer does.
 */
public class RendererBluredBackground extends Renderer
{
    /**
     * Distance between blur samples, as a share of the texture's longer side. Five samples per
     * axis give a blur about 5% of the picture wide.
     */
    private static final float SAMPLE_STEP = 0.012f;

    private static final String BLUR_FRAGMENT_SHADER_BODY =
            "uniform vec2 uSampleStep;\n" +
            "void main() {\n" +
            "    vec4 sum = vec4(0.0);\n" +
            "    for (int x = -2; x <= 2; x++) {\n" +
            "        for (int y = -2; y <= 2; y++) {\n" +
            "            sum += texture2D(sTexture, vTextureCoord + vec2(float(x), float(y)) * uSampleStep);\n" +
            "        }\n" +
            "    }\n" +
            "    vec4 c = sum / 25.0;\n" +
            "    gl_FragColor = vec4(c.rgb * 0.6, c.a) * uTextureFactor;\n" +
            "}\n";

    private Program blurProgram;

    private float[] backgroundCoords = null;
    private FloatBuffer backgroundBuffer = null;

    @Override
    public void init(Texture texture)
    {
        super.init(texture);
        blurProgram = new Program(fragmentShaderHeader(texture.getType()) + BLUR_FRAGMENT_SHADER_BODY);
    }

    @Override
    public void release()
    {
        if (blurProgram != null)
        {
            blurProgram.release();
            blurProgram = null;
        }
        super.release();
    }

    @Override
    public void draw(Data data)
    {
        if (blurProgram != null && data.aspectScaledTextureWidth > 0 && data.aspectScaledTextureHeight > 0
                && data.targetWidth > 0 && data.targetHeight > 0)
        {
            FloatBuffer background = backgroundFor(data);

            int longer = Math.max(data.texWidth, data.texHeight);
            float stepS = data.texWidth > 0 ? SAMPLE_STEP * longer / data.texWidth : SAMPLE_STEP;
            float stepT = data.texHeight > 0 ? SAMPLE_STEP * longer / data.texHeight : SAMPLE_STEP;

            blurProgram.draw(texture, GlUtil.IDENTITY_MATRIX, background, 0, 4, 2, 2 * 4,
                    data.texMatrix, data.texBuffer, data.texStride, data.textureFactor, stepS, stepT);
        }

        super.draw(data);
    }

    /**
     * The content's fitted size scaled up until it covers the target, in device coordinates and in
     * the corner order of the channel mesh, so the channel's texture coordinates (and with them
     * its orientation) apply unchanged. A 1000x1000 content in a 1920x1080 target gives half sizes
     * 1 and 1.78.
     */
    private FloatBuffer backgroundFor(Data data)
    {
        float k = Math.max(data.targetWidth / data.aspectScaledTextureWidth,
                data.targetHeight / data.aspectScaledTextureHeight);
        float hx = data.aspectScaledTextureWidth * k / data.targetWidth;
        float hy = data.aspectScaledTextureHeight * k / data.targetHeight;

        float[] coords = new float[]
                {
                        -hx, -hy, hx, -hy,
                        -hx, hy, hx, hy
                };
        if (!Arrays.equals(coords, backgroundCoords))
        {
            backgroundCoords = coords;
            backgroundBuffer = GlUtil.createFloatBuffer(coords);
        }
        return backgroundBuffer;
    }
}
