/*
 * Stand-in for com.ixvara.frameviedoview.ImplType (FrameVideoView library module, not published). Which child view
 * shows the video; this stand-in always uses a TextureView.
 */
package com.ixvara.frameviedoview;

public enum ImplType {
    TEXTURE_VIEW
}
