package com.calralio.graava.sceneplayer;

import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.util.Log;

import com.calralio.graava.Config;
import com.calralio.graava.channels.Channel;
import com.calralio.graava.channels.ChannelState;
import com.calralio.graava.channels.gles.DrawableChannel;
import com.calralio.graava.channels.gles.context.EglCore;
import com.calralio.graava.channels.gles.context.SyncGlContext;
import com.calralio.graava.media.MovieEncoder;
import com.calralio.graava.media.SystemTimer;
import com.calralio.graava.media.Timer;
import com.calralio.graava.media.audio.Chunk;
import com.calralio.graava.screenplay.Scene;
import com.calralio.graava.timeline.ChannelTime;
import com.calralio.graava.timeline.TimeUtils;

import java.io.File;

/**
 * Renders one Scene offscreen, frame by frame at config.fps, into a MovieEncoder on its own
 * thread: the picture through an EGL surface on the encoder's input surface, the sound from the
 * scene's audio mixer. Callbacks are posted through a Handler of the constructing thread.
 */
public class SceneEncoderAsync {
    private static final String TAG = "SceneEncoderAsync";

    /**
     * The encode mixer's output, which MovieEncoder's AAC encoder is set up for.
     */
    private static final int AUDIO_SAMPLE_RATE = 48000;
    private static final int AUDIO_CHANNEL_COUNT = 2;
    /**
     * MovieEncoder takes at most 2048 samples (shorts) per call.
     */
    private static final int AUDIO_SLICE = 2048;
    /**
     * Each mixer update takes at most one due chunk from every channel, so it runs several times
     * per frame to keep the sound up with the picture.
     */
    private static final int MAX_AUDIO_UPDATES_PER_FRAME = 16;

    public interface Callback {
        void onStart();

        void onError();

        void onCompleted(boolean canceled);
    }

    private final Scene scene;
    private final Config config;
    private Callback callback;
    private Handler handler = new Handler();

    private volatile boolean encoding = false;
    private volatile boolean cancelRequested = false;
    private long audioSamplesEncoded = 0;
    private final short[] silence = new short[AUDIO_SLICE];

    public SceneEncoderAsync(Scene scene, Config config) {
        this.scene = scene;
        this.config = config;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Starts the encoding thread. The scene is played once and released at the end.
     */
    public void encode(final File outputFile, final boolean withAudio) {
        if (encoding) throw new IllegalStateException("encoding");
        encoding = true;
        cancelRequested = false;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                encodeScene(outputFile, withAudio);
            }
        }, "SceneEncoderAsync thread");
        thread.start();
    }

    /**
     * True from encode() until the final callback has run.
     */
    public boolean isEncoding() {
        return encoding;
    }

    /**
     * The thread stops before its next frame and reports onCompleted(true).
     */
    public void cancel() {
        cancelRequested = true;
    }

    public long getProgressNanos() {
        return Math.min(scene.timeline.getProgressNanos(), getDurationNanos());
    }

    public long getDurationNanos() {
        return scene.timeline.getDurationNanos();
    }

    private void encodeScene(File outputFile, boolean withAudio) {
        int width = config.encodedVideoWidth;
        int height = config.encodedVideoHeight;

        MovieEncoder movieEncoder = new MovieEncoder(outputFile);
        SyncGlContext glContext = new SyncGlContext();
        EglCore eglCore = null;
        EGLSurface eglSurface = null;
        boolean canceled = false;
        boolean failed = false;

        try {
            movieEncoder.prepare(true, width, height, config.encodedVideoBitrate, withAudio, config.encodedAudioBitrate, config.fps);

            eglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
            eglSurface = eglCore.createWindowSurface(movieEncoder.getVideoInputSurface());
            eglCore.makeCurrent(eglSurface);

            // Images load on this thread, into this context, as the timeline reaches them. 0 takes
            // the GL limit as the largest texture size.
            glContext.start(0);
            for (DrawableChannel channel : scene.channels) {
                channel.setGlContext(glContext);
            }
            scene.rootChannel.changeSize(width, height);
            GLES20.glViewport(0, 0, width, height);

            audioSamplesEncoded = 0;
            scene.timeline.start();
            fireOnStart();

            canceled = encodeFrames(movieEncoder, eglCore, eglSurface, withAudio);
        } catch (Exception e) {
            Log.e(TAG, "encoding failed", e);
            failed = true;
        } finally {
            try {
                releaseScene();
                glContext.stop();
                // Also after a failed prepare, so the muxer and any codec already made are released.
                movieEncoder.complete();
            } catch (RuntimeException e) {
                Log.e(TAG, "completing failed", e);
                failed = true;
            }
            if (eglCore != null) {
                if (eglSurface != null) {
                    eglCore.releaseSurface(eglSurface);
                }
                eglCore.release();
            }
        }

        if (failed) {
            fireOnError();
        } else {
            fireOnCompleted(canceled);
        }
    }

    /**
     * Returns true when canceled.
     */
    private boolean encodeFrames(MovieEncoder movieEncoder, EglCore eglCore, EGLSurface eglSurface, boolean withAudio) throws InterruptedException {
        // The timeline never runs faster than encodingSpeedUp times real time, so the decoders
        // that feed its channels can keep up.
        Timer pace = new SystemTimer(config.encodingSpeedUp);
        long paceStartNanos = pace.nanoTime();

        for (long frame = 0; ; frame++) {
            if (cancelRequested) {
                return true;
            }
            // Frame times are counted from 0, not summed, so 30 fps reaches 1 s after exactly 30
            // frames.
            long frameNanos = frame * TimeUtils.oneSecondNanos() / config.fps;
            long nextFrameNanos = (frame + 1) * TimeUtils.oneSecondNanos() / config.fps;
            pace.waitForNanoTime(paceStartNanos + frameNanos);

            scene.timeline.tick(frameNanos - scene.timeline.getProgressNanos());
            // A frame at the end time is not encoded: 2 s at 30 fps gives frames 0..59.
            if (scene.timeline.isCompleted()) {
                return false;
            }

            // A newly started channel must show its first content in this frame; with fixFreezes
            // every frame waits for the decoders, so no video repeats a frame for being late.
            boolean channelsChanged = scene.timeline.isChannelsChangedOnLastTick();
            if (channelsChanged || config.fixFreezes) {
                waitForReady(withAudio);
            } else {
                scene.rootChannel.update();
            }
            if (cancelRequested) {
                return true;
            }
            if (!scene.rootChannel.isValid()) {
                throw new IllegalStateException("invalid channel at " + frameNanos);
            }

            scene.rootChannel.draw();
            eglCore.setPresentationTime(eglSurface, frameNanos);
            eglCore.swapBuffers(eglSurface);
            // A cut asks the encoder for a sync frame.
            movieEncoder.encodeAndDrainVideo(false, frameNanos, channelsChanged);

            if (withAudio) {
                encodeAudio(movieEncoder, nextFrameNanos);
            }
        }
    }

    /**
     * Polls every 10 ms until the scene (and the sound, when encoded) is ready, or until a cancel or
     * an invalid channel ends the wait.
     */
    private void waitForReady(boolean withAudio) throws InterruptedException {
        scene.rootChannel.update();
        while (!scene.rootChannel.isReady() || !scene.rootChannel.isReadyForDraw()
                || (withAudio && !scene.audioMixer.isReady())) {
            if (cancelRequested || !scene.rootChannel.isValid()) {
                return;
            }
            Thread.sleep(10);
            scene.rootChannel.update();
        }
    }

    /**
     * Encodes the mixed sound that is due, then silence up to untilNanos while nothing plays, so
     * the sound track is as long as the picture. Timestamps come from the count of samples
     * encoded.
     */
    private void encodeAudio(MovieEncoder movieEncoder, long untilNanos) {
        for (int i = 0; i < MAX_AUDIO_UPDATES_PER_FRAME && audioNanos() < untilNanos; i++) {
            if (scene.audioMixer.isReady()) {
                scene.audioMixer.update();
            }
            while (scene.audioMixer.hasNextChunk()) {
                Chunk chunk = scene.audioMixer.extractNextChunk();
                encodeAudioSamples(movieEncoder, chunk.data, chunk.data.length);
            }
        }
        if (scene.audioMixer.isSilence()) {
            // Rounded up, so 1 s at 48 kHz ends with exactly 48000 samples.
            long untilSamples = (untilNanos * AUDIO_SAMPLE_RATE + TimeUtils.oneSecondNanos() - 1) / TimeUtils.oneSecondNanos();
            while (audioSamplesEncoded < untilSamples) {
                int length = (int) Math.min(silence.length, (untilSamples - audioSamplesEncoded) * AUDIO_CHANNEL_COUNT);
                encodeAudioSamples(movieEncoder, silence, length);
            }
        }
    }

    private void encodeAudioSamples(MovieEncoder movieEncoder, short[] data, int length) {
        for (int offset = 0; offset < length; offset += AUDIO_SLICE) {
            int slice = Math.min(AUDIO_SLICE, length - offset);
            movieEncoder.encodeAndDrainAudio(data, offset, slice, audioNanos());
            audioSamplesEncoded += slice / AUDIO_CHANNEL_COUNT;
        }
    }

    private long audioNanos() {
        return audioSamplesEncoded * TimeUtils.oneSecondNanos() / AUDIO_SAMPLE_RATE;
    }

    /**
     * A stopped timeline releases its channels. A completed one keeps them (the preview goes on
     * showing the last frame), so they are released here, on the thread of their GL context.
     */
    private void releaseScene() {
        if (scene.timeline.isStarted()) {
            scene.timeline.stop();
        } else {
            for (ChannelTime channelTime : scene.timeline.getChannelTimes()) {
                Channel channel = channelTime.getChannel();
                if (channel.getState() != ChannelState.None && channel.getState() != ChannelState.Released) {
                    channel.stopAndRelease();
                }
            }
        }
    }

    private void fireOnStart() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onStart();
                }
            }
        });
    }

    private void fireOnError() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError();
                }
                encoding = false;
            }
        });
    }

    private void fireOnCompleted(final boolean canceled) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Still encoding while the callback runs, so it can take a last progress reading.
                if (callback != null) {
                    callback.onCompleted(canceled);
                }
                encoding = false;
            }
        });
    }
}
