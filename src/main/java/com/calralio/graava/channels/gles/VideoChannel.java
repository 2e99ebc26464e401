/*
 * Plays a video file into an external GL texture that the renderer base class draws. init() sets
 * up the texture and its SurfaceTexture on the calling thread. It then opens the decoder in an
 * async task and points the decoder at a Surface over that SurfaceTexture. update() is polled to
 * release decoded frames once the shared Timer reaches their time, measured from
 * seekOrStartTimeNanos, which start() and every seek reset, and prepareTextureTransformation()
 * latches the newest frame while drawing. A seek asked for while no decoder exists is stored and
 * applied when the decoder opens, and release() frees the GL texture at once but stops the decoder
 * asynchronously.
 */
package com.calralio.graava.channels.gles;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.calralio.graava.channels.ChannelState;
import com.calralio.graava.channels.Seekable;
import com.calralio.graava.channels.gles.render.Texture;
import com.calralio.graava.channels.gles.utils.ScaleType;
import com.calralio.graava.media.Timer;
import com.calralio.graava.media.video.FrameInfo;
import com.calralio.graava.media.video.VideoDecoderAsync;

import java.io.File;
import java.io.IOException;

public class VideoChannel extends RendererChannel implements Seekable {
    private File file;
    private VideoDecoderAsync decoder;

    private Timer timer;

    private SurfaceTexture surfaceTexture;

    /**
     * Set false by init() and true by update() once the decoder holds a first frame; isReady()
     * also rechecks the decoder's current frame.
     */
    private boolean ready = true;
    private boolean hasFrameForDraw = false;
    /**
     * Sticky flag: each check ANDs into it, and nothing in this class sets it back to true.
     */
    private boolean isValid = true;

    /**
     * Pending seek recorded by seekTo() while decoder is null; initDecoder() issues it and clears
     * both fields.
     */
    private Long seekToOnInitDecoderNanos = null;
    private Boolean seekExactlyOnInitDecoder = null;

    /**
     * Timer time that frame.timeFromLastSeekNanos counts from; set by start(), seekTo() and the
     * pending seek in initDecoder().
     */
    private long seekOrStartTimeNanos = 0;

    private int videoWidth = -1;
    private int videoHeight = -1;

    /**
     * Filled from the decoder in initDecoder(); applyVideoRotation() turns their difference into
     * texture coordinates.
     */
    private int videoRotationByFormat = 0;
    private int videoRotationByMetadata = 0;

    private Texture texture = new Texture(Texture.Type.External);

    private ScaleTargetAspect scaleTargetAspect = ScaleTargetAspect.None;

    public enum ScaleTargetAspect {
        None,
        ToSquare,
        ToRectangle
    }

    public VideoChannel(File file, Timer timer) {
        this.file = file;
        this.timer = timer;
        setScaleType(ScaleType.AspectFit);
        setScale(1.05f);
    }


    @Override
    protected void prepareTextureTransformation(float[] transformMatrix) {
        // updateTexImage latches the newest frame the decoder released to the Surface and must
        // come before getTransformMatrix, which returns the matrix for that latched frame; both
        // must run on the thread whose GL context owns the texture.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(transformMatrix);
    }

    @Override
    public boolean isReadyForDraw() {
        return isReady() & hasFrameForDraw;
    }

    @Override
    public void init() {
        super.init();
        ready = false;
        hasFrameForDraw = false;
        // initTexture() calls texture.init() and wraps its id in a SurfaceTexture, which the async
        // task below hands to the decoder as a Surface.
        initRenderer(texture);
        initTexture();
        decoder = new VideoDecoderAsync(file, timer);
        // If release() has cleared surfaceTexture before this task runs, the decoder is opened but
        // never given a Surface.
        executeAsyncInit(new Runnable() {
            @Override
            public void run() {
                initDecoder();
                updateSize();
                if (surfaceTexture != null) {
                    decoder.prepare(new Surface(surfaceTexture));
                    isValid = isValid && decoder.isValid();
                }
            }
        });

        // State becomes Initialized at once, while the async init may still be running; isReady()
        // stays false until a frame arrives.
        state = ChannelState.Initialized;
    }

    @Override
    public void release() {
        releaseRenderer();
        // Captured before releaseTexture() nulls the field, so the async task can still release
        // the object.
        final SurfaceTexture oldSurfaceTexture = surfaceTexture;
        releaseTexture();
        // The GL texture is released here, but the decoder is stopped, and then the SurfaceTexture
        // released, through executeAsyncRelease, once an async init that may wrap the
        // SurfaceTexture in the decoder's Surface has ended. The decoder field stays non-null
        // until that task runs.
        executeAsyncRelease(new Runnable() {
            @Override
            public void run() {
                releaseDecoder();
                if (oldSurfaceTexture != null) {
                    oldSurfaceTexture.release();
                }
            }
        });
        super.release();
    }

    @Override
    public void start() {
        super.start();

        decoder.start();
        // Base time for frame timestamps, so a frame with timeFromLastSeekNanos 0 is due
        // immediately.
        seekOrStartTimeNanos = timer.nanoTime();

        isValid = isValid && decoder.isValid();
    }

    @Override
    public void update() {
        super.update();

        // Validity is rechecked only while Initialized or Active; a null decoder in those states
        // marks the channel invalid for good.
        if (getState() == ChannelState.Initialized || getState() == ChannelState.Active) {
            isValid = isValid && decoder != null && decoder.isValid();
        }

        if (decoder != null) {
            FrameInfo frame = decoder.getCurrentFrame();
            if (frame != null) { //Первый фрейм получен
                ready = true;
                // When not Active, only the first frame after init is handled, so a single image
                // can show; when Active, every due frame is rendered and the next one requested.
                if (state == ChannelState.Active || !hasFrameForDraw) { //Канал активен или кадр еще не показан
                    // Example: base 5_000_000_000 ns plus 40_000_000 ns gives time 5_040_000_000;
                    // at now 5_050_000_000 the frame is rendered to the Surface and the next is
                    // requested.
                    long time = seekOrStartTimeNanos + frame.timeFromLastSeekNanos;
                    long now = timer.nanoTime();
                    boolean itsTimeForRender = now >= time;
                    if (itsTimeForRender) { //Надо показать
                        decoder.renderCurrentAndRequestNext(true);
                        hasFrameForDraw = true;
                    } else if (time > now) { //Еще не пришло время
                        hasFrameForDraw = true;
                    }
                }
            }
        }
    }

    @Override
    public boolean isReady() {
        boolean ready = this.ready;

        if (!ready) return false;

        if (decoder != null) {
            // Even after ready was set, the result is false whenever the decoder holds no current
            // frame.
            ready = ready && decoder.getCurrentFrame() != null; //Первый фрейм еще не получен
        }

        return ready;
    }

    @Override
    public boolean isValid() {
        return isValid;
    }

    private void initDecoder() {
        try {
            // open() must succeed before the size and rotation getters below are read; an
            // IOException is only printed, leaving the size at -1 and any pending seek stored.
            decoder.open();
            videoWidth = decoder.getVideoWidth();
            videoHeight = decoder.getVideoHeight();
            videoRotationByFormat = decoder.getVideoRotationByFormat();
            videoRotationByMetadata = decoder.getVideoRotationByMetadata();
            applyVideoRotation();
            // The pending seek is issued here because seekTo() had no decoder to give it to.
            if (seekToOnInitDecoderNanos != null) {
                decoder.requestSeekTo(seekToOnInitDecoderNanos, seekExactlyOnInitDecoder);
                seekOrStartTimeNanos = timer.nanoTime();
                seekToOnInitDecoderNanos = null;
                seekExactlyOnInitDecoder = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void releaseDecoder() {
        if (decoder != null) {
            decoder.stop();
            decoder = null;
        }
    }

    private void applyVideoRotation() {
        float x0 = 0f, y0 = 0f, x1 = 1f, y1 = 1f;

        // The difference is brought into 0..359 for inputs within one turn, e.g. metadata 0 and
        // format 90 give -90, then 270; any value other than 0, 90, 180 or 270 leaves
        // textureCoords unchanged.
        int rotation = (videoRotationByMetadata - videoRotationByFormat);
        if (rotation < 0) rotation += 360;

        switch (rotation) {
            case 0:
                break;
            case 90:
                textureCoords = new float[]{
                        x1, y0, x1, y1,
                        x0, y0, x0, y1};
                break;
            case 180:
                textureCoords = new float[]{
                        x1, y1, x0, y1,
                        x1, y0, x0, y0};
                break;
            case 270:
                textureCoords = new float[]{
                        x0, y1, x0, y0,
                        x1, y1, x1, y0};
                break;
        }

        // Only the metadata rotation decides whether width and height swap: a 1920x1080 stream
        // with metadata 90 is sized 1080x1920.
        if (videoRotationByMetadata == 90 || videoRotationByMetadata == 270) {
            changeSelfSize(videoHeight, videoWidth, 1);
        } else {
            changeSelfSize(videoWidth, videoHeight, 1);
        }

        updateBuffers();
    }

    //Texture

    private void initTexture() {
        texture.init();
        surfaceTexture = new SurfaceTexture(texture.getId());
    }

    private void releaseTexture() {
        texture.release();
        // Only the field is cleared; the SurfaceTexture object is released later by release()'s
        // async task.
        surfaceTexture = null;
    }


    // Scale Movement

    public ScaleTargetAspect getScaleTargetAspect() {
        return scaleTargetAspect;
    }

    public void setScaleTargetAspect(ScaleTargetAspect scaleTargetAspect) {
        // The size is recomputed only when the value actually changes.
        if (this.scaleTargetAspect != scaleTargetAspect) {
            this.scaleTargetAspect = scaleTargetAspect;
            updateSize();
        }
    }

    @Override
    protected void updateSize() {
        // ver is true for portrait, e.g. 1080 wide and 1920 high; with None the current scaleType,
        // AspectFit from the constructor unless changed, is kept.
        boolean ver = getSelfHeight() > getSelfWidth();
        switch (scaleTargetAspect) {
            case ToSquare:
                scaleType = ver ? ScaleType.AspectFit : ScaleType.AspectFill;
                break;
            case ToRectangle:
                scaleType = ver ? ScaleType.AspectFit70 : ScaleType.AspectFill;
                break;
        }

        // Runs after scaleType is chosen so the base class sizes with the new value.
        super.updateSize();
    }

    @Override
    public void seekTo(long nanos, boolean exactly) {
        // Without a decoder, before init() or after the async release cleared it, the seek is
        // stored for initDecoder().
        if (decoder != null) {
            decoder.requestSeekTo(nanos, exactly);
            seekOrStartTimeNanos = timer.nanoTime();
            isValid = isValid && decoder.isValid();
        } else {
            seekToOnInitDecoderNanos = nanos;
            seekExactlyOnInitDecoder = exactly;
        }
    }
}
