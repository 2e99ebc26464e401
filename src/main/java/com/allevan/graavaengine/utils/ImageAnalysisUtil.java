/*
 * Finds face rectangles in a list of image files on a background Bolts task and keeps them in a
 * per-image text cache. detectFaces first reads any existing cache files, then runs the shared
 * static face detector only on the images without one, scales each face box back to the original
 * image size and rewrites the cache for every image in the result. The detector is built once by
 * init, so detection is skipped until init has run. A Delegate receives progress from 0 to 1 and
 * is polled before each image to stop the work.
 */
package com.allevan.graavaengine.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.util.SparseArray;

import bolts.Task;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.calralio.graava.channels.gles.utils.BitmapLoader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

import org.apache.commons.io.FilenameUtils;

public class ImageAnalysisUtil {
    private static String TAG = ImageAnalysisUtil.class.getSimpleName();

    /**
     * Shared by all instances and created only once by init; while it is null, detectFaces returns
     * the cached results alone, without saving or reporting progress.
     */
    private static FaceDetector detector;
    /**
     * Count of images detected, used for the progress fraction; detectFaces increments it under a
     * lock and does not reset it, and the reported fraction is clamped with Math.min to 1.
     */
    private int processed = 0;

    private Delegate delegate;

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Tracking and landmarks are turned off and fast mode is used; the code reads only each face's
     * position and size. Later calls keep the first detector and ignore their context.
     */
    public static void init(Context context) {
        if (detector == null) {
            detector = new FaceDetector.Builder(context)
                    .setTrackingEnabled(false)
                    .setLandmarkType(FaceDetector.NO_LANDMARKS)
                    .setMode(FaceDetector.FAST_MODE)
                    .build();
        }
    }

    /**
     * Returns a map from image path to face rectangles in original-image pixels. Images with a
     * cache file are taken from it even if that file lists no faces, and the rest are detected in
     * list order.
     */
    public Task<Map<String, List<Rect>>> detectFaces(
            final List<String> images, final String cachePath) {
        return Task.callInBackground(new Callable<Map<String, List<Rect>>>() {
            @Override
            public Map<String, List<Rect>> call() throws Exception {
                Map<String, List<Rect>> result = loadCachedFaces(images, cachePath);

                // Copying the list leaves the caller's list unchanged; removing the cached keys
                // leaves only the images that need detection.
                List<String> notCachedImages = new ArrayList<>(images);
                for (String cachedImage : result.keySet()) {
                    notCachedImages.remove(cachedImage);
                }

                if (detector != null) {
                    if (delegate != null) {
                        delegate.onImageAnalysisProgress(0);
                    }

                    // If the detector is not operational, no image is detected, but the cached
                    // entries are still saved and progress goes straight from 0 to 1.
                    if (detector.isOperational()) {
                        for (String imagePath : notCachedImages) {
                            // Checked before each image, so cancellation takes effect between
                            // images; throwing ends the task before saveFacesToCache, so images
                            // detected in this call are not cached.
                            if (delegate != null && delegate.needCancel()) {
                                throw new CancellationException();
                            }

                            File imageFile = new File(imagePath);
                            int maxSize = 640;
                            Point originalSize = BitmapLoader.loadBitmapSize(imageFile);
                            // The bitmap is decoded at most 640 pixels on a side, and sampleSize
                            // is the factor used to scale coordinates back up to the original.
                            int sampleSize = BitmapLoader.calculateSampleSize(originalSize, maxSize);
                            Bitmap bitmap = BitmapLoader.loadBitmap(imageFile, maxSize);
                            Frame frame = new Frame.Builder().setBitmap(bitmap).build();

                            SparseArray<Face> faces = detector.detect(frame);
                            List<Rect> faceRectList = new ArrayList<>();
                            for (int i = 0; i < faces.size(); i++) {
                                Face face = faces.valueAt(i);
                                // Each value is truncated to int before scaling: with sampleSize
                                // 4, x 10.7 becomes 10 and left 40, and width 25.3 gives right 40
                                // + 100 = 140.
                                int left = (int)face.getPosition().x * sampleSize;
                                int top = (int)face.getPosition().y * sampleSize;
                                int right = left + (int)face.getWidth() * sampleSize;
                                int bottom = top + (int)face.getHeight() * sampleSize;

                                faceRectList.add(new Rect(left, top, right, bottom));
                            }
                            result.put(imagePath, faceRectList);
                            Log.d(TAG, "Detected " + faces.size() + " for image: " + imagePath);
                            synchronized (this) {
                                processed++;
                            }
                            if (delegate != null) {
                                delegate.onImageAnalysisProgress(
                                        Math.min(processed / (float) notCachedImages.size(), 1));
                            }
                        }
                    }
                    // Writes every entry in result, including those just read from cache,
                    // overwriting their files.
                    saveFacesToCache(result, cachePath);
                    if (delegate != null) {
                        delegate.onImageAnalysisProgress(1);
                    }
                }

                return result;
            }
        });
    }

    /**
     * Only paths whose cache file exists are added; each line is parsed as a flattened Rect in the
     * order saveFacesToCache wrote it. A read error logs the stack trace and leaves that image
     * out, so it is detected again.
     */
    private Map<String, List<Rect>> loadCachedFaces(List<String> imagePaths, String cachePath) {
        Map<String, List<Rect>> result = new HashMap<>();
        for (String path : imagePaths) {
            String imageCachePath = makeImageFacesCacheFileName(path, cachePath);
            File cacheFile = new File(imageCachePath);
            if (cacheFile.exists()) {
                try {
                    List<Rect> faces = new ArrayList<>();
                    BufferedReader reader = new BufferedReader(new FileReader(cacheFile));
                    String fileLine = reader.readLine();
                    while (fileLine != null) {
                        Rect faceRect = Rect.unflattenFromString(fileLine);
                        faces.add(faceRect);
                        fileLine = reader.readLine();
                    }
                    reader.close();
                    result.put(path, faces);
                    Log.d(TAG, "Loaded " + faces.size() + " faces from cache for image: " + path);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    private void saveFacesToCache(Map<String, List<Rect>> faces, String cachePath) {
        for (String path : faces.keySet()) {
            String imageCachePath = makeImageFacesCacheFileName(path, cachePath);
            File cacheFile = new File(imageCachePath);
            try {
                BufferedWriter writer = new BufferedWriter(new FileWriter(cacheFile, false));
                // One flattened Rect per line; an empty list gives an empty file, which
                // loadCachedFaces reads back as an image with zero faces.
                for (Rect face : faces.get(path)) {
                    writer.write(face.flattenToString() + System.lineSeparator());
                }
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The cache name is the image's base name without its extension plus .faces: /x/a.jpg with
     * cache path /c gives /c/a.faces.
     */
    private String makeImageFacesCacheFileName(String imagePath, String cachePath) {
        String fileName = FilenameUtils.removeExtension(FilenameUtils.getName(imagePath));
        return FilenameUtils.concat(cachePath, fileName + ".faces");
    }

    /**
     * Callbacks are made from the background thread that runs detectFaces.
     */
    public interface Delegate {
        void onImageAnalysisProgress(float progress);

        boolean needCancel();
    }
}
