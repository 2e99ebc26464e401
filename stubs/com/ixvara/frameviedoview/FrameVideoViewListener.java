/*
 * Stand-in for com.ixvara.frameviedoview.FrameVideoViewListener (FrameVideoView library module, not published).
 * Told when the player of a FrameVideoView is prepared, or failed to prepare.
 */
package com.ixvara.frameviedoview;

import android.media.MediaPlayer;

public interface FrameVideoViewListener {
    void mediaPlayerPrepared(MediaPlayer mediaPlayer);

    void mediaPlayerPrepareFailed(MediaPlayer mediaPlayer, String error);
}
