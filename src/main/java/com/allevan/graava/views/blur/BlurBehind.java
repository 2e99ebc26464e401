package com.allevan.graava.views.blur;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

/**
 * Takes a blurred snapshot of an activity and sets it as the window background of the next one,
 * which then seems to float over a frosted copy of the screen it came from. execute() keeps the
 * snapshot until setBackground() of the next activity uses it.
 */
public class BlurBehind {
    private static final String TAG = BlurBehind.class.getSimpleName();

    /** The snapshot is shrunk by this factor before blurring, which also widens the blur. */
    private static final int DOWNSCALE = 4;
    /** Box radius in pixels of the shrunk snapshot; three box passes come close to a gaussian. */
    private static final int BLUR_RADIUS = 6;
    private static final int BLUR_PASSES = 3;

    private static BlurBehind sInstance;

    private Bitmap mBlurredBackground;
    private int mAlpha = 255;

    public interface OnBlurCompleteListener {
        void onBlurComplete();
    }

    public static BlurBehind getInstance() {
        if (sInstance == null) {
            sInstance = new BlurBehind();
        }
        return sInstance;
    }

    /**
     * Draws the activity's window into a bitmap on the calling (main) thread, blurs it on a worker
     * thread and calls the listener on the main thread once the blurred copy is kept. An activity
     * that has not been laid out yet gives no snapshot; the listener is still called.
     */
    public void execute(Activity activity, final OnBlurCompleteListener listener) {
        View decorView = activity.getWindow().getDecorView();
        int width = decorView.getWidth() / DOWNSCALE;
        int height = decorView.getHeight() / DOWNSCALE;
        if (width <= 0 || height <= 0) {
            Log.d(TAG, "Nothing to blur, the window has no size yet");
            mBlurredBackground = null;
            listener.onBlurComplete();
            return;
        }

        Bitmap snapshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(snapshot);
        canvas.scale(1f / DOWNSCALE, 1f / DOWNSCALE);
        decorView.draw(canvas);

        new AsyncTask<Bitmap, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Bitmap... params) {
                return blur(params[0]);
            }

            @Override
            protected void onPostExecute(Bitmap blurred) {
                mBlurredBackground = blurred;
                listener.onBlurComplete();
            }
        }.execute(snapshot);
    }

    /**
     * Alpha (0-255) of the blurred background set by the next setBackground.
     */
    public BlurBehind withAlpha(int alpha) {
        mAlpha = alpha;
        return this;
    }

    /**
     * Sets the kept blurred snapshot as the activity's window background. Without a snapshot the
     * window keeps its own background.
     */
    public void setBackground(Activity activity) {
        if (mBlurredBackground == null) {
            Log.d(TAG, "No blurred background to set");
            return;
        }
        BitmapDrawable background = new BitmapDrawable(activity.getResources(), mBlurredBackground);
        background.setAlpha(mAlpha);
        activity.getWindow().setBackgroundDrawable(background);
    }

    private static Bitmap blur(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int pass = 0; pass < BLUR_PASSES; pass++) {
            // Rows into buffer, then columns back into pixels.
            boxBlur(pixels, buffer, width, height, 1, width);
            boxBlur(buffer, pixels, height, width, width, 1);
        }

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Averages each pixel with its BLUR_RADIUS neighbours on either side along one direction, per
     * colour channel, clamping at the edges. count lines of length pixels each; step is the
     * distance between neighbours of a line and lineStep the distance between lines.
     */
    private static void boxBlur(int[] in, int[] out, int length, int count, int step, int lineStep) {
        int window = BLUR_RADIUS * 2 + 1;
        for (int line = 0; line < count; line++) {
            int start = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -BLUR_RADIUS; i <= BLUR_RADIUS; i++) {
                int p = in[start + clamp(i, length) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xFF;
                g += (p >> 8) & 0xFF;
                b += p & 0xFF;
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = ((a / window) << 24) | ((r / window) << 16)
                        | ((g / window) << 8) | (b / window);
                int leaving = in[start + clamp(i - BLUR_RADIUS, length) * step];
                int entering = in[start + clamp(i + BLUR_RADIUS + 1, length) * step];
                a += (entering >>> 24) - (leaving >>> 24);
                r += ((entering >> 16) & 0xFF) - ((leaving >> 16) & 0xFF);
                g += ((entering >> 8) & 0xFF) - ((leaving >> 8) & 0xFF);
                b += (entering & 0xFF) - (leaving & 0xFF);
            }
        }
    }

    private static int clamp(int index, int length) {
        return index < 0 ? 0 : (index >= length ? length - 1 : index);
    }
}
