/*
 * Draws a horizontal timeline along the view's top edge: a faint base line plus one colored
 * segment per sensor event, with segments sliding left as frames are drawn. Callers register
 * sensors with addSensor, then open and close events with startEvent and stopEvent, which also
 * start and stop a particle burst at the right end. Each onDraw starts a Handler loop that
 * invalidates every 25 ms, and each drawn frame moves events by 5 px. The loop stops and all
 * events are cleared when the view is no longer shown or is detached.
 */
package com.allevan.graava.views.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.allevan.graava.R;
import com.plattysoft.leonids.ParticleSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class Timeline extends View {

    private static final String TAG = Timeline.class.getSimpleName();
    /**
     * Delay in milliseconds between animation passes.
     */
    private static final int ANIMATION_DELAY = 25;
    private Map<Integer, UISensorRepresentation> mMapSensor;
    /**
     * Set by startAnimation and cleared by stopAnimation; the runnable reposts itself only while
     * it is true.
     */
    private AtomicBoolean mKeepAnimating;
    private Paint paint;
    private Handler mHandler;
    private Runnable mAnimationRunnable;
    /**
     * Opaque light grey for the base line; onDraw lowers its alpha.
     */
    private int baseColor = 0xFFcccccc;

    private ParticleSystem mParticleSystem;

    public Timeline(Context context) {
        super(context);
        Log.d(TAG, "Timeline() called with: context = [" + context + "]");
        init();
    }

    public Timeline(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.d(TAG, "Timeline() called with: context = [" + context + "], attrs = [" + attrs + "]");
        init();
    }

    private void init() {
        mMapSensor = new HashMap<>();
        mKeepAnimating = new AtomicBoolean(false);
        paint = new Paint();

        paint.setColor(baseColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10);
        paint.setAntiAlias(true);

        mHandler = new Handler();
        // Requests a redraw and reposts itself while animating; when the view is not shown it
        // stops the animation but still schedules one pass, which then ends unless onDraw has set
        // the flag again.
        mAnimationRunnable = new Runnable() {
            @Override
            public void run() {
                if (mKeepAnimating.get()) {
                    if (!isShown()) { //stop if not visible
                        stopAnimation();
                    }
                    mHandler.postDelayed(this, ANIMATION_DELAY);
                    postInvalidate();
                }
            }
        };
        // This first post finds the flag false and does nothing; the loop really starts from
        // onDraw.
        mHandler.postDelayed(mAnimationRunnable, ANIMATION_DELAY);
    }

    /**
     * Walks keys 0 to size-1, matching the ids addSensor hands out. Each frame every event moves 5
     * px further from the right edge, and an active event also grows 5 px, so its right end stays
     * at the edge until stopEvent fixes its length.
     */
    private void increaseActiveEventsDuration() {
        for (int i = 0; i < mMapSensor.size(); i++) {
            UISensorRepresentation uiSensorRepresentation = mMapSensor.get(i);
            for (UISensorEventRepresentation uiSensorEventRepresentation : uiSensorRepresentation.events) {
                if (uiSensorEventRepresentation.active) {
                    uiSensorEventRepresentation.duration += 5;
                }
                uiSensorEventRepresentation.offset += 5;
            }
        }
    }

    /**
     * Posts only when the flag is clear, so repeated onDraw calls do not start several runnable
     * chains.
     */
    private void startAnimation() {
        if (!mKeepAnimating.get()) {
            mHandler.postDelayed(mAnimationRunnable, ANIMATION_DELAY);
            mKeepAnimating.set(true);
        }
    }

    /**
     * Discards every sensor's events, so the timeline is empty when animation resumes.
     */
    private void stopAnimation() {
        mKeepAnimating.set(false);
        for (UISensorRepresentation uiSensorRepresentation : mMapSensor.values()) {
            uiSensorRepresentation.resetEvents();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d(TAG, "onDetachedFromWindow() called with: " + "");
        super.onDetachedFromWindow();
        stopAnimation();
        for (UISensorRepresentation uiSensorRepresentation : mMapSensor.values()) {
            if (uiSensorRepresentation.particleSystem != null) {
                uiSensorRepresentation.particleSystem.stopEmitting();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        startAnimation();
        increaseActiveEventsDuration();
        paint.setColor(baseColor);
        // 102 of 255 draws the base line at about 40% opacity, while events are drawn fully
        // opaque.
        paint.setAlpha(102);
        canvas.drawLine(0, 0, getMeasuredWidth(), 0, paint);

        for (int i = 0; i < mMapSensor.size(); i++) {
            UISensorRepresentation uiSensorRepresentation = mMapSensor.get(i);
            for (UISensorEventRepresentation uiSensorEventRepresentation : uiSensorRepresentation.events) {
                paint.setColor(uiSensorRepresentation.color);
                paint.setAlpha(255);

                Log.d(TAG, "onDraw() event.duration: " + uiSensorEventRepresentation.duration + "event.offset" + uiSensorEventRepresentation.offset);
                // An event active for 10 frames has offset 50 and duration 50 and spans width-50
                // to width; four frames after it stops it has offset 70, duration 50 and spans
                // width-70 to width-20.
                canvas.drawLine(getMeasuredWidth() - uiSensorEventRepresentation.offset, 0, getMeasuredWidth() - uiSensorEventRepresentation.offset + uiSensorEventRepresentation.duration, 0, paint);
            }
        }
    }

    public void setBaseColor(int baseColor) {
        this.baseColor = baseColor;
    }

    /**
     * The id is the map size at the time, so sensors added only through here get 0, 1, 2 and so
     * on.
     */
    public int addSensor(int color) {
        UISensorRepresentation uiSensorRepresentation = new UISensorRepresentation();
        uiSensorRepresentation.color = color;
        int id = mMapSensor.size();
        mMapSensor.put(id, uiSensorRepresentation);
        return id;
    }

    /**
     * An unknown id gets a sensor with the default white color. A new event is opened only when
     * the sensor has none active, so a sensor has at most one active event and repeat calls are
     * ignored.
     */
    public void startEvent(int id) {
        if (!mMapSensor.containsKey(id)) {
            mMapSensor.put(id, new UISensorRepresentation());
        }
        if (!mMapSensor.containsKey(id) || !mMapSensor.get(id).active) {
            UISensorRepresentation uiSensorRepresentation = mMapSensor.get(id);
            uiSensorRepresentation.active = true;
            UISensorEventRepresentation uiSensorEventRepresentation = new UISensorEventRepresentation();
            uiSensorEventRepresentation.active = true;
            uiSensorRepresentation.events.add(uiSensorEventRepresentation);

            // The view's context must be an Activity, or this cast throws. Each sensor keeps its
            // own emitter, and stopEvent stops the one that belongs to that sensor.
            mParticleSystem = new ParticleSystem((Activity) getContext(), 100, R.drawable.ic_timeline_big_star, 1000);
            uiSensorRepresentation.particleSystem = mParticleSystem;
            mParticleSystem.setScaleRange(0.2f, 0.7f);
            mParticleSystem.setSpeedModuleAndAngleRange(0.07f, 0.13f, 120, 240);
            mParticleSystem.setRotationSpeedRange(90, 180);
            mParticleSystem.setAcceleration(0.00007f, 90);
            mParticleSystem.setFadeOut(3000, new AccelerateInterpolator());

            // The burst starts at the right end of the line, at the view's y position in its
            // parent.
            mParticleSystem.emit(getMeasuredWidth(), (int) getY(), 40);
        }
    }

    /**
     * Closes the sensor's newest event, the only one startEvent can have left active, and stops
     * its emitter; unknown or inactive ids are ignored.
     */
    public void stopEvent(int id) {
        if (mMapSensor.containsKey(id)) {
            UISensorRepresentation uiSensorRepresentation = mMapSensor.get(id);
            if (uiSensorRepresentation.active) {
                uiSensorRepresentation.active = false;
                if (uiSensorRepresentation.events.size() > 0) {
                    UISensorEventRepresentation uiSensorEventRepresentation = uiSensorRepresentation.events.get(uiSensorRepresentation.events.size() - 1);
                    uiSensorEventRepresentation.active = false;
                }
                if(uiSensorRepresentation.particleSystem != null){
                    uiSensorRepresentation.particleSystem.stopEmitting();
                }
            }
        }
    }

    /**
     * Per-sensor state: whether an event is open, the line color, the emitter and the events,
     * oldest first.
     */
    class UISensorRepresentation {
        public boolean active = false;
        public int color = 0xFFFFFFFF;
        public ParticleSystem particleSystem;
        public List<UISensorEventRepresentation> events = new ArrayList<>();

        public void resetEvents() {
            events = new ArrayList<>();
        }
    }

    /**
     * Offset is the distance in pixels from the right edge to the event's start; duration is its
     * drawn length in pixels.
     */
    class UISensorEventRepresentation {
        public int offset = 0;
        public int duration = 0;
        public boolean active = false;
    }

}
