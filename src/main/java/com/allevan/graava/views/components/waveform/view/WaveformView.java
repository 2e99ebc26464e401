package com.allevan.graava.views.components.waveform.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.allevan.graava.R;
import com.allevan.graava.views.components.waveform.soundfile.CheapSoundFile;

/**
 * WaveformView is an Android view that displays a visual representation
 * of an audio waveform.  It retrieves the frame gains from a CheapSoundFile
 * object and scales them to the current zoom level.
 * <p>
 * This class doesn't handle selection or any of the touch interactions
 * directly, so it exposes a listener interface.  The class that embeds
 * this view should add itself as a listener.
 */
public class WaveformView extends View {

    public static final String TAG = "WaveformView";

    public interface WaveformListener {
        void waveformTouchStart(float x);

        void waveformTouchMove(float x);

        void waveformTouchEnd();

        void waveformFling(float x);

        void waveformDraw();
    }

    // Colors
    protected Paint mSelectedLinePaint;
    protected Paint mUnselectedBkgndLinePaint;
    protected Paint mPlaybackLinePaint;
    protected Paint mPlayedLinePaint;

    protected GestureDetector mGestureDetector;

    protected CheapSoundFile mSoundFile;
    protected int mSampleRate;
    protected int mSamplesPerFrame;

    protected int mPlaybackPos;
    protected float mZoomFactorByZoomLevel;
    protected float scaleFactor;
    protected float minGain;
    protected float range;
    protected boolean mInitialized;

    // Represents the starting position on the audio waveform
    // where the visible portion of the audio should begin.
    private double mVisibleStart;

    // Represents the length in seconds of the currently visible
    // audio.
    private double mVisibleLength;

    protected WaveformListener mListener;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setFocusable(false);

        mSelectedLinePaint = new Paint();
        mSelectedLinePaint.setAntiAlias(false);
        mSelectedLinePaint.setColor(ContextCompat.getColor(context, R.color.waveform_selected));
        mUnselectedBkgndLinePaint = new Paint();
        mUnselectedBkgndLinePaint.setAntiAlias(false);
        mUnselectedBkgndLinePaint.setColor(ContextCompat.getColor(context, R.color.waveform_unselected_bkgnd_overlay));
        mPlaybackLinePaint = new Paint();
        mPlaybackLinePaint.setAntiAlias(false);
        mPlaybackLinePaint.setColor(ContextCompat.getColor(context, R.color.playback_indicator));
        mPlayedLinePaint = new Paint();
        mPlayedLinePaint.setAntiAlias(false);
        mPlayedLinePaint.setColor(ContextCompat.getColor(context, R.color.waveform_played));

        // Only the horizontal fling velocity is forwarded. The listener must be set before the
        // first touch, because it is called without a null check.
        mGestureDetector = new GestureDetector(
                context,
                new GestureDetector.SimpleOnGestureListener() {
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                        mListener.waveformFling(vx);
                        return true;
                    }
                }
        );

        mSoundFile = null;
        // -1 marks no playback position: no non-negative column matches it, so no marker is drawn
        // and every column uses the selected paint.
        mPlaybackPos = -1;
        mInitialized = false;

        mVisibleStart = 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first. When it reports a fling on the final UP, the event
        // ends here and waveformTouchEnd is not called.
        if (mGestureDetector.onTouchEvent(event)) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mListener.waveformTouchStart(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                mListener.waveformTouchMove(event.getX());
                break;
            case MotionEvent.ACTION_UP:
                mListener.waveformTouchEnd();
                break;
        }
        // Returning true for ACTION_DOWN keeps the rest of the gesture coming to this view.
        return true;
    }

    public boolean hasSoundFile() {
        return mSoundFile != null;
    }

    /**
     * soundFile must be non-null. Normalisation runs at once and divides by the measured width, so
     * call this after layout and after the visible length is set.
     */
    public void setSoundFile(CheapSoundFile soundFile) {
        mSoundFile = soundFile;
        mSampleRate = mSoundFile.getSampleRate();
        mSamplesPerFrame = mSoundFile.getSamplesPerFrame();
        computeDoublesForAllZoomLevels();
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public int maxPos() {
        // Total waveform width in pixels (zoom factor times frame count). It is 0 until
        // normalised, and while the zoom factor is 0.
        return mInitialized && mZoomFactorByZoomLevel != 0 ?
                Math.round(mZoomFactorByZoomLevel * mSoundFile.getNumFrames()) : 0;
    }

    public int secondsToFrames(double seconds) {
        // Adding 0.5 before truncating rounds to the nearest frame. At 8000 Hz and 1000 samples
        // per frame, 2.45 s is 19.6 frames, which gives 20.
        return (int) ((1.0 * seconds * mSampleRate / mSamplesPerFrame) + 0.5);
    }

    public int secondsToPixels(double seconds) {
        return (int) (mZoomFactorByZoomLevel * seconds * mSampleRate / mSamplesPerFrame + 0.5);
    }

    public double pixelsToSeconds(int pixels) {
        // Inverse of secondsToPixels, without rounding.
        return (pixels * (double) mSamplesPerFrame / ((double) mSampleRate * mZoomFactorByZoomLevel));
    }

    public int millisecsToPixels(int msecs) {
        return (int) ((msecs * 1.0 * mSampleRate * mZoomFactorByZoomLevel /
                (1000.0 * mSamplesPerFrame)) + 0.5);
    }

    // Recalculate the zoom factor.  If the visible length changes due to the view
    // size changing this will yield a new zoom level for the view.
    private void updateZoomFactor() {

        // Seconds of audio per pixel, despite the name.
        float desirablePixelsInPixel = (float) mVisibleLength / getMeasuredWidth();

        // This is pixels per frame. For 10 s over 500 px, at 8000 Hz and 1000 samples per frame:
        // 0.02 s/px, and 1000 / (8000 * 0.02) = 6.25. A width of 0 gives a factor of 0, which
        // maxPos and setVisibleLength treat as not ready.
        mZoomFactorByZoomLevel = mSamplesPerFrame / (mSampleRate * desirablePixelsInPixel);
    }

    //
    // Visible pos methods
    //
    public void setVisibleStart(double startInSeconds) {
        mVisibleStart = startInSeconds;
    }

    public double getVisibleStart() {
        return mVisibleStart;
    }

    public int getVisibleOffsetInPixels() {
        return secondsToPixels(mVisibleStart);
    }

    public void setVisibleLength(double lengthInSeconds) {
        mVisibleLength = lengthInSeconds;

        // The factor is recomputed only after normalisation has run and produced a non-zero
        // factor.
        if (mInitialized && mZoomFactorByZoomLevel != 0) {
            updateZoomFactor();
        }
    }

    public double getVisibleLength() {
        return mVisibleLength;
    }

    public void setPlayback(int pos) {
        mPlaybackPos = pos;
    }

    public void setListener(WaveformListener listener) {
        mListener = listener;
    }

    //
    // onDraw
    //

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mSoundFile == null) {
            return;
        }

        int mVisibleStartInPixels = secondsToPixels(mVisibleStart);
        int measuredWidth = getMeasuredWidth();

        // Drawing is clipped to the view width. If start is past the end, width is negative and
        // nothing is drawn.
        int end = maxPos();
        int start = (int) mVisibleStartInPixels;
        int width = end - start;
        if (width > measuredWidth)
            width = measuredWidth;

        float centerY = getMeasuredHeight() / 2;

        for (int x = 0; x < width; x++) {
            // x is the column on screen; x + start is the pixel in the whole waveform.
            drawWaveform(canvas, x, start, getMeasuredHeight(), centerY, selectWaveformPaint(x + start));
        }

        if (mListener != null) {
            mListener.waveformDraw();
        }
    }

    protected void drawWaveform(Canvas canvas, int x, int start, int measuredHeight, float centerY, Paint line) {
        final float offset = centerY;
        float peakValue = getScaledHeight(mZoomFactorByZoomLevel, start + x) * getMeasuredHeight() / 2;
        // The extra 1 keeps a silent column visible as a one-pixel line at the centre.
        canvas.drawLine(x, offset - (peakValue), x, (offset + 1.0f) + peakValue, line);

        // The playback marker spans the full height and is drawn over this column's waveform line.
        if (x + start == mPlaybackPos) {
            canvas.drawLine(x, 0, x, measuredHeight, mPlaybackLinePaint);
        }
    }

    protected Paint selectWaveformPaint(int x) {
        return x < mPlaybackPos ?
                mPlayedLinePaint : mSelectedLinePaint;
    }

    // Returns the gain of a frame smoothed with its neighbours.
    // Positions outside the file are clamped to the first or last frame.
    protected float getGain(int pos, int numFrames, int[] frameGains) {
        float x;
        int period = 1;

        // Out-of-range positions are clamped, so callers may pass pos + 1 past the last frame.
        if (pos < 0)
            pos = 0;
        else if (pos >= numFrames)
            pos = numFrames - 1;

        // No smoothing possible if there's only one frame.
        if (numFrames < 2) {
            return frameGains[pos];
        }

        if (pos == 0) {
            x = (frameGains[0] / 2.0f) + (frameGains[1] / 2.0f);
        } else if (pos == numFrames - 1) {
            x = (frameGains[numFrames - 2] / 2.0f) + (frameGains[numFrames - 1] / 2.0f);
        } else {
            // This is a three-frame average, with two frames at the ends. For gains [4, 10, 16],
            // pos 1 gives 10 and pos 0 gives 7.
            x = (frameGains[pos - period] / 3.0f) + (frameGains[pos] / 3.0f)
                    + (frameGains[pos + period] / 3.0f);
        }
        return x;
    }

    // Return the scaled height for a range (0-1).
    protected float getHeight(int x, int numFrames, int[] frameGains, float scaleFactor, float minGain, float range) {
        // For example, gain 100 with scale 1, minGain 20 and range 160 gives 0.5, clamped to 0..1.
        float value = (getGain(x, numFrames, frameGains) * scaleFactor - minGain) / range;
        if (value < 0.0)
            value = 0.0f;
        if (value > 1.0)
            value = 1.0f;

        return value;
    }

    // Computes the scale factor, min gain and range used to normalise
    // the frame gains into heights between 0 and 1.
    protected void computeDoublesForAllZoomLevels() {
        int numFrames = mSoundFile.getNumFrames();
        int[] frameGains = mSoundFile.getFrameGains();

        // Find the largest smoothed gain
        float maxGain = 1.0f;
        // Starting at 1 means scaleFactor only ever shrinks gains, never enlarges them.
        for (int x = 0; x < numFrames; x++) {
            float gain = getGain(x, numFrames, frameGains);

            if (gain > maxGain) {
                maxGain = gain;
            }
        }

        scaleFactor = 1.0f;
        if (maxGain > 255.0) {
            // Brings the loudest smoothed gain down to 255. For example, a max of 510 gives a
            // scale of 0.5.
            scaleFactor = 255 / maxGain;
        }

        // Build histogram of 256 bins and figure out the new scaled max
        int[] histogram;
        maxGain = 0;
        histogram = new int[256];

        for (int x = 0; x < numFrames; x++) {
            // The scaled gain, clamped to a histogram bin index between 0 and 255.
            int framesPerPixel = (int) (getGain(x, numFrames, frameGains) * scaleFactor);
            if (framesPerPixel < 0)
                framesPerPixel = 0;
            if (framesPerPixel > 255)
                framesPerPixel = 255;
            if (framesPerPixel > maxGain)
                maxGain = framesPerPixel;

            histogram[framesPerPixel]++;
        }

        // The min gain skips the quietest 5% of the frames.
        int minGainTotal = 0;
        minGain = 0;
        // numFrames / 20 is integer division, so with fewer than 20 frames nothing is skipped and
        // minGain stays 0. Otherwise minGain ends one above the last bin counted.
        while (minGain < 255 && minGainTotal < numFrames / 20) {
            minGainTotal += histogram[(int) minGain];
            minGain++;
        }

        // The max gain skips the loudest 1% of the frames.
        int upTotal = 0;
        // This never goes below 2. With fewer than 100 frames nothing is skipped.
        while (maxGain > 2 && upTotal < numFrames / 100) {
            upTotal += histogram[(int) maxGain];
            maxGain--;
        }

        range = maxGain - minGain;
        if (range <= 0)
            range = 1.0f;

        // The zoom level may have changed depending on the view's measured width.
        updateZoomFactor();

        // This is set last, so setVisibleLength only recalculates zoom once scaleFactor, minGain
        // and range exist.
        mInitialized = true;
    }

    // Gets the scaled height of the waveform as the average of neighboring frames.
    // Result is between 0 and 1.
    protected float getZoomedInHeight(float zoomLevel, int x) {
        // For zoom 4 (pixels per frame), x = 10 maps to frame 2, which is averaged with frame 1.
        int frame = (int) (x / zoomLevel);

        float amplitude;
        // Frame 0 is drawn at half height, then at full height, giving a ramp at the start.
        if (frame == 0) {
            amplitude = getHeight(0, mSoundFile.getNumFrames(), mSoundFile.getFrameGains(), scaleFactor, minGain, range) * 0.5f;
        } else if (frame == 1) {
            amplitude = getHeight(0, mSoundFile.getNumFrames(), mSoundFile.getFrameGains(), scaleFactor, minGain, range);
        } else {
            float previous = getHeight(frame - 1, mSoundFile.getNumFrames(), mSoundFile.getFrameGains(), scaleFactor, minGain, range);
            float next = getHeight(frame, mSoundFile.getNumFrames(), mSoundFile.getFrameGains(), scaleFactor, minGain, range);

            amplitude = (previous + next) * 0.5f;
        }

        return amplitude;
    }

    protected float getZoomedOutHeight(float zoomLevel, int x) {
        // For zoom 0.5, x = 10 maps to frame 20, averaged with frame 21.
        int pixelsOfAudio = (int) (x / zoomLevel);

        float lowerBound = getHeight(pixelsOfAudio, mSoundFile.getNumFrames(), mSoundFile.getFrameGains(), scaleFactor, minGain, range);
        float upperBound = getHeight(pixelsOfAudio + 1, mSoundFile.getNumFrames(), mSoundFile.getFrameGains(), scaleFactor, minGain, range);

        return (lowerBound + upperBound) * 0.5f;
    }

    protected float getNormalHeight(int x) {
        return getHeight(x, mSoundFile.getNumFrames(), mSoundFile.getFrameGains(), scaleFactor, minGain, range);
    }

    protected float getScaledHeight(float zoomLevel, int x) {
        // This is an exact float comparison: only a factor of exactly 1 uses the unsmoothed
        // per-frame height.
        return zoomLevel == 1 ? getNormalHeight(x) : (zoomLevel < 1 ? getZoomedOutHeight(zoomLevel, x) : getZoomedInHeight(zoomLevel, x));
    }
}
