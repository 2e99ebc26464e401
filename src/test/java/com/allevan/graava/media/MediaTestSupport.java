package com.allevan.graava.media;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/** What the media tests share: the rows a list shows. */
final class MediaTestSupport {
    private MediaTestSupport() {
    }

    /** Lays the list out at a phone's size, so that its rows exist as views. */
    static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
    }
}
