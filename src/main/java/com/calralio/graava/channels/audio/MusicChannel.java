/*
 * Plays an audio file as a timed channel. init schedules decoder creation on a shared
 * single-thread executor, and the channel reports not ready until that task finishes and the
 * decoder is itself ready. update releases the decoder's current chunk once the timer reaches that
 * chunk's offset from the last start or seek, and holds it in a one-slot reference that
 * hasNextChunk and extractNextChunk read. A seek made before the decoder exists is remembered and
 * applied when the decoder is built, and release stops the decoder and flags the channel so a
 * pending init task builds nothing.
 */
package com.calralio.graava.channels.audio;

import com.calralio.graava.channels.ChannelState;
import com.calralio.graava.channels.Seekable;
import com.calralio.graava.media.Timer;
import com.calralio.graava.media.audio.AudioDecoderAsync;
import com.calralio.graava.media.audio.Chunk;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

public class MusicChannel extends AudioChannel implements Seekable {
    /**
     * volatile because the executor thread assigns it while the caller's thread reads it in
     * update, isReady and the chunk accessors.
     */
    private volatile AudioDecoderAsync decoder;

    private final File file;
    private final Timer timer;

    /**
     * A pending seek target, where null means none; it is set only while no decoder exists and
     * initDecoder consumes it.
     */
    private Long seekToOnInitDecoderNanos = null;

    private volatile boolean released = false;

    /**
     * The timer reading at start or at the latest seek; each chunk's offset is added to it to get
     * that chunk's due time.
     */
    private long seekOrStartTimeNanos = 0;

    /**
     * Holds at most one due chunk, and a newer due chunk replaces one that has not yet been
     * extracted.
     */
    private AtomicReference<Chunk> nextChunk = new AtomicReference<>();

    /**
     * Starts true, so isReady reports true before init has run.
     */
    private volatile boolean ready = true;

    public MusicChannel(File file, Timer timer) {
        super();
        this.file = file;
        this.timer = timer;
    }

    @Override
    public void init() {
        super.init();

        // The background task sets this back to true after initDecoder even when that fails with
        // an IOException, leaving the decoder null and the channel ready but without chunks.
        ready = false;
        released = false;

        // The executor is static and single-threaded, so the inits of all MusicChannel instances
        // run one after another.
        initializeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                initDecoder();
                ready = true;
            }
        });

        state = ChannelState.Initialized;
    }

    @Override
    public void release() {
        super.release();
        releaseDecoder();
        state = ChannelState.Released;
    }

    @Override
    public void start() {
        super.start();

        seekOrStartTimeNanos = timer.nanoTime();
    }

    @Override
    public void stop() {
        super.stop();
    }

    /**
     * synchronized with releaseDecoder and seekTo, so a seek or release cannot slip in between
     * building the decoder and applying the pending seek.
     */
    private synchronized void initDecoder() {
        // Released meanwhile, or an earlier queued init already built the decoder.
        if (released || decoder != null) {
            return;
        }
        try {
            decoder = new AudioDecoderAsync(file);
            if (seekToOnInitDecoderNanos != null) {
                decoder.requestSeekTo(seekToOnInitDecoderNanos);
                seekToOnInitDecoderNanos = null;

                // The timing base restarts at the moment the deferred seek is actually applied.
                seekOrStartTimeNanos = timer.nanoTime();
            }
            decoder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private synchronized void releaseDecoder() {
        released = true;
        if (decoder != null) {
            decoder.stop();
            decoder = null;
        }
    }

    @Override
    public synchronized void seekTo(long nanos, boolean exactly) {
        if (decoder != null) {
            decoder.requestSeekTo(nanos);
            seekOrStartTimeNanos = timer.nanoTime();
        } else {
            seekToOnInitDecoderNanos = nanos;
        }
    }

    @Override
    public boolean isReady() {
        if (!ready) {
            return false;
        }

        // A missing decoder, whether failed or released, or a file without audio counts as ready,
        // so it never holds up a mixer's readiness.
        if (decoder == null || !decoder.hasAudio()) {
            return true;
        }

        return decoder.isReady();
    }

    @Override
    public void update() {
        if (decoder != null && decoder.hasAudio()) {
            Chunk chunk = decoder.getCurrentChunk();

            if (chunk != null) {
                ready = true;

                if (state == ChannelState.Active) {
                    boolean needNextChunk = true;

                    long timeFromStartOrLastSeekNanos = chunk.timeFromLastSeekNanos;
                    long timeForCurrentChunk = seekOrStartTimeNanos + timeFromStartOrLastSeekNanos;

                    // Example: started at a timer reading of 5 s with a chunk offset of 2 s, the
                    // chunk is due at 7 s; at 6.9 s it is left in place and checked again on the
                    // next update.
                    if (timeForCurrentChunk > timer.nanoTime()) {
                        // wait
                        needNextChunk = false;
                    }

                    if (needNextChunk) {
                        decoder.extractNextChunk();

                        nextChunk.set(chunk);
                    }
                }
            }
        }
    }

    @Override
    public boolean hasNextChunk() {
        return decoder != null && decoder.hasAudio() && nextChunk.get() != null;
    }

    @Override
    public Chunk extractNextChunk() {
        return decoder != null && decoder.hasAudio() ? nextChunk.getAndSet(null) : null;
    }

    @Override
    public int getSampleRate() {
        // Returns 0 while there is no decoder, which makes AudioTrackAsync.start refuse to start,
        // and 48000 when the file has no audio.
        return decoder == null ? 0 : (!decoder.hasAudio() ? 48000 : decoder.getSampleRate());
    }

    private static final Executor initializeExecutor = Executors.newSingleThreadExecutor();
}
