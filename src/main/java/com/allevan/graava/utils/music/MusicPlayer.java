/*
 * Wraps a single process-wide MediaPlayer that reports playback state and progress to one
 * listener. Sources are set only through a MusicItem, which also records the current item; start
 * launches a repeating progress poll, while pause, reset and completion each report onStopped.
 * Each new poll bumps a shared counter so older polls stop themselves.
 */
package com.allevan.graava.utils.music;

import android.media.MediaPlayer;
import android.os.Handler;

import com.allevan.graava.uiModel.music.MusicFromApp;
import com.allevan.graava.uiModel.music.MusicItem;

import java.io.IOException;

public class MusicPlayer extends MediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    private static MusicPlayer sharedInstance;

    MusicPlayerListener mMusicPlayerListener;
    private MusicItem mMusicItem;
    private int mProgressLoopId;

    public static MusicPlayer getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new MusicPlayer();
        }
        return sharedInstance;
    }

    public void setMusicPlayerListener(MusicPlayerListener musicPlayerListener) {
        mMusicPlayerListener = musicPlayerListener;
    }

    public MusicItem getMusicItem() {
        return mMusicItem;
    }

    /**
     * reset runs here before any listener can be set, so it raises no onStopped callback.
     */
    private MusicPlayer() {
        super();
        reset();
        setOnPreparedListener(this);
        setOnCompletionListener(this);
    }

    /**
     * Blocked so every source goes through the MusicItem overload and mMusicItem stays in step
     * with what is loaded.
     */
    @Override
    public void setDataSource(String file) throws IllegalArgumentException {
        throw new IllegalArgumentException("Don't use this method");
    }

    public void setDataSource(MusicItem music) throws IOException {
        // Only remote app-provided music streams from its URL; local app music and user music play
        // from their path.
        if (music instanceof MusicFromApp && !((MusicFromApp) music).isLocal()) {
            // Web music
            super.setDataSource(((MusicFromApp) music).getUrl());
        } else {
            // Local music
            super.setDataSource(music.getPath());
        }
        mMusicItem = music;
    }

    @Override
    public void start() throws IllegalStateException {
        // A poll starts only on the transition into playing, so calling start while already
        // playing adds no second loop.
        if (!isPlaying()) {
            startUpdatingProgress();
        }
        super.start();
    }

    @Override
    public void reset() {
        super.reset();
        if (mMusicPlayerListener != null) {
            mMusicPlayerListener.onStopped();
        }
    }

    @Override
    public void pause() throws IllegalStateException {
        super.pause();
        if (mMusicPlayerListener != null) {
            mMusicPlayerListener.onStopped();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mMusicPlayerListener != null) {
            mMusicPlayerListener.onPrepared();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mMusicPlayerListener != null) {
            mMusicPlayerListener.onStopped();
        }
    }

    private void startUpdatingProgress() {
        // Reports the playback position every 100 ms while the song is playing
        final Handler handler = new Handler();
        // Taking a new id retires every earlier loop: their runnables see a mismatch on their next
        // run and return without rescheduling.
        final int loopId = ++mProgressLoopId;

        Handler timerHandler = new Handler();

        // Posted rather than run directly, so on the same looper the first check happens after
        // super.start has returned.
        timerHandler.post(new Runnable() {
            @Override
            public void run() {
                if (loopId != mProgressLoopId) {
                    return;
                }
                try {
                    if (isPlaying() && mMusicPlayerListener != null) {
                        // Position over duration as a percentage, clamped to 0..100; for example
                        // 30000 ms of 120000 ms gives 25.0.
                        float percentPlayed = Math.min(Math.max((float) getCurrentPosition() / (float) getDuration() * 100.0f, 0.0f), 100.0f);
                        mMusicPlayerListener.onPlayerPositionChanged(percentPlayed);
                    }
                } catch (IllegalStateException ignored) {

                }

                if (isPlaying()) {
                    handler.postDelayed(this, 100);
                }
            }
        });
    }

    public interface MusicPlayerListener {
        void onPlayerPositionChanged(float percentPlayed);

        void onPrepared();

        void onStopped();
    }

}
