/*
 * Draws a circular dial whose ball, dragged around the ring or moved by setters, selects a
 * duration from 0 up to a total set with setTimerInSeconds. Angles are in degrees, clockwise from
 * 12 o'clock. getTimeFromAngle and getAngleFromTime convert between angle and seconds with one of
 * four piecewise mappings picked by the total; for totals of 240 s or more, early seconds get more
 * of the ring. mEndAngleOffset holds the selection and is shared by drawing, touch handling and
 * the animators. Min and max angles bound it, and crossing either bound during a drag freezes the
 * ball until the finger returns to it. Listeners get the duration on each change and when a drag
 * or animation finishes, and a tap on the central clock image is reported separately.
 */
package com.allevan.graava.views.components;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.allevan.graava.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * View acting as a spinning wheel used to select a time duration.
 */

public class WheelView extends View {

    private static final String TAG = WheelView.class.getSimpleName();

    // ratio between offsets
    private static final float DEGREES_PER_QUARTER = 90;
    /**
     * Quarter boundaries in degrees; each branch of the time mappings below covers one of these
     * 90-degree quarters, or several of them.
     */
    private static final float FIRST_QUARTER_MAX_ANGLE = DEGREES_PER_QUARTER;
    private static final float SECOND_QUARTER_MAX_ANGLE = DEGREES_PER_QUARTER * 2;
    private static final float THIRD_QUARTER_MAX_ANGLE = DEGREES_PER_QUARTER * 3;
    // the wheel path starts at 3 o'clock, the selection starts at 12 o'clock
    private static final float CIRCLE_DEGREE_OFFSET = THIRD_QUARTER_MAX_ANGLE;
    private static final float FULL_WHEEL_DEGREES = DEGREES_PER_QUARTER * 4;

    // Duration distributions

    private static final int FIRST_DISTRIBUTION = 4 * 60;
    /**
     * Totals in seconds that pick the mapping: under 240 is linear over the whole ring, 240 to
     * under 900 uses the second table, 900 to under 3600 the third, and 3600 or more the fourth.
     */
    private static final int SECOND_DISTRIBUTION = 15 * 60;
    private static final int THIRD_DISTRIBUTION = 60 * 60;

    /**
     * Fourth mapping: the quarters cover 0 to 180 s, 180 to 600 s, 600 to 1800 s, and 1800 s to
     * the total; each PRECISION is the seconds that quarter adds and each MAX_VALUE is where it
     * ends.
     */
    private static final float FOURTH_DISTRIBUTION_FIRST_QUARTER_PRECISION = 3 * 60;
    private static final float FOURTH_DISTRIBUTION_SECOND_QUARTER_PRECISION = 7 * 60;
    private static final float FOURTH_DISTRIBUTION_THIRD_QUARTER_PRECISION = 20 * 60;
    private static final float FOURTH_DISTRIBUTION_FIRST_QUARTER_MAX_VALUE = 3 * 60;
    private static final float FOURTH_DISTRIBUTION_SECOND_QUARTER_MAX_VALUE = 10 * 60;
    private static final int FOURTH_DISTRIBUTION_THIRD_QUARTER_MAX_VALUE = 30 * 60;

    /**
     * Second mapping: the first two quarters each add 60 s, reaching 120 s at 180 degrees, and the
     * remaining half of the ring spreads 120 s up to the total.
     */
    private static final float SECOND_DISTRIBUTION__SECOND_QUARTER_MAX_VALUE = 2 * 60;
    private static final float SECOND_DISTRIBUTION_FIRST_QUARTER_MAX_VALUE = 1 * 60;
    private static final float SECOND_DISTRIBUTION_FIRST_QUARTER_PRECISION = 1 * 60;
    private static final float SECOND_DISTRIBUTION_SECOND_QUARTER_PRECISION = 1 * 60;

    /**
     * Third mapping: the first quarter reaches 60 s, the second 180 s, the third a third of the
     * total, and the last quarter the total.
     */
    private static final float THIRD_DISTRIBUTION_FIRST_QUARTER_PRECISION = 60;
    private static final float THIRD_DISTRIBUTION_SECOND_QUARTER_PRECISION = 2 * 60;
    private static final float THIRD_DISTRIBUTION_FIRST_QUARTER_MAX_VALUE = 60;
    private static final float THIRD_DISTRIBUTION_SECOND_QUARTER_MAX_VALUE = 3 * 60;

    /**
     * ROTATION_DONE is the default max angle; ROTATION_START is the lower clamp and, like
     * FULL_WHEEL_DEGREES, an angle that getCurrentDuration maps to the whole total.
     */
    private static final int ROTATION_DONE = 360;

    private static final int ROTATION_START = 0;

    // Resources needed
    private Bitmap mClockBitmap;
    /**
     * Diagonal gradient across the whole view, rebuilt on each size change and used only for the
     * selected arc.
     */
    private LinearGradient mSelectedPathShader;

    // Spinning path part
    private Paint mPaint;
    /**
     * Touch target around the ball, recomputed at each draw; it stays empty until the first draw,
     * so no drag can start before then.
     */
    private RectF mBallRect;
    private Path mWheelPath;

    /**
     * Centre of the view, shared by the ring, the clock image and the touch angle math.
     */
    private float mCenterX, mCenterY;
    /**
     * Top-left corner that centres the clock bitmap in the view.
     */
    private Point mClockPosition;

    // clickable / not clickable area
    static private float EXTRA_CLICKABLE_AREA;

    /**
     * Total duration in seconds; it picks which angle–time mapping applies and is the value
     * reported for an angle of exactly 0 or 360.
     */
    private float mSelectedVideosDurationInSecond = 0;

    //music representation
    private Double mMusicDurationInSecond;
    /**
     * Sweep of the music arc in degrees from 12 o'clock; 360 when the music lasts at least the
     * total.
     */
    private float mMusicAngle;
    /**
     * The music arc is drawn at the radius minus half the stroke, with half the stroke width, so
     * it lies within the inner half of the white ring's stroke.
     */
    private RectF mMusicRect;
    /**
     * Bounds of the ring itself, used for the selected arc.
     */
    private RectF mArcRectF;
    /**
     * Bounds of the clock bitmap; touches here click the clock or end a drag.
     */
    private RectF mRectInner;
    /**
     * Angle bounds for the selection, each clamped to 0..360 by its setter; max defaults to a full
     * turn.
     */
    private float mMinSelectedAngle = 0;
    private float mMaxSelectedAngle = ROTATION_DONE;

    /**
     * Set when a drag crosses a bound; while set, finger moves leave the ball where it was clamped
     * until the finger re-enters the ball's touch area.
     */
    private boolean mRotationBlocked = false;
    /**
     * Circumference of the ring path, used to turn degrees into a distance along it.
     */
    private float mWheelLength;
    private PathMeasure pathMeasure;
    /**
     * Selected angle in degrees clockwise from 12 o'clock; it drives the ball, the coloured arc
     * and the reported duration, and is written by touch handling, the selection animator and the
     * setters.
     */
    private float mEndAngleOffset;
    /**
     * Offset between the selection angle and the ball's on-screen angle at touch down, subtracted
     * from each later finger angle.
     */
    private float mInitialTouchAngleDelta;
    /**
     * Last duration computed from an angle other than exactly 0 or 360; getSelectedDuration
     * returns it.
     */
    private double mSelectedDuration;

    //animation
    private AtomicBoolean isAnimatingMusic, isAnimatingBallWheel;

    /**
     * True from a touch down on the ball until release, or until the finger enters the clock area.
     */
    private boolean mMovementStarted = false;

    // Listeners
    private SpinningTimerListener mSpinningTimerListener;
    private ClockTimerListener mClockTimerListener;

    /**
     * Sizes in pixels, stored statically and reassigned by every constructor from the display
     * density: a 15 dp stroke and a ball radius of twice that.
     */
    private static float BALL_RADIUS;
    private static float STROKE_WIDTH;
    /**
     * Length of both the selection and the music animations, in milliseconds.
     */
    private static long ANIMATION_DURATION = 300L;

    /**
     * onSpinning reports the duration after each change of the selection. SpinningDone reports it
     * once a drag ends (fromTouch true) or a selection animation ends or is cancelled (fromTouch
     * false).
     */
    public interface SpinningTimerListener {
        void onSpinning(double ellapsedTimeInSeconds);

        void SpinningDone(double ellapsedTimeInSeconds, boolean fromTouch);
    }

    /**
     * Called on a touch down inside the clock bitmap that is not also inside the ball's touch
     * area, since the ball is checked first.
     */
    public interface ClockTimerListener {
        void onClick();
    }

    /**
     * Every constructor runs initMyView, so the paint, sizes and bitmap exist before the first
     * size change or draw.
     */
    public WheelView(Context context) {
        super(context);
        initMyView();
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMyView();
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initMyView();
    }

    public void setTimerListener(SpinningTimerListener spinningTimerListener) {
        mSpinningTimerListener = spinningTimerListener;
    }

    /**
     * Only stores the total. Angles already derived from the old total (min, max, music,
     * selection) are not recomputed, so call this before the setters that convert durations.
     */
    public void setTimerInSeconds(long value) {
        mSelectedVideosDurationInSecond = value;
    }

    public void setClockListener(ClockTimerListener clockTimerListener) {
        mClockTimerListener = clockTimerListener;
    }

    /**
     * A length at or beyond the total fills the whole ring; otherwise it goes through
     * getAngleFromTime for the current total. The arc appears only after this call, because onDraw
     * skips it while the length is null.
     */
    public void setMusicDurationInSeconds(double musicDuration, boolean animate) {
        mMusicDurationInSecond = musicDuration;
        float finalAngle = musicDuration >= mSelectedVideosDurationInSecond ? FULL_WHEEL_DEGREES : getAngleFromTime((float) musicDuration);
        if (animate) {
            animateMusicDurationToAngle(finalAngle);
        } else {
            mMusicAngle = finalAngle;
        }
    }

    /**
     * Converts the shortest allowed duration to an angle and clamps it to 0..360; the current
     * selection is not moved.
     */
    public void setMinDuration(long duration) {
        mMinSelectedAngle = Math.min(Math.max(getAngleFromTime(duration), ROTATION_START), FULL_WHEEL_DEGREES);
    }

    /**
     * A duration of 0 means no upper limit and gives a full turn. If the selection already lies
     * past the new bound, it is animated back to it, which also fires SpinningDone.
     */
    public void setMaxDuration(double duration) {
        mMaxSelectedAngle = duration != 0 ? Math.max(Math.min(getAngleFromTime((float) duration), FULL_WHEEL_DEGREES), ROTATION_START) : FULL_WHEEL_DEGREES;
        if (mEndAngleOffset > mMaxSelectedAngle) {
            animateSelection(mMaxSelectedAngle);
        }
    }

    /**
     * Animates the selection to a quarter turn, pulled inside the min and max angles; those bounds
     * are read now, so set them first.
     */
    public void setInitialSelection() {
        float calculatedAngle = 90f;
        calculatedAngle = Math.min(Math.max(mMinSelectedAngle, calculatedAngle), mMaxSelectedAngle);
        animateSelection(calculatedAngle);
    }

    /**
     * Half a second is added before the conversion. With a total of 120 s (linear, 3 degrees per
     * second), 30 s becomes 30.5 s and 91.5 degrees. The angle is then clamped to the bounds and
     * either animated or applied at once.
     */
    public void chooseViewDurationInSeconds(long duration, boolean animate) {
        float finalAngle = Math.min(Math.max(getAngleFromTime(duration + 0.5f), mMinSelectedAngle), mMaxSelectedAngle);
        if (animate) {
            animateSelection(finalAngle);
        } else {
            // The 0.001 inset keeps the angle strictly inside the bounds, which the strict
            // comparisons in passedMaxRotation and passedMinRotation rely on. It also keeps the
            // angle off the exact 0 and 360 that getCurrentDuration maps to the total.
            mEndAngleOffset = Math.min(Math.max(finalAngle, mMinSelectedAngle + 0.001f), mMaxSelectedAngle - 0.001f);
            notifyListeners(mEndAngleOffset);
            invalidate();
        }
    }

    /**
     * Tweens the selection from its current angle to finalAngle, sending onSpinning each frame;
     * touch input is ignored while it runs.
     */
    private void animateSelection(final float finalAngle) {
        ValueAnimator animator = ValueAnimator.ofFloat(mEndAngleOffset, finalAngle);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                WheelView.this.mEndAngleOffset = (float) animation.getAnimatedValue();
                invalidate();
                notifyListeners(mEndAngleOffset);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                isAnimatingBallWheel.set(true);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimatingBallWheel.set(false);
                // The listener is called here without the null check that notifyListeners makes,
                // so setTimerListener has to come before any selection animation ends.
                mSpinningTimerListener.SpinningDone(getCurrentDuration(mEndAngleOffset), false);
                // SpinningDone has already reported the unclamped end angle; only afterwards is
                // the offset pulled 0.001 inside the bounds, with no redraw or further onSpinning.
                mEndAngleOffset = Math.min(Math.max(finalAngle, mMinSelectedAngle + 0.001f), mMaxSelectedAngle - 0.001f);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isAnimatingBallWheel.set(false);
                mSpinningTimerListener.SpinningDone(getCurrentDuration(mEndAngleOffset), false);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    /**
     * Tweens the music arc sweep; unlike the selection animator it notifies no listener, but it
     * still blocks touch input while running.
     */
    private void animateMusicDurationToAngle(float finalAngle) {
        ValueAnimator animator = ValueAnimator.ofFloat(mMusicAngle, finalAngle);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mMusicAngle = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                isAnimatingMusic.set(true);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimatingMusic.set(false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isAnimatingMusic.set(false);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    /**
     * Derives sizes from the display density, sets up the shared stroke paint and path, and
     * decodes the clock bitmap that onSizeChanged and onDraw read. It also creates the animation
     * flags that onTouchEvent checks.
     */
    private void initMyView() {
        int dp = 15;
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        STROKE_WIDTH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
        BALL_RADIUS = STROKE_WIDTH * 2;
        // The touch area reaches one extra ball radius past the ball on each side, so the hit box
        // extends two ball radii from the ball's centre in each direction.
        EXTRA_CLICKABLE_AREA = BALL_RADIUS;

        mClockPosition = new Point();
        mPaint = new Paint();
        mPaint.setStrokeWidth(STROKE_WIDTH);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);

        // wheel path resources allocation
        mWheelPath = new Path();

        // clock bitmap
        mClockBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_wheel_clock);
        isAnimatingMusic = new AtomicBoolean(false);
        isAnimatingBallWheel = new AtomicBoolean(false);

        mBallRect = new RectF();
    }

    /**
     * Reports the current duration after each layout, so listeners see a value once the view is
     * placed.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        notifyListeners(mEndAngleOffset);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // reinitiate and / or initialise parameters of the view
        int radius;

        // take the smallest bound
        int smallestSide = getWidth() < getHeight() ? getWidth() : getHeight();
        // The ball diameter is subtracted once. A 1000×1200 view with BALL_RADIUS 90
        // gives 1000 - 180 = 820, so the radius is 410.
        int wheelDiameter = smallestSide - (int) (BALL_RADIUS * 2);
        radius = wheelDiameter / 2;

        // center is corresponding to the same, whether current view is taller or larger than width
        mCenterX = getWidth() / 2;
        mCenterY = getHeight() / 2;

        // wheel path
        mWheelPath.reset();
        mWheelPath.addCircle(mCenterX, mCenterY, radius, Path.Direction.CW);
        // The measure and length are read by onDraw and getBallPos to place the ball; until this
        // runs pathMeasure is null, which getBallPos checks.
        pathMeasure = new PathMeasure(mWheelPath, false);
        mWheelLength = pathMeasure.getLength();

        // clock stuff
        mClockPosition.x = (int) mCenterX - mClockBitmap.getWidth() / 2;
        mClockPosition.y = (int) mCenterY - mClockBitmap.getHeight() / 2;
        float musicRadius = radius - (STROKE_WIDTH / 2);
        mMusicRect = new RectF(mCenterX - musicRadius, mCenterY - musicRadius, mCenterX + musicRadius, mCenterY + musicRadius);
        mArcRectF = new RectF(mCenterX - radius, mCenterY - radius, mCenterX + radius, mCenterY + radius);
        mRectInner = new RectF(mClockPosition.x, mClockPosition.y, mClockPosition.x + mClockBitmap.getWidth(), mClockPosition.y + mClockBitmap.getHeight());

        mSelectedPathShader = new LinearGradient(0, 0, width, height, ContextCompat.getColor(getContext(), R.color.arc_wheel_color), ContextCompat.getColor(getContext(), R.color.ball_wheel_color), Shader
                .TileMode.CLAMP);
    }

    /**
     * Draws in layers with one shared Paint: the white ring, the clock, the optional music arc,
     * the coloured selected arc, then the filled ball. Each layer sets the colour, shader, width
     * or style it needs, so the ring's stroke style is restored first after the previous call
     * ended in FILL.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // spinning wheel
        mPaint.setColor(Color.WHITE);
        mPaint.setShader(null);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawPath(mWheelPath, mPaint);

        // centered clock in the view
        canvas.drawBitmap(mClockBitmap, mClockPosition.x, mClockPosition.y, null);

        // draw music arc
        if (mMusicDurationInSecond != null) {
            mPaint.setColor(ContextCompat.getColor(getContext(), R.color.music_arc_color));
            mPaint.setShader(null);
            // Half width for the music arc; the next layer sets the full width back.
            mPaint.setStrokeWidth(STROKE_WIDTH / 2);
            canvas.drawArc(mMusicRect, -90, mMusicAngle, false, mPaint);
        }

        // pin / bubble that circle around the view
        mPaint.setColor(Color.RED);
        mPaint.setStrokeWidth(STROKE_WIDTH);
        float[] tan = new float[2];
        float[] pos = new float[2];
        // The circle path starts at 3 o'clock and runs clockwise, so 270 degrees is added: a
        // selection of 0 gives 270 degrees along the path, which is 12 o'clock, and a selection of
        // 90 wraps to 0, which is 3 o'clock. The degrees are then scaled by circumference / 360.
        float pathDistance = (((mEndAngleOffset + CIRCLE_DEGREE_OFFSET) % FULL_WHEEL_DEGREES) * (mWheelLength / FULL_WHEEL_DEGREES));
        pathMeasure.getPosTan(pathDistance,
                pos,
                tan);

        mPaint.setShader(mSelectedPathShader);
        // drawArc measures from 3 o'clock, so a start of 270 puts the arc at 12 o'clock, and it
        // sweeps clockwise by the selection.
        canvas.drawArc(mArcRectF, 270, mEndAngleOffset, false, mPaint);
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.ball_wheel_color));
        mPaint.setShader(null);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(pos[0], pos[1], BALL_RADIUS, mPaint);

        // Refreshes the ball's hit box for the next touch down; it follows the ball only when a
        // frame is drawn.
        mBallRect.set(pos[0] - BALL_RADIUS - EXTRA_CLICKABLE_AREA, pos[1] - BALL_RADIUS - EXTRA_CLICKABLE_AREA, pos[0] + BALL_RADIUS + EXTRA_CLICKABLE_AREA, pos[1] + BALL_RADIUS + EXTRA_CLICKABLE_AREA);
    }

    // special cases for touch event is when we start and stop by the end area of the wheel
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // can't touch the wheel while is animating
        if (isAnimatingBallWheel.get() || isAnimatingMusic.get()) {
            return true;
        }

        // DOWN and MOVE break out to the drag handling below; UP and every other action return the
        // superclass result without changing the selection.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // the ball wasn't touched, only the clock may react
                if (!mBallRect.contains(event.getX(), event.getY())) {
                    if (mRectInner.contains(event.getX(), event.getY())) {
                        if (mClockTimerListener != null) {
                            mClockTimerListener.onClick();
                        }
                    }
                } else {
                    mMovementStarted = true;
                    mRotationBlocked = false;
                    // The ball hit box centre's angle is computed like the finger angle below
                    // (atan2 wrapped to 0..360, plus 90 so 12 o'clock is 0, wrapped again) and
                    // subtracted from the selection to give the delta.
                    mInitialTouchAngleDelta = (mEndAngleOffset - ((float) ((Math.toDegrees(Math.atan2(mBallRect.centerY() - mCenterY, mBallRect.centerX() - mCenterX)) + 360) % 360 + 90)) % 360);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The break leads to the shared drag handling below.
                break;
            case MotionEvent.ACTION_UP:
                // stop moving and tell listeners we are done
                if (mMovementStarted) {
                    // Only a drag that started on the ball reports SpinningDone, with fromTouch
                    // set.
                    mSpinningTimerListener.SpinningDone(getCurrentDuration(mEndAngleOffset), true);
                }
                mMovementStarted = false;
                // falls through
            default:
                // UP also ends here, after the drag state has been cleared.
                return super.onTouchEvent(event);
        }

        // Runs for a DOWN on the ball too, so the first update uses the touch down point.
        if (mMovementStarted) {

            // Entering the clock area ends the drag at the last angle and reports it; the release
            // that follows sends no SpinningDone, since mMovementStarted is already false.
            if (mRectInner.contains(event.getX(), event.getY())) {
                mMovementStarted = false;
                notifyListeners(mEndAngleOffset);
            } else {
                // user was initially touching the ball and is moving outside the clock's area

                if (mBallRect.contains(event.getX(), event.getY())) {
                    // Returning to the ball's hit box lifts a block set by crossing a bound, so
                    // the ball can follow the finger again.
                    mRotationBlocked = false;
                }

                // we might have some updates
                // start at 0 (90 because of offset)
                final int FIRST_QUARTER_ANGLE_MOVEMENT_OFFSET = 90;

                // normalize angle
                float currentFingerAngle = ((float) ((Math.toDegrees(Math.atan2(event.getY() - mCenterY, event.getX() - mCenterX)) + 360) % 360) + FIRST_QUARTER_ANGLE_MOVEMENT_OFFSET)
                        % FULL_WHEEL_DEGREES;

                // Before this step, a finger directly right of the centre gives atan2 0, plus 90
                // is 90; directly below gives 90, plus 90 is 180, as screen y grows downwards. The
                // touch-down delta is then removed, and the result is not wrapped again.
                currentFingerAngle -= mInitialTouchAngleDelta;

                // Crossing either bound clamps the selection 0.001 inside it and blocks further
                // movement; otherwise the finger angle is taken only while no block is active.
                if (passedMaxRotation(currentFingerAngle)) {
                    mRotationBlocked = true;
                    mEndAngleOffset = mMaxSelectedAngle - 0.001f;
                } else if (passedMinRotation(currentFingerAngle)) {
                    mRotationBlocked = true;
                    mEndAngleOffset = mMinSelectedAngle + 0.001f;
                } else if (!mRotationBlocked) {
                    mEndAngleOffset = currentFingerAngle;
                }
                invalidate();
                notifyListeners(mEndAngleOffset);
            }
        }
        return true;
    }

    // did we pass the max values, knowing we can stop at the end time, but shouldn't finish the rotation
    private boolean passedMaxRotation(float currentFingerAngle) {
        // get value before current position
        boolean previousEndValid;
        boolean currentEndValid;

        // what was the end angle of the wheel
        if (mMaxSelectedAngle < DEGREES_PER_QUARTER) {
            // Was the selection in the quarter just below max? For max under 90 that quarter wraps
            // past 12 o'clock, so max 30 accepts angles under 30 or over 300.
            previousEndValid = mEndAngleOffset < mMaxSelectedAngle || mEndAngleOffset > mMaxSelectedAngle + 3 * DEGREES_PER_QUARTER;
        } else {
            previousEndValid = mEndAngleOffset < mMaxSelectedAngle && mEndAngleOffset > mMaxSelectedAngle - DEGREES_PER_QUARTER;
        }

        // are we passing the line or to the other side
        // mMaxSelectedAngle is not considering start at 0
        if (mMaxSelectedAngle > THIRD_QUARTER_MAX_ANGLE) {
            // Is the finger in the quarter just above max? For max over 270 this wraps, so max 360
            // accepts any finger angle under 90, which catches a clockwise drag past 12 o'clock.
            // With max 200, a previous angle in 110..200 and a finger angle in 200..290 together
            // mean a crossing.
            currentEndValid = currentFingerAngle > mMaxSelectedAngle || currentFingerAngle < mMaxSelectedAngle - THIRD_QUARTER_MAX_ANGLE;
        } else {
            currentEndValid = currentFingerAngle > mMaxSelectedAngle && currentFingerAngle < mMaxSelectedAngle + DEGREES_PER_QUARTER;
        }

        // both true meaning that we are passing the line
        return previousEndValid && currentEndValid;

    }

    private boolean passedMinRotation(float currentFingerAngle) {
        // get value before current position
        boolean previousStartValid;
        boolean currentEndValid;

        // what was the end angle of the wheel
        if (mMinSelectedAngle > THIRD_QUARTER_MAX_ANGLE) {
            // Mirror of passedMaxRotation: was the selection in the quarter just above min,
            // wrapping when min is over 270?
            previousStartValid = mEndAngleOffset > mMinSelectedAngle || mEndAngleOffset < mMinSelectedAngle - THIRD_QUARTER_MAX_ANGLE;
        } else {
            previousStartValid = mEndAngleOffset > mMinSelectedAngle && mEndAngleOffset < mMinSelectedAngle + DEGREES_PER_QUARTER;
        }

        // are we passing the line or to the other side
        // mMinSelectedAngle is not considering start at 0
        if (mMinSelectedAngle < DEGREES_PER_QUARTER) {
            // Is the finger in the quarter just below min? With min 0 this accepts angles over
            // 270, so an anticlockwise drag from the first quarter past 12 o'clock is caught and
            // clamped at 0.001.
            currentEndValid = currentFingerAngle < mMinSelectedAngle || currentFingerAngle > mMinSelectedAngle + 3 * DEGREES_PER_QUARTER;
        } else {
            currentEndValid = currentFingerAngle < mMinSelectedAngle && currentFingerAngle > mMinSelectedAngle - DEGREES_PER_QUARTER;
        }

        // both true meaning that we are passing the line
        return previousStartValid && currentEndValid;

    }

    /**
     * Every selection change goes through here; onSpinning is sent only when a listener is set.
     */
    private void notifyListeners(float endAngleOffset) {
        if (mSpinningTimerListener != null) {
            mSpinningTimerListener.onSpinning(getCurrentDuration(endAngleOffset));
        }
    }

    /**
     * An angle of exactly 0 or 360 reports the total; any other angle is mapped, and the result is
     * also stored in mSelectedDuration.
     */
    private double getCurrentDuration(float endAngleOffset) {

        double selectedDuration;
        // an empty or full wheel stands for the whole duration
        if (endAngleOffset == FULL_WHEEL_DEGREES || endAngleOffset == ROTATION_START) {
            selectedDuration = mSelectedVideosDurationInSecond;
        } else {
            mSelectedDuration = getTimeFromAngle(endAngleOffset);
            selectedDuration = mSelectedDuration;
        }
        return selectedDuration;
    }

    /**
     * Angles are expected in 0..360. In the tiered mappings an angle of 0 fails the first range
     * test and lands in the last branch; getCurrentDuration handles 0 itself before calling here.
     */
    private double getTimeFromAngle(float angle) {
        double duration;

        if (mSelectedVideosDurationInSecond < FIRST_DISTRIBUTION) {
            float timeRatio = mSelectedVideosDurationInSecond / FULL_WHEEL_DEGREES;
            // Linear example: a total of 180 s gives 0.5 s per degree, so 90 degrees is 45 s.
            duration = angle * timeRatio;
        } else if (mSelectedVideosDurationInSecond >= FIRST_DISTRIBUTION && mSelectedVideosDurationInSecond < SECOND_DISTRIBUTION) {
            if (angle > ROTATION_START && angle <= FIRST_QUARTER_MAX_ANGLE) {
                float timeRatio = SECOND_DISTRIBUTION_FIRST_QUARTER_PRECISION / FIRST_QUARTER_MAX_ANGLE;
                duration = angle * timeRatio;
            } else if (angle > FIRST_QUARTER_MAX_ANGLE && angle <= SECOND_QUARTER_MAX_ANGLE) {
                float timeRatio = (SECOND_DISTRIBUTION__SECOND_QUARTER_MAX_VALUE - SECOND_DISTRIBUTION_FIRST_QUARTER_PRECISION) / FIRST_QUARTER_MAX_ANGLE;
                duration = SECOND_DISTRIBUTION_FIRST_QUARTER_PRECISION + (timeRatio * (angle - FIRST_QUARTER_MAX_ANGLE));
            } else {
                float timeRatio = (mSelectedVideosDurationInSecond - 2 * SECOND_DISTRIBUTION_FIRST_QUARTER_MAX_VALUE) / (FULL_WHEEL_DEGREES / 2);
                // Rounded to 5 s. Total 600 s: (600 - 120) / 180 ≈ 2.667 s per degree, so 270
                // degrees gives 120 + 2.667 × 90 = 360 s.
                duration = round(SECOND_DISTRIBUTION__SECOND_QUARTER_MAX_VALUE + (timeRatio * (angle - SECOND_QUARTER_MAX_ANGLE)), 5);
            }
        } else if (mSelectedVideosDurationInSecond >= SECOND_DISTRIBUTION && mSelectedVideosDurationInSecond < THIRD_DISTRIBUTION) {
            if (angle > ROTATION_START && angle <= FIRST_QUARTER_MAX_ANGLE) {
                float timeRatio = THIRD_DISTRIBUTION_FIRST_QUARTER_PRECISION / FIRST_QUARTER_MAX_ANGLE;
                duration = angle * timeRatio;
            } else if (angle > FIRST_QUARTER_MAX_ANGLE && angle <= SECOND_QUARTER_MAX_ANGLE) {
                float timeRatio = THIRD_DISTRIBUTION_SECOND_QUARTER_PRECISION / FIRST_QUARTER_MAX_ANGLE;
                duration = THIRD_DISTRIBUTION_FIRST_QUARTER_PRECISION + (timeRatio * (angle - FIRST_QUARTER_MAX_ANGLE));
            } else if (angle > SECOND_QUARTER_MAX_ANGLE && angle <= THIRD_QUARTER_MAX_ANGLE) {
                float degreeMaxValue = mSelectedVideosDurationInSecond / 3 - THIRD_DISTRIBUTION_SECOND_QUARTER_MAX_VALUE;
                // The rounding step grows with the total in multiples of 5. Total 1800 s: the
                // quarter spans 600 - 180 = 420 s, and 420 / 90 / 5 + 1 ≈ 1.93 truncates to 1, a 5
                // s step; 225 degrees gives 420 / 90 × 45 = 210, plus 180, so 390 s.
                long timeRatio = (long)(degreeMaxValue / DEGREES_PER_QUARTER / 5 + 1 ) * 5;
                duration = round((long) (degreeMaxValue / FIRST_QUARTER_MAX_ANGLE * (angle - SECOND_QUARTER_MAX_ANGLE)) + (long) THIRD_DISTRIBUTION_SECOND_QUARTER_MAX_VALUE, timeRatio);
            } else {
                float degreeMaxValueOriginal = (2 * (mSelectedVideosDurationInSecond / 3));
                // Total 1800 s: the last quarter spans 1200 s, and 1200 / 90 / 5 + 1 ≈ 3.67
                // truncates to 3, a 15 s step; 360 degrees gives 1200 + 600 = 1800 s, the total.
                long timeRatio = (long)(degreeMaxValueOriginal / DEGREES_PER_QUARTER / 5 + 1 ) * 5;
                duration = round((long) ((degreeMaxValueOriginal / FIRST_QUARTER_MAX_ANGLE) * (angle - THIRD_QUARTER_MAX_ANGLE)) + (int) mSelectedVideosDurationInSecond / 3, timeRatio);
            }
        } else {
            if (angle > ROTATION_START && angle <= FIRST_QUARTER_MAX_ANGLE) {
                float timeRatio = FOURTH_DISTRIBUTION_FIRST_QUARTER_PRECISION / FIRST_QUARTER_MAX_ANGLE;
                // First quarter at 2 s per degree, rounded to 5 s: 45 degrees gives 90 s.
                duration = round((long) (angle * timeRatio), 5);
            } else if (angle > FIRST_QUARTER_MAX_ANGLE && angle <= SECOND_QUARTER_MAX_ANGLE) {
                float timeRatio = FOURTH_DISTRIBUTION_SECOND_QUARTER_PRECISION / FIRST_QUARTER_MAX_ANGLE;
                duration = round((long) (timeRatio * (angle - FIRST_QUARTER_MAX_ANGLE)) + (long) FOURTH_DISTRIBUTION_FIRST_QUARTER_MAX_VALUE, 5);
            } else if (angle > SECOND_QUARTER_MAX_ANGLE && angle <= THIRD_QUARTER_MAX_ANGLE) {
                float timeRatio = FOURTH_DISTRIBUTION_THIRD_QUARTER_PRECISION / FIRST_QUARTER_MAX_ANGLE;
                // Third quarter at about 13.3 s per degree from 600 s, rounded to 15 s.
                duration = round((int) (timeRatio * (angle - SECOND_QUARTER_MAX_ANGLE)) + (int) FOURTH_DISTRIBUTION_SECOND_QUARTER_MAX_VALUE, 15);
            }
            else {
                float degreeMaxValueOriginal = ((mSelectedVideosDurationInSecond - FOURTH_DISTRIBUTION_THIRD_QUARTER_MAX_VALUE));
                // The step is in whole minutes. Total 7200 s: 5400 / 90 / 60 + 1 = 2, so 120 s;
                // 315 degrees gives 5400 / 90 × 45 = 2700, plus 1800 = 4500, and 4500 / 120 = 37.5
                // rounds up to 38, giving 4560 s.
                long timeRatio = (long)(degreeMaxValueOriginal / DEGREES_PER_QUARTER / 60 + 1 ) * 60;
                duration = round((int) ((degreeMaxValueOriginal / FIRST_QUARTER_MAX_ANGLE) * (angle - THIRD_QUARTER_MAX_ANGLE)) + FOURTH_DISTRIBUTION_THIRD_QUARTER_MAX_VALUE, timeRatio);
            }
        }
        return duration;
    }

    /**
     * Maps a time in seconds to a wheel angle, using the distribution picked from the total duration.
     */
    private float getAngleFromTime(float time) {
        float angle = 0;

        // Inverse of getTimeFromAngle without the rounding; each branch tests the time against the
        // same quarter boundaries. Linear: a total of 120 s is 1/3 s per degree, so 30 s gives 90
        // degrees.
        if (mSelectedVideosDurationInSecond < FIRST_DISTRIBUTION) {
            float timeRationPerSecond = mSelectedVideosDurationInSecond / FULL_WHEEL_DEGREES;
            angle = time / timeRationPerSecond;
        }
        else if (mSelectedVideosDurationInSecond >= FIRST_DISTRIBUTION && mSelectedVideosDurationInSecond < SECOND_DISTRIBUTION) {
            // Up to 120 s both first quarters use 60 s per 90 degrees, so one ratio covers them;
            // 90 s gives 135 degrees.
            if (time <= SECOND_DISTRIBUTION__SECOND_QUARTER_MAX_VALUE) {
                float timeRationPerSecond = SECOND_DISTRIBUTION_FIRST_QUARTER_PRECISION / FIRST_QUARTER_MAX_ANGLE;
                angle = time / timeRationPerSecond;
            } else {
                float completeTimeRatio = time - SECOND_DISTRIBUTION__SECOND_QUARTER_MAX_VALUE;
                float timeRatio = (mSelectedVideosDurationInSecond - 2 * SECOND_DISTRIBUTION_FIRST_QUARTER_MAX_VALUE) / (FULL_WHEEL_DEGREES / 2);
                angle = SECOND_QUARTER_MAX_ANGLE + completeTimeRatio / timeRatio;
            }
        }
        else if (mSelectedVideosDurationInSecond >= SECOND_DISTRIBUTION && mSelectedVideosDurationInSecond < THIRD_DISTRIBUTION) {
            if (time <= THIRD_DISTRIBUTION_FIRST_QUARTER_PRECISION) {
                float timeRatio = THIRD_DISTRIBUTION_FIRST_QUARTER_MAX_VALUE / FIRST_QUARTER_MAX_ANGLE;
                angle = time / timeRatio;
            } else if (time > THIRD_DISTRIBUTION_FIRST_QUARTER_PRECISION && time <= THIRD_DISTRIBUTION_SECOND_QUARTER_MAX_VALUE) {
                float completeTimeRatio = time - THIRD_DISTRIBUTION_FIRST_QUARTER_PRECISION;
                float timeRatio = THIRD_DISTRIBUTION_SECOND_QUARTER_PRECISION / FIRST_QUARTER_MAX_ANGLE;
                angle = completeTimeRatio / timeRatio + FIRST_QUARTER_MAX_ANGLE;
            } else if (time > THIRD_DISTRIBUTION_SECOND_QUARTER_MAX_VALUE && time <= mSelectedVideosDurationInSecond / 3) {
                float completeTimeRatio = time - THIRD_DISTRIBUTION_SECOND_QUARTER_MAX_VALUE;
                // Total 1800 s: this quarter spans 600 - 180 = 420 s, so 390 s gives 180 + 210 /
                // (420 / 90) = 225 degrees, matching the forward mapping.
                float timeRatio = (mSelectedVideosDurationInSecond / 3 - THIRD_DISTRIBUTION_SECOND_QUARTER_MAX_VALUE) / FIRST_QUARTER_MAX_ANGLE;
                angle = completeTimeRatio / timeRatio + SECOND_QUARTER_MAX_ANGLE;
            } else {
                float completeTimeRatio = time - mSelectedVideosDurationInSecond / 3;
                // The last quarter spans two thirds of the total, from total / 3 up to the total.
                float timeRatio = (mSelectedVideosDurationInSecond - mSelectedVideosDurationInSecond / 3) / FIRST_QUARTER_MAX_ANGLE;
                angle = THIRD_QUARTER_MAX_ANGLE + completeTimeRatio / timeRatio;
            }
        }
        else if (mSelectedVideosDurationInSecond >= THIRD_DISTRIBUTION) {

            // First quarter at 2 s per degree: 90 s gives 45 degrees.
            if (time <= FOURTH_DISTRIBUTION_FIRST_QUARTER_PRECISION) {
                float timeRatio =  FOURTH_DISTRIBUTION_FIRST_QUARTER_MAX_VALUE / FIRST_QUARTER_MAX_ANGLE;
                angle = time / timeRatio;
            }
            else if (time > FOURTH_DISTRIBUTION_FIRST_QUARTER_PRECISION && time <= FOURTH_DISTRIBUTION_SECOND_QUARTER_MAX_VALUE) {
                float completeTimeRatio = time - FOURTH_DISTRIBUTION_FIRST_QUARTER_PRECISION;
                float timeRatio = (FOURTH_DISTRIBUTION_SECOND_QUARTER_MAX_VALUE - FOURTH_DISTRIBUTION_FIRST_QUARTER_MAX_VALUE) / FIRST_QUARTER_MAX_ANGLE;
                angle = completeTimeRatio / timeRatio + FIRST_QUARTER_MAX_ANGLE;
            }
            else if (time > FOURTH_DISTRIBUTION_SECOND_QUARTER_MAX_VALUE && time <= FOURTH_DISTRIBUTION_THIRD_QUARTER_MAX_VALUE) {
                float completeTimeRatio = time - FOURTH_DISTRIBUTION_SECOND_QUARTER_MAX_VALUE;
                float timeRatio = (FOURTH_DISTRIBUTION_THIRD_QUARTER_MAX_VALUE - FOURTH_DISTRIBUTION_SECOND_QUARTER_MAX_VALUE) / FIRST_QUARTER_MAX_ANGLE;
                angle = completeTimeRatio / timeRatio + SECOND_QUARTER_MAX_ANGLE;
            }
            else {
                float completeTimeRatio = time - FOURTH_DISTRIBUTION_THIRD_QUARTER_MAX_VALUE;
                float timeRatio = (mSelectedVideosDurationInSecond - FOURTH_DISTRIBUTION_THIRD_QUARTER_MAX_VALUE) / FIRST_QUARTER_MAX_ANGLE;
                // Total 7200 s: 4500 s gives 270 + 2700 / 60 = 315 degrees. A time past the total
                // gives more than 360, which every caller here clamps or replaces with a full
                // turn.
                angle = THIRD_QUARTER_MAX_ANGLE + completeTimeRatio / timeRatio;
            }
        }
        return angle;
    }

    /**
     * Rounds to the nearest multiple of base, with halves going up: round(4500, 120) is 38 × 120 =
     * 4560.
     */
    private long round(float value, long base) {
        return Math.round(value / base) * base;
    }

    /**
     * Returns the cached last mapped duration; for a selection at exactly 0 or 360 it keeps the
     * earlier value rather than the total.
     */
    public double getSelectedDuration() {
        return mSelectedDuration;
    }

    /**
     * Before the first size change there is no path, so it returns a fallback of one ball radius
     * across and half the view's width down.
     */
    public BallPosition getBallPos() {
        BallPosition mBallPosition = new BallPosition();
        if (pathMeasure == null) {
            mBallPosition.x = BALL_RADIUS;
            mBallPosition.y = getWidth() / 2;
        } else {
            float[] pos = new float[2];
            float pathDistance = (((mEndAngleOffset + CIRCLE_DEGREE_OFFSET) % FULL_WHEEL_DEGREES) * (mWheelLength / FULL_WHEEL_DEGREES));
            pathMeasure.getPosTan(pathDistance, pos, null);
            mBallPosition.x = pos[0];

            int[] location = new int[2];
            getLocationOnScreen(location);
            // Only y is shifted, by the view's on-screen top; x stays in view coordinates.
            mBallPosition.y = pos[1] + location[1];
        }
        mBallPosition.radius = BALL_RADIUS;
        return mBallPosition;
    }

    /**
     * Holder for a ball centre and radius, created anew by each getBallPos call.
     */
    public class BallPosition {
        public float x;
        public float y;
        public float radius;
    }
}
