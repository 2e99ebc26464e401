/*
 * Decodes image files into bitmaps shrunk by powers of two. loadBitmap with a size limit first
 * reads only the image bounds, derives a sample size from them, then decodes with that size.
 * loadExifOrientation reads the EXIF orientation tag on its own and returns 0 when the tag is
 * absent or the file cannot be read.
 */
package com.calralio.graava.channels.gles.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

public class BitmapLoader {

    public static int loadExifOrientation(File file) {
        String path = file.getAbsolutePath();
        int orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return orientation;
    }

    public static Bitmap loadBitmap(File file, int sizeLimit) {
        Bitmap bitmap = null;

        Point size = loadBitmapSize(file);
        int sampleSize = calculateSampleSize(size, sizeLimit);
        bitmap = loadBitmap(file, sampleSize, null);
        return bitmap;
    }

    public static Point loadBitmapSize(File file) {
        String path = file.getAbsolutePath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new Point(options.outWidth, options.outHeight);
    }

    /**
     * Halves both sides until neither exceeds the limit, doubling the factor each time; e.g.
     * 4000x3000 with limit 1024 becomes 2000x1500 then 1000x750, giving 4. A limit of 0 skips the
     * loop and returns 1, decoding at full size.
     */
    public static int calculateSampleSize(Point size, int sizeLimit) {
        int sampleSize = 1;

        int width = size.x;
        int height = size.y;

        if (sizeLimit != 0) {
            while (width > sizeLimit || height > sizeLimit) {
                sampleSize *= 2;
                width /= 2;
                height /= 2;
            }
        }

        return sampleSize;
    }

    public static Bitmap loadBitmap(File file, int sampleSize, Bitmap bitmapForReuse) {
        String path = file.getAbsolutePath();
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        // inBitmap lets the decoder write into an existing bitmap; null makes it allocate a new
        // one.
        options.inBitmap = bitmapForReuse;
        bitmap = BitmapFactory.decodeFile(path, options);
        return bitmap;
    }

}
