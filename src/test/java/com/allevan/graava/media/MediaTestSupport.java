package com.allevan.graava.media;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.function.BooleanSupplier;

/** What the media tests share: waiting on the main looper, and the rows a list shows. */
final class MediaTestSupport {
    private MediaTestSupport() {
    }

    /** Runs the main looper until done holds, for at most 20 s. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long giveUpAt = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < giveUpAt) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Lays the list out at a phone's size, so that its rows exist as views. */
    static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
    }
}
