/*
 * Runs each long operation inline on the calling thread and uploads each image from a fresh bitmap
 * decoded with limit 0, recycled after upload, always reporting sampleSize 1.
 */
package com.calralio.graava.channels.gles.context;

import android.graphics.Bitmap;

import com.calralio.graava.channels.gles.render.Texture;
import com.calralio.graava.channels.gles.utils.BitmapLoader;

import java.io.File;

public class SimpleGlContext extends GlContext {

    @Override
    public void executeLongOperation(Runnable action) {
        action.run();
    }

    @Override
    public void loadImageFileToTexture(File imageFile, Texture texture, ImageInfo resultImageInfo) {
        Bitmap loaded = BitmapLoader.loadBitmap(imageFile, 0);
        texture.loadBitmap(loaded);
        resultImageInfo.width = loaded.getWidth();
        resultImageInfo.height = loaded.getHeight();
        resultImageInfo.sampleSize = 1;
        loaded.recycle();
    }

}
