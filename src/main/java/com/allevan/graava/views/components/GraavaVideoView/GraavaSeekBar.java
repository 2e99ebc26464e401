/*
 * Draws a custom seek bar in place of the stock drawing, since onDraw never calls super. It draws
 * a base line inset by the ball radius at each end, a played segment up to the progress, white
 * segments for each flag event of the current file and for a flag being recorded, then a filled
 * dot at the progress. A flag bitmap is drawn over the dot when the progress falls in a flag or a
 * recording is active. onSizeChanged must run before a useful draw, because it sets the ball
 * radius and flag scale from the view height. No flags are drawn until setEventController has
 * supplied the filename and controller.
 */
package com.allevan.graava.views.components.GraavaVideoView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;

import com.allevan.graava.R;

public class GraavaSeekBar extends AppCompatSeekBar {
    private static final String TAG = GraavaSeekBar.class.getSimpleName();
    /**
     * One Paint is reused for every shape, and its colour is set again before each one.
     */
    private Paint mPaint;
    /**
     * Both ends of the line are inset by this radius so the dot stays inside the view at 0% and
     * 100%.
     */
    private float mBallRadius;
    /**
     * Example: a view height of 100 and a bitmap width of 40 give 100*0.5/40 = 1.25.
     */
    private float mFlagScaleFactor;
    private float mFlagWidth;
    private float mFlagHeight;
    private Bitmap mFlagBitmap;
    private Matrix mFlagTransformMatrix;

    private FlagEventsController mEventController;
    private String mFilename;

    public GraavaSeekBar(Context context) {
        super(context);
        init();
    }

    public GraavaSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GraavaSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setStrokeWidth(10);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);

        mFlagBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_seekbar_flag);
        mFlagTransformMatrix = new Matrix();
    }

    /**
     * Float division, so a max of 0 gives NaN instead of throwing.
     */
    private float getProgressPercentage() {
        return (float) getProgress() / getMax();
    }

    /**
     * Takes a position in the same units as progress, so flag times land on the same scale as the
     * played segment.
     */
    private float getPercentage(long start) {
        return (float) start / getMax();
    }

    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);
        mFlagTransformMatrix = new Matrix();
        // Ball diameter is 60% of the view height
        mBallRadius = getHeight()*0.6f / 2;

        // Flag image is scaled so its width is half the view height
        final float scaleFactor = 0.5f;
        mFlagScaleFactor = getHeight()*scaleFactor / mFlagBitmap.getWidth();
        mFlagWidth = mFlagScaleFactor*mFlagBitmap.getWidth();
        mFlagHeight = mFlagScaleFactor*mFlagBitmap.getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: a width of 500 and a radius of 30 give a 440 px line running from x=30 to
        // x=470.
        float lineLength = getWidth() - 2*mBallRadius;

        // Draw base bar
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.seekbar_basecolor));
        canvas.drawLine(mBallRadius, getHeight()/2, mBallRadius+lineLength, getHeight()/2, mPaint);

        // Draw currently played bar
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.transparent_reddish_orange));
        canvas.drawLine(mBallRadius, getHeight()/2, mBallRadius+lineLength*getProgressPercentage(), getHeight()/2, mPaint);

        // Draw the flag in progress event
        if (mEventController != null && mEventController.flaggingInProgress()) {
            mPaint.setColor(ContextCompat.getColor(getContext(), R.color.white));
            // The segment runs from the recording start to the current progress, and it still
            // draws if the progress is before the start.
            canvas.drawLine(mBallRadius + lineLength*getPercentage(mEventController.getFlagInProgressStart()), getHeight()/2, mBallRadius+lineLength*getProgressPercentage(), getHeight()/2, mPaint);
        }

        // Draw flag events
        if (mEventController != null) {
            mPaint.setColor(ContextCompat.getColor(getContext(), R.color.white));
            // Only events stored under mFilename are drawn, each from its start fraction to its
            // end fraction.
            for (FlagEvent event : mEventController.getAllEvents(mFilename)) {
                canvas.drawLine(mBallRadius + lineLength*getPercentage(event.getStart()), getHeight()/2, mBallRadius+lineLength*getPercentage(event.getEnd()), getHeight()/2, mPaint);
            }
        }

        mPaint.setShader(null);
        // The dot below must be a filled circle, while the lines above were drawn with the STROKE
        // width of 10.
        mPaint.setStyle(Paint.Style.FILL);

        // Draw red place dot on progress line
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.reddish_orange));
        final float currentPositionX = mBallRadius + lineLength*getProgressPercentage();
        final float currentPositionY = getHeight()/2;
        canvas.drawCircle(currentPositionX, currentPositionY, mBallRadius, mPaint);

        // If there is a flag for this second, draw flag image
        // View.isInEditMode allows the render to work in the layout preview
        if (!isInEditMode() && mEventController != null && (mEventController.hasFlagEventForThisSecond(mFilename, getProgress()) || mEventController.flaggingInProgress())) {
            // setScale resets the matrix, so the translation doesn't build up across redraws, and
            // the translation centres the scaled bitmap on the dot.
            mFlagTransformMatrix.setScale(mFlagScaleFactor, mFlagScaleFactor);
            mFlagTransformMatrix.postTranslate(currentPositionX-mFlagWidth/2, currentPositionY-mFlagHeight/2);
            canvas.drawBitmap(mFlagBitmap, mFlagTransformMatrix, null);
        }
    }

    /**
     * The filename must match the key the controller stores events under, or getAllEvents and
     * hasFlagEventForThisSecond find nothing.
     */
    public void setEventController(String filename, FlagEventsController eventController) {
        mFilename = filename;
        mEventController = eventController;
    }
}
