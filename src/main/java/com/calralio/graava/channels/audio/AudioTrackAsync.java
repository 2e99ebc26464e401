/*
 * Plays 16-bit stereo PCM through an Android AudioTrack on a background thread fed by an unbounded
 * queue. start spawns the thread once, but not when the sample rate is 0. write enqueues blocks
 * that the thread takes and writes to the track in order, and needData reports an empty queue so
 * producers refill only after it drains. stop sets flags that the thread checks between blocks: a
 * normal stop plays out the remaining queue, a forced stop drops it, and the track is released on
 * exit. A static counter logs how many tracks are open.
 */
package com.calralio.graava.channels.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioTrackAsync {
    private final int sampleRate;
    private boolean started = false;
    private volatile boolean stopRequested = false;
    private volatile boolean stopForced = false;
    /**
     * Unbounded, so put never waits for capacity; each element is one block of interleaved stereo
     * samples.
     */
    private BlockingQueue<short []> queue = new LinkedBlockingQueue<>();
    private Thread thread = null;

    public AudioTrackAsync(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    private static AtomicInteger trackCount = new AtomicInteger(0);

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            AudioTrack track = new AudioTrack(
                    AudioManager.STREAM_MUSIC, sampleRate,
                    AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                    AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT),
                    AudioTrack.MODE_STREAM);

            incTracks();

            try {
                track.play();

                try {
                    while (!stopRequested) {
                        // take blocks while the queue is empty, and stop interrupts the thread in
                        // that case so the loop can end.
                        short[] data = queue.take();
                        track.write(data, 0, data.length);
                    }

                    // Drain what is left unless the stop was forced
                    if (!stopForced) {
                        // A zero timeout polls without waiting, so draining ends as soon as the
                        // queue is empty.
                        short[] data = queue.poll(0, TimeUnit.NANOSECONDS);
                        while (data != null) {
                            track.write(data, 0, data.length);
                            data = queue.poll(0, TimeUnit.NANOSECONDS);
                        }
                    }
                } catch (InterruptedException e) {
                }

            } finally {
                stopRequested = false;
                thread = null;

                // Runs on every exit path, including an interrupt, so the AudioTrack's resources
                // are released.
                track.release();

                decTracks();
            }
        }
    };

    public void start() {
        if (!started && sampleRate != 0) {
            started = true;

            thread = new Thread(runnable, "AudioTrackAsync thread");
            thread.start();
        }
    }

    public void clear() {
        if (started) {
            queue.clear();
        }
    }

    public void write(short [] data) {
        if (started) {
            try {
                queue.put(data);
            } catch (InterruptedException e) {
            }
        }
    }

    public boolean needData() {
        // Returns false before start and after stop, so callers stop feeding a track that has been
        // stopped.
        return started && queue.size() == 0;
    }

    public void stop(boolean force) {
        if (started) {
            started = false;
            stopForced = force;
            stopRequested = true;

            // The thread is interrupted only when nothing is queued, since only then can it be
            // blocked in take; with data queued, it reaches the stopRequested check after its next
            // write.
            if (queue.isEmpty()) {
                thread.interrupt();
            }
        }
    }

    private static void incTracks() {
        int value = trackCount.incrementAndGet();
        Log.d("AudioTrackAsync", "Track count = " + value);
    }

    private static void decTracks() {
        int value = trackCount.decrementAndGet();
        Log.d("AudioTrackAsync", "Track count = " + value);
    }
}
