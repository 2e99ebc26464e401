/*
 * Stand-in for it.sephiroth.android.library.tooltip.Tooltip (android-target-tooltip), which Maven Central doesn't
 * serve. make() builds a TooltipView: a text view styled with the given style, which show() puts on the anchor's
 * window above or below the anchor (kept inside the window with fitToScreen), and which hide() removes. With
 * TOUCH_INSIDE_CONSUME a touch on the tooltip closes it; a close timeout above 0 hides it after that many
 * milliseconds. No arrow, overlay or floating animation is drawn (an endless animation would also keep
 * Robolectric's looper from ever idling).
 */
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class Tooltip {

    /**
     * Only TOP and BOTTOM exist in this stub. The library's Gravity also has LEFT, RIGHT and
     * CENTER.
     */
    public enum Gravity {
        TOP,
        BOTTOM
    }

    public static final class ClosePolicy {
        /**
         * TOUCH_INSIDE_CONSUME is the only policy in this stub. The library's ClosePolicy also has
         * outside and anywhere variants, which close the tooltip on touches outside it.
         */
        public static final ClosePolicy TOUCH_INSIDE_CONSUME = new ClosePolicy(true, true);

        private final boolean closeOnTouchInside;
        private final boolean consume;

        private ClosePolicy(boolean closeOnTouchInside, boolean consume) {
            this.closeOnTouchInside = closeOnTouchInside;
            this.consume = consume;
        }
    }

    public static final class AnimationBuilder {
        public static final AnimationBuilder DEFAULT = new AnimationBuilder();

        private AnimationBuilder() {
        }
    }

    public interface TooltipView {
        void show();

        void hide();
    }

    public static final class Builder {
        private View anchor;
        private Gravity gravity = Gravity.BOTTOM;
        private boolean fitToScreen;
        private ClosePolicy closePolicy;
        private long closeTimeout;
        private CharSequence text;
        private boolean arrow;
        private int styleId;
        private boolean overlay;
        private AnimationBuilder floatingAnimation;

        public Builder anchor(View anchor, Gravity gravity) {
            this.anchor = anchor;
            this.gravity = gravity;
            return this;
        }

        public Builder fitToScreen(boolean fitToScreen) {
            this.fitToScreen = fitToScreen;
            return this;
        }

        public Builder closePolicy(ClosePolicy closePolicy, long timeout) {
            this.closePolicy = closePolicy;
            this.closeTimeout = timeout;
            return this;
        }

        public Builder text(Resources resources, int resId) {
            this.text = resources.getString(resId);
            return this;
        }

        public Builder withArrow(boolean arrow) {
            this.arrow = arrow;
            return this;
        }

        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder withOverlay(boolean overlay) {
            this.overlay = overlay;
            return this;
        }

        public Builder floatingAnimation(AnimationBuilder floatingAnimation) {
            this.floatingAnimation = floatingAnimation;
            return this;
        }

        public Builder build() {
            if (anchor == null) {
                throw new IllegalStateException("Tooltip needs an anchor view");
            }
            return this;
        }
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipViewImpl(context, builder);
    }

    private static final class TooltipViewImpl implements TooltipView {
        private final Builder builder;
        private final TextView view;
        private boolean shown;

        private final Runnable attach = new Runnable() {
            @Override
            public void run() {
                View root = builder.anchor.getRootView();
                if (!shown || view.getParent() != null || !(root instanceof ViewGroup)) {
                    return;
                }
                ((ViewGroup) root).addView(view, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                view.post(place);
            }
        };

        private final Runnable place = new Runnable() {
            @Override
            public void run() {
                View root = (View) view.getParent();
                if (!shown || root == null) {
                    return;
                }
                int[] anchorAt = new int[2];
                int[] rootAt = new int[2];
                builder.anchor.getLocationInWindow(anchorAt);
                root.getLocationInWindow(rootAt);
                int x = anchorAt[0] - rootAt[0] + (builder.anchor.getWidth() - view.getWidth()) / 2;
                int y = anchorAt[1] - rootAt[1];
                y = builder.gravity == Gravity.TOP ? y - view.getHeight() : y + builder.anchor.getHeight();
                if (builder.fitToScreen) {
                    x = Math.max(0, Math.min(x, root.getWidth() - view.getWidth()));
                    y = Math.max(0, Math.min(y, root.getHeight() - view.getHeight()));
                }
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                params.leftMargin = x;
                params.topMargin = y;
                view.setLayoutParams(params);
                if (builder.closeTimeout > 0) {
                    view.postDelayed(hideRunnable, builder.closeTimeout);
                }
            }
        };

        private final Runnable hideRunnable = new Runnable() {
            @Override
            public void run() {
                hide();
            }
        };

        TooltipViewImpl(Context context, Builder builder) {
            this.builder = builder;
            view = builder.styleId != 0 ? new TextView(context, null, 0, builder.styleId) : new TextView(context);
            view.setText(builder.text);
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ClosePolicy policy = TooltipViewImpl.this.builder.closePolicy;
                    if (policy == null || !policy.closeOnTouchInside) {
                        return false;
                    }
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        hide();
                    }
                    return policy.consume;
                }
            });
        }

        @Override
        public void show() {
            if (shown) {
                return;
            }
            shown = true;
            builder.anchor.post(attach);
        }

        @Override
        public void hide() {
            shown = false;
            builder.anchor.removeCallbacks(attach);
            view.removeCallbacks(place);
            view.removeCallbacks(hideRunnable);
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }
    }
}
