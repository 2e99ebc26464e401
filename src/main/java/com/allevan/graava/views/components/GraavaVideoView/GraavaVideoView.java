/*
 * Plays one video in a FrameVideoView and drives the controls handed to it through setters.
 * setSeekbar, setPlayView, setTextView* and setViewToDisappear must be called before a URI is set
 * or the view is touched, because those paths use the fields without null checks. Once the player
 * is prepared, the seek bar max becomes the duration in milliseconds and a 100 ms poller copies
 * the playback position into it. The player plays muted for 300 ms and then pauses. Seek bar
 * changes update the time label and the flag button, and they seek the player only when the user
 * made them. Pressing and releasing the flag button records a time range through the shared
 * FlagEventsController, which saves it to file, and eventSetChanged redraws both controls when the
 * event set changes.
 */
package com.allevan.graava.views.components.GraavaVideoView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allevan.graava.R;
import com.ixvara.frameviedoview.FrameVideoView;
import com.ixvara.frameviedoview.FrameVideoViewListener;
import com.ixvara.frameviedoview.ImplType;
import com.ixvara.frameviedoview.TextureViewImpl;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

public class GraavaVideoView extends FrameVideoView implements SeekBar.OnSeekBarChangeListener, FlagEventControllerListener {

    private static final String TAG = GraavaVideoView.class.getSimpleName();
    private Uri uri;
    /**
     * Debounces the overlay toggle: after one toggle, further touches are ignored until a task
     * posted 100 ms later clears the flag.
     */
    private AtomicBoolean userTouched = new AtomicBoolean(false);
    private TextView textViewCurrentTime, textViewDuration;
    private MediaPlayer mPlayer;
    private ImageButton playView, mFlagVideo;
    private SeekBar mSeekbar;
    private AtomicBoolean couldOpenVideoUrl = new AtomicBoolean(false);
    private List<View> viewToDisappear;
    private Handler handler;
    private FlagEventsController mFlagEventsController;
    /**
     * This is the single poller runnable, kept so that attach, detach and re-prepare can remove it
     * before posting it again.
     */
    private Runnable progressUpdater;

    public GraavaVideoView(Context context) {
        super(context);
        init();
    }

    public GraavaVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint("SimpleDateFormat")
    final SimpleDateFormat df = new SimpleDateFormat("mm:ss");

    private void init() {
        handler = new Handler();
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!userTouched.get()) {
                    userTouched.set(true);
                    final boolean isShown;
                    // The first view's visibility decides the new state for all of them, so a
                    // mixed list becomes uniform. An empty list skips the loop.
                    isShown = viewToDisappear.size() > 0 ? viewToDisappear.get(0).isShown() : false;
                    for (View i: viewToDisappear) {
                        i.setVisibility(isShown ? View.INVISIBLE : View.VISIBLE);
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            userTouched.set(false);
                        }
                    }, 100);
                }
                // Returning false lets the touch continue to other handlers.
                return false;
            }
        });

        if (!isInEditMode())
            df.setTimeZone(TimeZone.getTimeZone("GMT"));

        setFrameVideoViewListener(new FrameVideoViewListener() {
            @Override
            public void mediaPlayerPrepared(MediaPlayer mp) {
                // now you can set interface elements
                mPlayer = mp;
                mPlayer.setLooping(false);
                int duration = mPlayer.getDuration();

                mSeekbar.setProgress(0);
                // With the max set to the duration, progress is in milliseconds, the same unit
                // getCurrentPosition returns and seekTo takes.
                mSeekbar.setMax(duration);
                textViewCurrentTime.setText(df.format(0));
                textViewDuration.setText(df.format(duration));

                final Handler handler = GraavaVideoView.this.handler;
                // Removing the old poller keeps a second prepare from leaving two copies
                // reposting.
                if (progressUpdater != null) {
                    handler.removeCallbacks(progressUpdater);
                }
                // Reposts itself every 100 ms while the view is attached. The null check and the
                // caught IllegalStateException cover a player that has been stopped or released.
                progressUpdater = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mPlayer != null && mPlayer.isPlaying()) {
                                mSeekbar.setProgress(mPlayer.getCurrentPosition());
                            }
                        } catch (IllegalStateException e) {
                            // Do nothing...
                        }
                        handler.postDelayed(this, 100);
                    }
                };
                handler.post(progressUpdater);

                // Play muted for a moment, then pause and restore the volume
                mPlayer.setVolume(0,0);
                mPlayer.start();
                // The pause runs 300 ms later, and it is skipped if stopPlayback has nulled the
                // player by then.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mPlayer != null) {
                            try {
                                mPlayer.pause();
                                mPlayer.setVolume(1,1);
                            } catch (IllegalStateException e) {
                                //Do nothing...
                            }
                        }
                    }
                }, 300);

                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Setting progress here triggers onProgressChanged with fromUser false, so
                        // the player isn't seeked and stays at its end position.
                        mSeekbar.setProgress(0);
                        playView.setImageResource(R.drawable.ic_play_video_result);
                    }
                });

                mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        couldOpenVideoUrl.set(true);
                        // Returning false makes MediaPlayer call the completion listener as well,
                        // which resets the seek bar and the play icon.
                        return false;
                    }
                });

                // Video dimensions are known once the player is prepared, so the transform is
                // applied here as well as on resize.
                updateVideoAspect(GraavaVideoView.this.getWidth(),
                        GraavaVideoView.this.getHeight());
            }

            @Override
            public void mediaPlayerPrepareFailed(MediaPlayer mp, String errorMessage) {

            }
        });
        // Gives uri a non-null value so that uri.getPath() in setSeekbar and updateSeekBar works
        // before any setVideoURI call.
        uri = Uri.parse("");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing the poller before posting it keeps a repeated attach from running two loops.
        if (progressUpdater != null) {
            handler.removeCallbacks(progressUpdater);
            handler.post(progressUpdater);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (progressUpdater != null) {
            // Removing the poller here stops the loop while the view is off-window, and
            // onAttachedToWindow restarts it.
            handler.removeCallbacks(progressUpdater);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateVideoAspect(w, h);
    }

    public void updateVideoAspect(int viewWidth, int viewHeight) {
        // The transform applies only to the TextureView implementation, and it needs the player's
        // video size.
        if (mPlayer != null && getImplType() == ImplType.TEXTURE_VIEW) {
            for (int i = 0; i < getChildCount(); i++) {
                View childAt = getChildAt(i);
                if (childAt instanceof TextureViewImpl) {
                    TextureViewImpl textureViewImpl = (TextureViewImpl)childAt;
                    adjustAspectRatio(textureViewImpl,
                            viewWidth,
                            viewHeight,
                            mPlayer.getVideoWidth(),
                            mPlayer.getVideoHeight());
                }
            }
        }
    }

    private void adjustAspectRatio(TextureView textureView, int viewWidth, int viewHeight, int videoWidth, int videoHeight) {
        // Example: a 1920x1080 video gives 0.5625 in a 1000x800 view. Since 800 > 562, the size
        // becomes 1422x800 with an x offset of -211, so it is cropped to fill. A 1080x1920 video
        // gives 1.777 in the same view. Since 800 is not > 1777, the size becomes 450x800 with an
        // x offset of 275, so it fits with side bars.
        double aspectRatio = (double) videoHeight / videoWidth;

        int newWidth, newHeight;
        if (aspectRatio < 1) {
            if (viewHeight > (int) (viewWidth * aspectRatio)) {
                newWidth = (int) (viewHeight / aspectRatio);
                newHeight = viewHeight;
            } else {
                newWidth = viewWidth;
                newHeight = (int) (viewWidth * aspectRatio);
            }
        } else {
            if (viewHeight > (int) (viewWidth * aspectRatio)) {
                newWidth = viewWidth;
                newHeight = (int) (viewWidth * aspectRatio);
            } else {
                newWidth = (int) (viewHeight / aspectRatio);
                newHeight = viewHeight;
            }
        }
        int xoff = (viewWidth - newWidth) / 2;
        int yoff = (viewHeight - newHeight) / 2;
        Log.v(TAG, "video=" + videoWidth + "x" + videoHeight +
                " view=" + viewWidth + "x" + viewHeight +
                " newView=" + newWidth + "x" + newHeight +
                " off=" + xoff + "," + yoff);

        Matrix txform = new Matrix();
        // A TextureView stretches its content to the view by default, so the scale is taken
        // relative to the view size, and the offset then centres the result.
        txform.setScale((float) newWidth / viewWidth, (float) newHeight / viewHeight);
        txform.postTranslate(xoff, yoff);
        textureView.setTransform(txform);

    }

    public void setTextViewDuration(TextView textViewDuration) {
        this.textViewDuration = textViewDuration;
    }
    public void setTextViewCurrentTime(TextView textViewCurrentTime) {
        this.textViewCurrentTime = textViewCurrentTime;
    }

    public void setPlayView(final ImageButton playView) {
        this.playView = playView;
        // The icon shows the action the next click will take. An IllegalStateException from a
        // player in the wrong state leaves the icon unchanged.
        playView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer != null) {
                    try {
                        if (mPlayer.isPlaying()) {
                            mPlayer.pause();
                            playView.setImageResource(R.drawable.ic_play_video_result);
                        } else {
                            mPlayer.start();
                            playView.setImageResource(R.drawable.ic_pause_video_result);
                        }
                    } catch (IllegalStateException e) {
                        //Do nothing...
                    }
                }
            }
        });
    }

    public void setFlagView(final ImageButton flagView) {
        this.mFlagVideo = flagView;
        flagView.setOnTouchListener(new View.OnTouchListener() {
            // Start position of the flag being recorded, -1 if none
            private long flagEventStart = -1;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (mPlayer == null) {
                    return false;
                }

                // Get the current action and time-code position
                final int currentAction = motionEvent.getAction();

                int currentTimePosition = mPlayer.getCurrentPosition();
                int videoDuration = mPlayer.getDuration();

                // Only press, release and cancel are handled. Other actions are consumed without effect.
                switch (currentAction) {
                    case MotionEvent.ACTION_DOWN:
                        // If there is a flag event at this position, remove it
                        if (flagEventStart == -1) {
                            if (mFlagEventsController.hasFlagEventForThisSecond(uri.getPath(), currentTimePosition)) {
                                mFlagEventsController.removeItem(uri.getPath(), currentTimePosition);
                                mFlagEventsController.saveToFile(getContext());
                            } else {
                                flagEventStart = currentTimePosition;
                                // The controller stores the start, and the seek bar reads it to
                                // draw the white in-progress segment.
                                mFlagEventsController.setFlagInProgressStart(flagEventStart);
                            }
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        if (flagEventStart == -1) {
                            return true;
                        }

                        long flagStart = flagEventStart, flagEnd = currentTimePosition;
                        // The swap handles a release earlier than the press, for example after a
                        // seek backwards during the hold.
                        if (flagEnd < flagStart) {
                            flagStart = flagEnd;
                            flagEnd = flagEventStart;
                        }

                        // Stretch short flags to at least one second
                        // Example: 200..600 is 600 short, giving -100..900, which clamps to
                        // 0..900. Clamping can leave a flag under one second.
                        if (flagEnd - flagStart < FlagEvent.MINIMUM_EVENT_LENGTH) {
                            long timeShort = FlagEvent.MINIMUM_EVENT_LENGTH - (flagEnd - flagStart);
                            flagStart = Math.max(0, flagStart - timeShort/2);
                            flagEnd = Math.min(videoDuration, flagEnd + timeShort/2);
                        }

                        flagEventStart = -1;
                        // FlagEvent takes a start and a length, not an end.
                        mFlagEventsController.insertFlagEvent(uri.getPath(), new FlagEvent(flagStart, flagEnd-flagStart, FlagEvent.FlagEventType.USER));
                        // Passing -1 clears the in-progress range, so the seek bar stops drawing
                        // it.
                        mFlagEventsController.setFlagInProgressStart(flagEventStart);
                        mSeekbar.invalidate();

                        mFlagEventsController.saveToFile(getContext());
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled press records nothing and clears the in-progress range.
                        if (flagEventStart != -1) {
                            flagEventStart = -1;
                            mFlagEventsController.setFlagInProgressStart(flagEventStart);
                            mSeekbar.invalidate();
                        }
                        break;
                }
                return true;
            }
        });
    }

    public void setViewToDisappear(List<View> viewToDisappear) {
        this.viewToDisappear = viewToDisappear;
    }

    public void setVideoURI(Uri uri) {
        couldOpenVideoUrl.set(false);
        // FrameVideoView prepares the player from this URI, and mediaPlayerPrepared then sets the
        // real max, since it stays 0 until then.
        setup(uri);
        this.uri = uri;

        mSeekbar.setMax(0);

        // The new path is passed to the seek bar so it draws this file's flags. The play icon is
        // also reset, because a new player starts paused.
        updateSeekBar();
        playView.setImageResource(R.drawable.ic_play_video_result);
    }

    public void setSeekbar(SeekBar seekbar) {
        mSeekbar = seekbar;
        mSeekbar.setOnSeekBarChangeListener(this);

        // If the flag controller is set after this call, setFlagController passes it on through
        // updateSeekBar.
        if (mSeekbar instanceof GraavaSeekBar) {
            ((GraavaSeekBar) mSeekbar).setEventController(
                    uri.getPath(), mFlagEventsController);
        }
    }

    private void updateSeekBar() {
        if (mSeekbar instanceof GraavaSeekBar) {
            ((GraavaSeekBar) mSeekbar).setEventController(
                    uri.getPath(), mFlagEventsController);
            mSeekbar.invalidate();
        }
    }

    public void stopPlayback() {
        if (mPlayer != null) {
            try {
                mPlayer.stop();
            } catch (IllegalStateException e) {
                //Do nothing...
            }
            playView.setImageResource(R.drawable.ic_play_video_result);
            // Nulling the player makes the poller, the delayed pause and the button handlers skip
            // it until the next prepare.
            mPlayer = null;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        updateFlagButton();

        if (textViewCurrentTime != null) {
            String formattedDate = df.format(progress);
            textViewCurrentTime.setText(formattedDate);
        }
        if (fromUser && mPlayer != null) {
            mPlayer.seekTo(progress);
        }
    }

    private void updateFlagButton() {
        if (mPlayer != null && mFlagVideo != null) {
            // The icon shows unflag when the current position lies in a stored flag, because
            // pressing there removes it.
            if (mFlagEventsController.hasFlagEventForThisSecond(uri.getPath(),
                    mPlayer.getCurrentPosition())) {
                mFlagVideo.setImageResource(R.drawable.ic_unflag);
            } else {
                mFlagVideo.setImageResource(R.drawable.ic_flag);
            }
            mFlagVideo.invalidate();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void eventSetChanged() {
        // Called by the controller when the event set changes. It refreshes the flag icon and
        // redraws the seek bar's flag segments.
        updateFlagButton();
        mSeekbar.invalidate();
    }

    public void setFlagController(FlagEventsController flagController) {
        this.mFlagEventsController = flagController;
        // updateSeekBar passes the controller on only when the seek bar is a GraavaSeekBar.
        updateSeekBar();
    }

    private void blackout(boolean blackout) {
        if (blackout) {
            setBackgroundResource(android.R.color.black);
            playView.setVisibility(View.INVISIBLE);
        } else {
            setBackground(null);
            playView.setVisibility(View.VISIBLE);
        }

    }

    public Rect getSeekBarThumbBounds() {
        // These are the bounds of the thumb drawable as SeekBar laid it out, and it needs
        // setSeekbar to have been called first.
        return mSeekbar.getThumb().getBounds();
    }

    public void pause() {
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    public boolean isPlaying() {
        // This is false once stopPlayback has nulled the player, and false before any prepare.
        return mPlayer != null && mPlayer.isPlaying();
    }
}
