/*
 * Stand-in for com.devbrackets.android.exomedia.EMVideoView (ExoMedia; Maven Central serves only 5.x, without this
 * class). A RelativeLayout with a TextureView that shows the video and a preview ImageView over it. It plays through
 * android.media.MediaPlayer: setVideoURI prepares the Uri, start/pause/isPlaying drive the player, and the prepared,
 * error and completion listeners hear its events. The preview image hides when playback starts and shows again for
 * a new Uri. Unless setReleaseOnDetachFromWindow(false), the player is released when the view leaves its window.
 */
package com.devbrackets.android.exomedia;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Plays through android.media.MediaPlayer on a TextureView, whereas ExoMedia's EMVideoView plays
 * through ExoPlayer where the device allows it. start() does nothing until the player has
 * prepared, and the preview image stays over the video until then. A Uri the player cannot open
 * reaches the error listener as MEDIA_ERROR_UNKNOWN on a later pass of the main loop, and only
 * while that same player is still in use.
 */
public class EMVideoView extends RelativeLayout {
    private static final String TAG = "EMVideoView";

    private TextureView textureView;
    private ImageView previewImageView;
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private Uri videoUri;
    private boolean prepared;
    private boolean releaseOnDetachFromWindow = true;

    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;

    public EMVideoView(Context context) {
        super(context);
        init(context);
    }

    public EMVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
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
        });
        LayoutParams videoParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        videoParams.addRule(CENTER_IN_PARENT);
        addView(textureView, videoParams);

        previewImageView = new ImageView(context);
        addView(previewImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setReleaseOnDetachFromWindow(boolean releaseOnDetachFromWindow) {
        this.releaseOnDetachFromWindow = releaseOnDetachFromWindow;
    }

    public Uri getVideoUri() {
        return videoUri;
    }

    public ImageView getPreviewImageView() {
        return previewImageView;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    /** Stops what was playing and prepares the new Uri; the prepared or error listener hears the outcome. */
    public void setVideoURI(Uri uri) {
        videoUri = uri;
        prepared = false;
        previewImageView.setVisibility(VISIBLE);
        final MediaPlayer player = getPlayer();
        player.reset();
        try {
            player.setDataSource(getContext(), uri);
            if (surface != null) {
                player.setSurface(surface);
            }
            player.prepareAsync();
        } catch (Exception e) {
            Log.w(TAG, "Cannot open " + uri, e);
            // Reported like a player error, once the caller has set its listeners.
            post(new Runnable() {
                @Override
                public void run() {
                    if (player == mediaPlayer && onErrorListener != null) {
                        onErrorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                    }
                }
            });
        }
    }

    public void start() {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.start();
            previewImageView.setVisibility(GONE);
        }
    }

    public void pause() {
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
    }

    private MediaPlayer getPlayer() {
        if (mediaPlayer == null) {
            final MediaPlayer player = new MediaPlayer();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    prepared = true;
                    if (onPreparedListener != null) {
                        onPreparedListener.onPrepared(mp);
                    }
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    prepared = false;
                    return onErrorListener != null && onErrorListener.onError(mp, what, extra);
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (onCompletionListener != null) {
                        onCompletionListener.onCompletion(mp);
                    }
                }
            });
            if (surface != null) {
                player.setSurface(surface);
            }
            mediaPlayer = player;
        }
        return mediaPlayer;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (releaseOnDetachFromWindow && mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            prepared = false;
        }
    }
}
