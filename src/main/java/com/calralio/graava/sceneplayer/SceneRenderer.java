/*
 * Plays a Scene on a GLSurfaceView's render thread. attach installs an inner
 * GLSurfaceView.Renderer. When the surface is created, it shares one AsyncGlContext with every
 * drawable channel and starts the timeline. Each frame it may sleep to cap the frame rate, applies
 * a pending seek and waits while the root channel is not ready. It then advances the timeline by
 * measured wall-clock time, draws, updates audio and posts listener events. seekTo, setPaused and
 * onPause/onResume reach the render thread only through shared fields, so they take effect on the
 * next frame.
 */
package com.calralio.graava.sceneplayer;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import com.calralio.graava.channels.gles.DrawableChannel;
import com.calralio.graava.channels.gles.context.AsyncGlContext;
import com.calralio.graava.screenplay.Scene;
import com.calralio.graava.timeline.TimeUtils;
import com.calralio.graava.ui.FpsCounter;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SceneRenderer {
    private final boolean blinkOnFrozenFrame = true;

    /**
     * Callbacks are posted through handler, so they run on the thread that built the renderer,
     * never on the GL thread.
     */
    public interface Listener {
        void onProgress(SceneRenderer renderer);

        void onComplete(SceneRenderer renderer);

        void onError(SceneRenderer renderer);
    }

    private final List<Listener> listeners = new ArrayList<>();

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private final Scene scene;

    private GLSurfaceView surfaceView;
    /**
     * new Handler() binds to the Looper of the constructing thread, and throws if that thread has
     * none.
     */
    private Handler handler = new Handler();
    /**
     * 0 means no frame cap.
     */
    private int maxFps = 0;
    /**
     * Minimum spacing between frames, set in onSurfaceCreated; for example, if one second is
     * 1,000,000,000 ns, maxFps 30 gives 33,333,333 ns, and 0 turns throttling off.
     */
    private long oneFrameNanos = 0;
    private long frameNanos = 0;
    /**
     * Keeps onError from being posted more than once for this renderer.
     */
    private boolean errorFired = false;
    /**
     * Written from the UI thread and read-and-cleared on the GL thread under the monitor; the wait
     * loop also reads it unlocked to stop waiting as soon as a seek arrives.
     */
    private volatile Long requestedSeekNanos = null;
    private boolean paused = false;
    /**
     * Set by the lifecycle pause, kept apart from the user's paused flag so onResume never clears
     * a user pause.
     */
    private boolean pausedAuto = false;
    /**
     * Wall-clock reference for frame deltas; reset on resume and unpause so time spent paused is
     * never fed to the timeline.
     */
    private long prevSystemNanoTime = 0;
    private FpsCounter fpsCounter;
    AsyncGlContext asyncGlContext;

    public SceneRenderer(Scene scene) {
        this.scene = scene;
    }

    public void attach(GLSurfaceView glView) {
        this.surfaceView = glView;

        // GLSurfaceView needs the client version set before setRenderer is called.
        glView.setEGLContextClientVersion(2);
        glView.setRenderer(surfaceViewRenderer);
        glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        glView.setPreserveEGLContextOnPause(true);
    }

    public int getMaxFps() {
        return maxFps;
    }

    /**
     * The cap is turned into oneFrameNanos only in onSurfaceCreated, so a change applies at the
     * next surface creation.
     */
    public void setMaxFps(int maxFps) {
        this.maxFps = maxFps;
    }

    public void onResume() {
        if (surfaceView != null) {
            surfaceView.onResume();
        }
        pausedAuto = false;
        resetTime();
    }

    public void onPause() {
        if (surfaceView != null) {
            surfaceView.onPause();
        }
        pausedAuto = true;
    }

    public void onDestroy() {
        stopSceneAndGl();
    }

    /**
     * Only the latest request before the next frame is applied; earlier ones are overwritten.
     */
    public synchronized void seekTo(long nanos) {
        requestedSeekNanos = nanos;
    }

    private void fireOnProgress() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onProgress(SceneRenderer.this);
                }
            }
        });
    }

    private void fireOnComplete() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onComplete(SceneRenderer.this);
                }
            }
        });
    }

    private void fireOnError() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onError(SceneRenderer.this);
                }
            }
        });
    }

    /**
     * Nulling the context lets the next onSurfaceCreated build a fresh one and rebind the
     * channels.
     */
    private void stopSceneAndGl() {
        if (scene != null && scene.timeline != null) {
            scene.timeline.stop();
        }
        if (asyncGlContext != null) {
            asyncGlContext.stop();
            asyncGlContext = null;
        }
    }

    private GLSurfaceView.Renderer surfaceViewRenderer = new GLSurfaceView.Renderer() {
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // A recreated surface with a running timeline tears everything down first, so the
            // channels get a new GL context below.
            if (scene.timeline.isStarted()) {
                stopSceneAndGl();
            }

            if (asyncGlContext == null) {
                asyncGlContext = new AsyncGlContext();
                asyncGlContext.start(scene.config.previewMaxTextureSize);
                for (DrawableChannel channel : scene.channels) {
                    channel.setGlContext(asyncGlContext);
                }
            }

            scene.timeline.start();

            if (fpsCounter == null) {
                fpsCounter = new FpsCounter();
            }

            prevSystemNanoTime = System.nanoTime();

            // Also resets the spacing to 0 when the cap is removed.
            if (maxFps != 0) {
                oneFrameNanos = TimeUtils.oneSecondNanos() / maxFps;
                frameNanos = oneFrameNanos;
            } else {
                oneFrameNanos = 0;
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            scene.rootChannel.changeSize(width, height);
            gl.glViewport(0, 0, width, height);
        }

        @Override
        public void onDrawFrame(GL10 unused) {

            // If less than one frame interval has passed, sleep the rest. For example, with
            // 33,333,333 ns per frame and 20,000,000 ns elapsed, it sleeps 13,333,333 ns as
            // converted by nanosToMillis. An interrupt skips the frame.
            long nowNanos = System.nanoTime();
            long deltaNanos = System.nanoTime() - prevSystemNanoTime;
            if (oneFrameNanos != 0 && deltaNanos < oneFrameNanos) {
                long sleepNanos = oneFrameNanos - deltaNanos;
                try {
                    Thread.sleep(TimeUtils.nanosToMillis(sleepNanos));
                } catch (InterruptedException e) {
                    return;
                }
                nowNanos = System.nanoTime();
                deltaNanos = nowNanos - prevSystemNanoTime;
            }
            prevSystemNanoTime = nowNanos;

            // Read and clear happen together under the lock, so a seek arriving in between is not
            // lost.
            Long seekNanos;
            synchronized (SceneRenderer.this) {
                seekNanos = requestedSeekNanos;
                requestedSeekNanos = null;
            }
            // The audio mixer is prepared before the timeline jumps, and a zero delta shows the
            // seek target without moving past it.
            if (seekNanos != null) {
                scene.audioMixer.prepareToSeek();
                scene.timeline.seekTo(seekNanos);
                deltaNanos = 0;
            }

            scene.rootChannel.update();
            // While the root channel stays invalid, every frame returns here without drawing, and
            // the error is reported once.
            if (!scene.rootChannel.isValid()) {
                if (!errorFired) {
                    fireOnError();
                    errorFired = true;
                }
                return;
            }

            // Shadows the field; either a user pause or a lifecycle pause freezes time.
            boolean paused = SceneRenderer.this.paused || pausedAuto;

            if (!scene.timeline.isCompleted() && !paused) {

                // Blocks the GL thread in 10 ms polls, updating the root channel each time, until
                // it is ready or a seek, pause or timeline stop ends the wait. A seek or stop
                // drops this frame. The clock reset keeps the wait out of the next frame's delta,
                // but this frame still ticks by the delta measured before waiting.
                if (!scene.rootChannel.isReady() || !scene.rootChannel.isReadyForDraw()) {
                    while ((!scene.rootChannel.isReady() || !scene.rootChannel.isReadyForDraw()) && requestedSeekNanos == null && !pausedAuto && !SceneRenderer.this.paused && scene.timeline.isStarted()) {
                        try {
                            Thread.sleep(10);
                            scene.rootChannel.update();
                            if (!scene.rootChannel.isValid()) {
                                if (!errorFired) {
                                    fireOnError();
                                    errorFired = true;
                                }
                                return;
                            }

                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (requestedSeekNanos != null || !scene.timeline.isStarted()) {
                        return;
                    }
                    prevSystemNanoTime = System.nanoTime();

                }

                // Ticked before draw, so the drawn image matches the new position.
                scene.timeline.tick(deltaNanos);

                scene.rootChannel.draw();

                if (scene.audioMixer.isReady()) {
                    scene.audioMixer.update();
                }

                fpsCounter.onDraw();

                fireOnProgress();

                // Later frames take the else branch, so completion is not posted again while the
                // timeline stays completed.
                if (scene.timeline.isCompleted()) {
                    fireOnComplete();
                }
            } else {
                // Paused or completed: a zero tick holds the position while the root channel is
                // ready, and the frame is drawn again on each continuous render pass.
                if (scene.rootChannel.isReady()) {
                    scene.timeline.tick(0);
                }
                scene.rootChannel.draw();
            }
        }
    };

    public boolean isPaused() {
        return paused;
    }

    /**
     * Unpausing resets the clock so the paused span does not arrive as one large delta.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        if (!paused) {
            resetTime();
        }
    }

    public boolean isLooped() {
        return scene.timeline.isLoop();
    }

    public void setLooped(boolean looped) {
        scene.timeline.setLoop(looped);
    }

    public boolean isCompleted() {
        return scene.timeline.isCompleted();
    }

    private void resetTime() {
        prevSystemNanoTime = System.nanoTime();
    }

    private int frozenFrameCount = 0;

    private void blinkOnNotReady() {
        frozenFrameCount++;
        GLES20.glClearColor(0.0f, 1.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    public int getFrozenFrameCount() {
        return frozenFrameCount;
    }

    /**
     * Returns 0 until the first surface creation builds the counter.
     */
    public double getFps() {
        return fpsCounter == null ? 0 : fpsCounter.getFps();
    }

    public double getMinFps() {
        return fpsCounter == null ? 0 : fpsCounter.getMinFps();
    }

    public long getDurationNanos() {
        return scene.timeline.getDurationNanos();
    }

    public long getProgressNanos() {
        return scene.timeline.getProgressNanos();
    }
}
