/*
 * Stand-in for com.ixvara.frameviedoview.FrameVideoView (FrameVideoView library module, not published; the first
 * commit's R.java of this package stays as it is). A FrameLayout whose TextureViewImpl child plays the Uri given to
 * setup() through a MediaPlayer; the listener gets the prepared player. onPause releases the player, onResume
 * prepares the same Uri again.
 */
package com.ixvara.frameviedoview;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FrameVideoView extends FrameLayout {
    private TextureViewImpl textureViewImpl;
    private Uri videoUri;

    public FrameVideoView(Context context) {
        super(context);
        init(context);
    }

    public FrameVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        textureViewImpl = new TextureViewImpl(context);
        addView(textureViewImpl, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ImplType getImplType() {
        return ImplType.TEXTURE_VIEW;
    }

    public void setFrameVideoViewListener(FrameVideoViewListener listener) {
        textureViewImpl.setFrameVideoViewListener(listener);
    }

    public void setup(Uri videoUri) {
        this.videoUri = videoUri;
        textureViewImpl.setup(videoUri);
    }

    public void onResume() {
        if (videoUri != null && !textureViewImpl.hasPlayer()) {
            textureViewImpl.setup(videoUri);
        }
    }

    public void onPause() {
        textureViewImpl.release();
    }
}
