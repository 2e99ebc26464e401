package com.rockerhieu.rvadapter.endless;

public final class R {
    public static final class attr {
        public static final int layoutManager = 0x7f010194;
        public static final int reverseLayout = 0x7f010196;
        public static final int spanCount = 0x7f010195;
        public static final int stackFromEnd = 0x7f010197;
    }
    public static final class dimen {
        public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f0900c7;
    }

    public static final class id {
        public static final int item_touch_helper_previous_elevation = 0x7f0f0007;
    }
    public static final class layout {
        public static final int item_loading = 0x7f040073;
    }

    public static final class string {
        public static final int app_name = 0x7f080183;
    }

    public static final class styleable {
        public static final int[] RecyclerView = {
                0x010100c4, 0x010100f1,
                attr.layoutManager, attr.spanCount,
                attr.reverseLayout, attr.stackFromEnd
        };

        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_layoutManager = 2;
        public static final int RecyclerView_reverseLayout = 4;
        public static final int RecyclerView_spanCount = 3;
        public static final int RecyclerView_stackFromEnd = 5;

    }

}
