/*
 * Base for GL contexts that run long operations and upload image files into textures, reporting
 * the uploaded size and sample size through ImageInfo.
 */
package com.calralio.graava.channels.gles.context;

import com.calralio.graava.channels.gles.render.Texture;

import java.io.File;

public abstract class GlContext {

    public static class ImageInfo {
        public int width = 0;
        public int height = 0;
        public int sampleSize = 1;
    }

    public abstract void executeLongOperation(Runnable action);

    public abstract void loadImageFileToTexture(File imageFile, Texture texture, ImageInfo resultImageInfo);

}
