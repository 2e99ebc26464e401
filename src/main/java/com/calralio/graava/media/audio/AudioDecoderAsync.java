/*
 * Runs an AudioDecoder on its own thread and passes chunks to a consumer through a blocking queue
 * that holds at most two chunks. start() launches the worker, which opens the decoder and puts
 * chunks until the decoder returns null or stop() is called. put() blocks while two chunks are
 * waiting, so decoding stays at most two chunks ahead of the consumer. The consumer takes chunks
 * without blocking through extractNextChunk(), and stop() interrupts the worker and discards any
 * queued chunks.
 */
package com.calralio.graava.media.audio;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioDecoderAsync {
    private final AudioDecoder decoder;
    private LinkedBlockingQueue<Chunk> queue = new LinkedBlockingQueue<>(2);
    private volatile Thread thread;
    private volatile boolean started = false;
    private volatile boolean stopRequested = false;

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Chunk chunk;
            try {
                decoder.open();
                if(!decoder.isHasAudio()) {
                    return;
                }

                boolean hasNext = true;
                // A null chunk ends the loop; it comes at a non-looping end of stream, or when the
                // decoder isn't Active.
                while (hasNext && !stopRequested) {
                    chunk = decoder.extractNextChunk();
                    if (chunk != null) {
                        queue.put(chunk);
                    } else {
                        hasNext = false;
                    }
                }
            } catch (IOException e) {

            } catch (InterruptedException e) {

            } finally {
                // The flags are reset under the same lock that start() and stop() use, so a later
                // start() creates a new thread.
                decoder.close();

                synchronized (AudioDecoderAsync.this) {
                    started = false;
                    thread = null;
                    stopRequested = false;
                }
            }
        }
    };

    public AudioDecoderAsync(File path) throws IOException {
        decoder = new AudioDecoder(path);
    }

    public void setLoopMode(boolean loopMode) {
        decoder.setLoopMode(loopMode);
    }

    public int getSampleRate() {
        return decoder.getSampleRate();
    }

    public int getChannelCount() {
        return decoder.getChannelCount();
    }

    public boolean hasAudio() {
        return decoder.isHasAudio();
    }

    public AudioDecoder.State getState() {
        return decoder.getState();
    }

    public void requestSeekTo(long timeNanos) {
        decoder.requestSeekTo(timeNanos);
    }
    
    public synchronized void start() {
        if(!started) {
            started = true;
            thread = new Thread(runnable, "AudioDecoderAsync thread " + decoder.getInstanceName());
            thread.start();
        }
    }

    public synchronized void stop() {
        if(started && !stopRequested) {
            stopRequested = true;
            // The interrupt wakes a worker blocked in put(), which ends through the
            // InterruptedException handler.
            thread.interrupt();
            queue.clear();
        }
    }

    public boolean isReady() {
        // Returns true before start() so callers never wait on a worker that isn't running.
        return !started || queue.size() > 0;
    }

    public Chunk getCurrentChunk() {
        return queue.peek();
    }

    public Chunk extractNextChunk() {
        Chunk result = null;
        try {
            // A zero timeout makes this return null immediately when the queue is empty.
            result = queue.poll(0, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {

        }
        return result;
    }
}
