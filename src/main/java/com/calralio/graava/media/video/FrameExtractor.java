package com.calralio.graava.media.video;

import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes the frames of a video at requested times into Bitmaps, on its own thread. For each
 * time, in the order given, the first frame at or after it is delivered; times past the last frame
 * get none.
 */
public class FrameExtractor {
    private static final String TAG = "FrameExtractor";

    /**
     * A time further ahead than this is reached by a seek to the sync frame before it instead of
     * decoding every frame up to it.
     */
    private static final long SEEK_AHEAD_NANOS = 1000L * 1000 * 1000;

    public interface Callback {
        /**
         * The bitmap belongs to the callback, which may recycle it.
         */
        void onFrame(FrameExtractor extractor, long requestedNanos, long realNanos, Bitmap frame);

        /**
         * Called once at the end. canceled is also true when decoding failed midway.
         */
        void onCompleted(FrameExtractor extractor, boolean canceled);
    }

    private final File file;
    private final Callback callback;
    /**
     * Callbacks are posted to it; when null they run on the extracting thread.
     */
    private final Handler handler;
    private volatile boolean cancelRequested = false;

    public FrameExtractor(File file, Callback callback, Handler handler) {
        this.file = file;
        this.callback = callback;
        this.handler = handler;
    }

    /**
     * Opens the video at once, so an unreadable file throws here; decoding runs in the background.
     * Bitmaps are scaled down so that neither side exceeds maxSize.
     */
    public void extract(List<Long> timesNanos, final int maxSize) throws IOException {
        final List<Long> times = new ArrayList<>(timesNanos);
        final VideoDecoder decoder = new VideoDecoder(file);
        try {
            decoder.open();
            decoder.prepare(null);
        } catch (IOException | RuntimeException e) {
            decoder.close();
            throw e;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean canceled = false;
                try {
                    canceled = extractFrames(decoder, times, maxSize);
                } catch (RuntimeException e) {
                    Log.e(TAG, "extraction failed " + file, e);
                    canceled = true;
                } finally {
                    decoder.close();
                }
                fireOnCompleted(canceled);
            }
        }, "FrameExtractor thread " + file.getName());
        thread.start();
    }

    /**
     * Stops before the next frame is delivered.
     */
    public void cancel() {
        cancelRequested = true;
    }

    /**
     * Returns true when canceled.
     */
    private boolean extractFrames(VideoDecoder decoder, List<Long> times, int maxSize) {
        // The latest decoded frame, held back as it may also be the answer to the next time.
        FrameInfo frame = null;
        Long lastTime = null;

        for (Long time : times) {
            if (cancelRequested) {
                return true;
            }
            // Going back, or far ahead, seeks; otherwise decoding goes on from the held frame.
            boolean back = lastTime != null && time < lastTime;
            boolean farAhead = frame == null ? time > SEEK_AHEAD_NANOS
                    : time - frame.presentationTimeNanos > SEEK_AHEAD_NANOS;
            if (back || farAhead) {
                if (frame != null) {
                    decoder.releaseFrame(frame, false);
                    frame = null;
                }
                decoder.requestSeekTo(time, true);
            }
            lastTime = time;

            while (frame == null || frame.presentationTimeNanos < time) {
                if (frame != null) {
                    decoder.releaseFrame(frame, false);
                    frame = null;
                }
                if (cancelRequested) {
                    return true;
                }
                frame = decoder.extractNextFrame();
                if (frame == null && decoder.isEndOfStream()) {
                    break;
                }
            }
            if (frame == null) {
                // The time lies past the last frame.
                continue;
            }

            Bitmap bitmap = toBitmap(decoder.getFrameData(frame), decoder.getOutputFormat(), maxSize);
            if (cancelRequested) {
                bitmap.recycle();
                decoder.releaseFrame(frame, false);
                return true;
            }
            fireOnFrame(time, frame.presentationTimeNanos, bitmap);
        }
        if (frame != null) {
            decoder.releaseFrame(frame, false);
        }
        return cancelRequested;
    }

    private void fireOnFrame(final long requestedNanos, final long realNanos, final Bitmap bitmap) {
        if (handler == null) {
            callback.onFrame(this, requestedNanos, realNanos, bitmap);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFrame(FrameExtractor.this, requestedNanos, realNanos, bitmap);
                }
            });
        }
    }

    private void fireOnCompleted(final boolean canceled) {
        if (handler == null) {
            callback.onCompleted(this, canceled);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onCompleted(FrameExtractor.this, canceled);
                }
            });
        }
    }

    /**
     * Converts a YUV 4:2:0 frame (planar when the format says so, else semi-planar with U first)
     * to ARGB, picking the nearest source pixel for each target pixel.
     */
    private static Bitmap toBitmap(ByteBuffer data, MediaFormat format, int maxSize) {
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        int stride = getInteger(format, MediaFormat.KEY_STRIDE, width);
        int sliceHeight = getInteger(format, MediaFormat.KEY_SLICE_HEIGHT, height);
        if (stride < width) stride = width;
        if (sliceHeight < height) sliceHeight = height;
        // Decoders may pad the picture; the crop keys give the visible part.
        int left = getInteger(format, "crop-left", 0);
        int top = getInteger(format, "crop-top", 0);
        int visibleWidth = getInteger(format, "crop-right", width - 1) - left + 1;
        int visibleHeight = getInteger(format, "crop-bottom", height - 1) - top + 1;
        boolean planar = getInteger(format, MediaFormat.KEY_COLOR_FORMAT, 0)
                == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;

        float scale = Math.min(1f, (float) maxSize / Math.max(visibleWidth, visibleHeight));
        int outWidth = Math.max(1, Math.round(visibleWidth * scale));
        int outHeight = Math.max(1, Math.round(visibleHeight * scale));

        int base = data.position();
        int chromaBase = base + stride * sliceHeight;
        int[] pixels = new int[outWidth * outHeight];
        for (int y = 0; y < outHeight; y++) {
            int sy = top + y * visibleHeight / outHeight;
            for (int x = 0; x < outWidth; x++) {
                int sx = left + x * visibleWidth / outWidth;
                int luma = data.get(base + sy * stride + sx) & 0xff;
                int u, v;
                if (planar) {
                    int uIndex = chromaBase + (sy / 2) * (stride / 2) + sx / 2;
                    u = data.get(uIndex) & 0xff;
                    v = data.get(uIndex + (stride / 2) * (sliceHeight / 2)) & 0xff;
                } else {
                    int uvIndex = chromaBase + (sy / 2) * stride + (sx / 2) * 2;
                    u = data.get(uvIndex) & 0xff;
                    v = data.get(uvIndex + 1) & 0xff;
                }
                pixels[y * outWidth + x] = yuvToArgb(luma, u, v);
            }
        }
        return Bitmap.createBitmap(pixels, outWidth, outHeight, Bitmap.Config.ARGB_8888);
    }

    /**
     * BT.601, video range: luma 16..235 maps to 0..255.
     */
    private static int yuvToArgb(int y, int u, int v) {
        int c = y - 16;
        int d = u - 128;
        int e = v - 128;
        int r = clamp((298 * c + 409 * e + 128) >> 8);
        int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
        int b = clamp((298 * c + 516 * d + 128) >> 8);
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    private static int getInteger(MediaFormat format, String key, int defaultValue) {
        return format.containsKey(key) ? format.getInteger(key) : defaultValue;
    }
}
