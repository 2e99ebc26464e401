/*
 * Counts a TextView's number from start to end in steps posted on a Handler every 100 ms,
 * formatting each value with grouping separators.
 */
package com.allevan.graava.views.components;

import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import java.text.DecimalFormat;

public class TextViewQueueAnimator implements Runnable {

    private static final String TAG = TextViewQueueAnimator.class.getSimpleName();
    private final int mStart;
    private final TextView mTextView;
    private final DecimalFormat formatter;
    private final int renderInterval = 100;
    private final float stepPerRender;
    private final int mEnd;
    private Handler mHandler;

    private int renderTimes;
    private int animationCounter;

    public TextViewQueueAnimator(Handler handler, TextView textView, int start, int end, long msec) {
        Log.d(TAG, "TextViewQueueAnimator() called with: " + "handler = [" + handler + "], start = [" + start + "], end = [" + end + "], msec = [" + msec + "]");

        mHandler = handler;
        mTextView = textView;
        mEnd = end;
        mStart = start;

        formatter = new DecimalFormat("###,###,###,###");

        int difference = end - start;
        // Long division, then rounding: msec 300 gives 3 renders, and with start 0 and end 25 the
        // step is 8.33, showing 8, 17, then exactly 25. Below 100 ms renderTimes is 0 and run sets
        // no text.
        renderTimes = Math.round(msec / renderInterval);
        stepPerRender = (float)difference / renderTimes;

    }

    @Override
    public void run() {
        // Each pass shows the next step and reposts itself until renderTimes is reached; the last
        // pass shows mEnd so rounding cannot leave it short.
        if (animationCounter < renderTimes) {
            animationCounter++;
            mTextView.setText(formatter.format(animationCounter == renderTimes ? mEnd : mStart + Math.round((stepPerRender * (float) animationCounter))));
            mTextView.invalidate();

            mHandler.postDelayed(this, renderInterval);
        }
    }

    public void start() {
        mHandler.post(this);
    }

    /**
     * Removes pending passes; the counter keeps its value.
     */
    public void stop() {
        mHandler.removeCallbacks(this);
    }

}
