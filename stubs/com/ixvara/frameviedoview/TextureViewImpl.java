/*
 * Stand-in for com.ixvara.frameviedoview.TextureViewImpl (FrameVideoView library module, not published).
 * The TextureView child of a FrameVideoView: it owns the MediaPlayer, prepares it for the given Uri and hands it
 * the surface whenever the texture is available.
 */
package com.ixvara.frameviedoview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

public class TextureViewImpl extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String TAG = "TextureViewImpl";

    private FrameVideoViewListener listener;
    private MediaPlayer mediaPlayer;
    private Surface surface;

    public TextureViewImpl(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    void setFrameVideoViewListener(FrameVideoViewListener listener) {
        this.listener = listener;
    }

    /** Releases any earlier player and prepares a new one for the uri; the listener hears the outcome. */
    void setup(Uri uri) {
        release();
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp == mediaPlayer && listener != null) {
                    listener.mediaPlayerPrepared(mp);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == mediaPlayer && listener != null) {
                    listener.mediaPlayerPrepareFailed(mp, "MediaPlayer error " + what + "/" + extra);
                }
                return true;
            }
        });
        try {
            player.setDataSource(getContext(), uri);
            if (surface != null) {
                player.setSurface(surface);
            }
            player.prepareAsync();
        } catch (Exception e) {
            Log.w(TAG, "Cannot open " + uri, e);
            if (listener != null) {
                listener.mediaPlayerPrepareFailed(player, String.valueOf(e.getMessage()));
            }
        }
    }

    boolean hasPlayer() {
        return mediaPlayer != null;
    }

    void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
