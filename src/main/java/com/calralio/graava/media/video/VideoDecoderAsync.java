package com.calralio.graava.media.video;

import android.util.Log;
import android.view.Surface;

import com.calralio.graava.media.Timer;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs a VideoDecoder on its own thread into a Surface and keeps at most two decoded frames
 * ready. The consumer shows them by the Timer: a frame is due at the timer time of the latest
 * start or seek plus its timeFromLastSeekNanos.
 */
public class VideoDecoderAsync {
    private static final String TAG = "VideoDecoderAsync";

    private final VideoDecoder decoder;
    private final Timer timer;
    /**
     * With capacity 2, put() blocks the decoding thread, so decoding runs at most two frames ahead
     * of the consumer.
     */
    private LinkedBlockingQueue<FrameInfo> queue = new LinkedBlockingQueue<>(2);
    /**
     * The frame rendered last; at the end of the stream it stays the current frame, so the picture
     * holds still instead of going missing.
     */
    private volatile FrameInfo lastRenderedFrame = null;
    private volatile Thread thread;
    private volatile boolean started = false;
    private volatile boolean stopRequested = false;
    private volatile boolean prepared = false;
    private volatile boolean valid = true;
    private volatile long seekOrStartTimeNanos = 0;

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                // start() may come before prepare() when the channel prepares in the background.
                while (!prepared && !stopRequested) {
                    Thread.sleep(10);
                }
                while (!stopRequested) {
                    FrameInfo frame = decoder.extractNextFrame();
                    if (frame != null) {
                        queue.put(frame);
                    } else if (decoder.isEndOfStream()) {
                        // Idle until stopped, or until a seek makes it decode again.
                        Thread.sleep(10);
                    }
                }
            } catch (InterruptedException e) {

            } catch (RuntimeException e) {
                Log.e(TAG, "decoding failed " + decoder.getInstanceName(), e);
                valid = false;
            } finally {
                queue.clear();
                decoder.close();

                started = false;
                thread = null;
                stopRequested = false;
            }
        }
    };

    public VideoDecoderAsync(File file, Timer timer) {
        decoder = new VideoDecoder(file);
        this.timer = timer;
    }

    public void open() throws IOException {
        decoder.open();
    }

    /**
     * A failure leaves the decoder invalid instead of throwing.
     */
    public void prepare(Surface surface) {
        try {
            decoder.prepare(surface);
            prepared = true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "prepare failed " + decoder.getInstanceName(), e);
            valid = false;
        }
    }

    public int getVideoWidth() {
        return decoder.getVideoWidth();
    }

    public int getVideoHeight() {
        return decoder.getVideoHeight();
    }

    public int getVideoRotationByFormat() {
        return decoder.getVideoRotationByFormat();
    }

    public int getVideoRotationByMetadata() {
        return decoder.getVideoRotationByMetadata();
    }

    public boolean isValid() {
        return valid;
    }

    public void start() {
        if (!started) {
            started = true;
            seekOrStartTimeNanos = timer.nanoTime();
            thread = new Thread(runnable, "VideoDecoderAsync thread " + decoder.getInstanceName());
            thread.start();
        }
    }

    /**
     * The decoder is closed by its thread, or here when it was never started.
     */
    public void stop() {
        if (started) {
            if (!stopRequested) {
                stopRequested = true;
                // The interrupt wakes a put() blocked on a full queue. The thread nulls the field
                // as it ends, so it is read once.
                Thread t = thread;
                if (t != null) {
                    t.interrupt();
                }
            }
        } else {
            decoder.close();
        }
    }

    public void requestSeekTo(long timeNanos, boolean exactly) {
        decoder.requestSeekTo(timeNanos, exactly);
        // Frames decoded before the seek are void; the decoder's flush takes their buffers back.
        queue.clear();
        lastRenderedFrame = null;
        seekOrStartTimeNanos = timer.nanoTime();
    }

    /**
     * The oldest decoded frame not yet rendered; at the end of the stream, the last rendered one.
     * Null while the next frame is being decoded.
     */
    public FrameInfo getCurrentFrame() {
        FrameInfo frame = queue.peek();
        while (frame != null && !decoder.isCurrent(frame)) {
            queue.remove(frame);
            frame = queue.peek();
        }
        if (frame == null && decoder.isEndOfStream()) {
            frame = lastRenderedFrame;
        }
        return frame;
    }

    /**
     * Hands the current frame to the Surface (or drops it when render is false) and lets the
     * thread decode the next. When the frame after it is already due by the timer, the current
     * one is dropped unshown, so a late decoder catches up instead of lagging.
     */
    public void renderCurrentAndRequestNext(boolean render) {
        FrameInfo frame = getCurrentFrame();
        if (frame == null || frame == lastRenderedFrame) {
            return;
        }
        queue.remove(frame);

        FrameInfo next = getCurrentFrame();
        while (render && next != null && next != lastRenderedFrame && isDue(next)) {
            decoder.releaseFrame(frame, false);
            queue.remove(next);
            frame = next;
            next = getCurrentFrame();
        }
        decoder.releaseFrame(frame, render);
        lastRenderedFrame = frame;
    }

    private boolean isDue(FrameInfo frame) {
        return seekOrStartTimeNanos + frame.timeFromLastSeekNanos <= timer.nanoTime();
    }
}
