/*
 * Lets the user pick a fixed-length window of a song by scrolling a waveform, and plays that
 * window on a loop. loadFromFile starts a MusicLoaderTask behind a progress dialog and, in
 * parallel, prepares a MediaPlayer on a separate thread. When the load completes,
 * finishOpeningSoundFile hands the sound file to the WaveformView and onPlay starts playback.
 * Touch, drag and fling callbacks from the view change a pixel offset. updateDisplay then eases
 * that offset toward a goal or decays the fling, moves the visible start, and restarts playback
 * once scrolling stops. The player is shared with the loader thread under the fragment's monitor,
 * and the fragment is retained across activity recreation.
 */
package com.allevan.graava.views.components.waveform;

import android.app.ProgressDialog;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allevan.graava.R;
import com.allevan.graava.utils.TipsManager;
import com.allevan.graava.views.components.waveform.soundfile.CheapSoundFile;
import com.allevan.graava.views.components.waveform.view.WaveformView;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * This class handle the complete music wave, and reproduction of the selected interval.
 *
 */
public class WaveformFragment extends Fragment implements WaveformView.WaveformListener {

    protected long mLoadingLastUpdateTime;
    protected ProgressDialog mProgressDialog;
    /**
     * True from the start of a load until finishOpeningSoundFile; onPlay refuses to start while it
     * is set, and onPause uses it to decide whether to reload.
     */
    protected boolean mLoadingKeepGoing = true;

    protected MediaPlayer mPlayer;
    protected boolean mIsPlaying;
    /**
     * The window being played in absolute song milliseconds: the visible start and that start plus
     * the visible length.
     */
    protected int mPlayStartMsec;
    protected int mPlayEndMsec;
    protected boolean mTouchDragging;
    protected float mTouchStart;
    protected int mTouchInitialOffset;
    /**
     * mOffset is the current scroll position in waveform pixels; mOffsetGoal is where
     * updateDisplay is easing it to when not flinging.
     */
    protected int mOffset;
    protected int mOffsetGoal;
    protected int mFlingVelocity;
    protected int mWidth;
    protected int mMarkerLeftInset;
    protected int mMarkerRightInset;
    protected int mMarkerTopOffset;
    protected int mMarkerBottomOffset;

    /**
     * The millisecond position where the player's data source begins: mPlayStartMsec when only the
     * window's bytes are loaded, 0 when the whole file is loaded. Adding it to the player's
     * position gives the absolute song time.
     */
    protected int mPlayStartOffset;


    protected float mDensity;

    protected int mLastDisplayedStartPos;
    protected int mLastDisplayedEndPos;

    protected String mFilename;
    protected File mFile;

    protected boolean mKeyDown;

    protected CheapSoundFile mSoundFile;
    protected WaveformView mWaveformView;

    /**
     * Touch-down time, used by waveformTouchEnd to tell a short tap from a longer press.
     */
    protected long mWaveformTouchStartMsec;

    /**
     * Kept so a zoom requested before the view exists can still be applied in loadGui.
     */
    private double mVisibleLength;
    private MusicSelection mListener;

    /**
     * The strong reference that keeps the current task's listener alive, since MusicLoaderTask
     * holds it only weakly. Cleared when that load completes or is cancelled.
     */
    private MusicLoaderTask.AsyncTaskListener mAsyncTaskListener;
    private MusicLoaderTask mMusicTaskLoader;

    private Tooltip.TooltipView tooltipView;
    private boolean mShowingTutorial = false;
    /**
     * Set when onPause interrupts a load so onResume restarts it.
     */
    private boolean mReloadOnResume = false;

    public static final String TAG = WaveformFragment.class.getSimpleName();
    public WaveformFragment() {}


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_waveform, container, false);
        loadGui(view);
        // Starts a load when the fragment has a file name but no decoded sound yet, for example
        // after an interrupted load.
        if(this.mSoundFile == null && this.mFilename != null && !this.mFilename.isEmpty()) {
            loadFromFile();
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment gets onCreate only once, so these resets run once and do not wipe
        // the loaded sound when the activity is recreated.
        setRetainInstance(true);
        mPlayer = null;
        mIsPlaying = false;
        mSoundFile = null;
        mKeyDown = false;
    }

    public void setShowingTutorial(boolean showingTutorial) {
        this.mShowingTutorial = showingTutorial;
    }

    /**
     * Returns true when the file is loaded, so the listener will report back.
     */
    public boolean setMusicItem(String filepath) {
        // Asking for the file already selected does nothing. A new path first stops current
        // playback, then replaces the old load.
        if(this.mFilename == null || (!this.mFilename.equals(filepath))){
            handlePause();
            this.mFilename = filepath;
            loadFromFile();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.release();
            mPlayer = null;
        }
        if(mMusicTaskLoader != null) {
            mMusicTaskLoader.cancel(true);
        }
        mSoundFile = null;
        mWaveformView = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        handlePause();
        if(mMusicTaskLoader != null) {
           mMusicTaskLoader.cancel(true);
           // Only a load that had not yet finished is restarted on resume.
           mReloadOnResume = mLoadingKeepGoing && mFilename != null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mReloadOnResume) {
            mReloadOnResume = false;
            loadFromFile();
        }
    }

    @Override
    public void waveformDraw() {

        // Called back by the WaveformView. It refreshes the width and reports the current interval
        // on every call, but only steps the display while the offset is easing, a fling is running
        // or playback is on.
        mWidth = mWaveformView.getMeasuredWidth();
        if(null != mListener) {
            mListener.onMusicIntervalChange(mPlayStartMsec, mPlayEndMsec);
        }
        if (mOffsetGoal != mOffset && !mKeyDown) {
            updateDisplay();
        } else if (mFlingVelocity != 0) {
            // A fling pauses playback; updateDisplay calls onPlay again once the fling has decayed
            // to zero.
            handlePause();
            updateDisplay();
        } else if (mIsPlaying) {
            updateDisplay();
        }
    }

    public void setListener(MusicSelection listener) {
        this.mListener = listener;
    }

    @Override
    public void waveformTouchStart(float x) {
        mTouchDragging = true;
        mTouchStart = x;
        mTouchInitialOffset = mOffset;
        mFlingVelocity = 0;
        if(mIsPlaying) {
            mWaveformTouchStartMsec = System.currentTimeMillis();
            handlePause();
        } else {
            // Backdated by 250 ms when idle, so a release even a moment later passes the 250 ms
            // test and starts playback. When playing, a quick tap under 250 ms just leaves
            // playback paused.
            mWaveformTouchStartMsec = System.currentTimeMillis() - 250;
        }
    }

    @Override
    public void waveformTouchMove(float x) {
        // Dragging left increases the offset: a start of 100, a touch at 300 and a move to 250
        // give 150, clamped between 0 and maxPos minus the view width.
        mOffset = Math.min(Math.max(mTouchInitialOffset + (int)(mTouchStart - x), 0), mWaveformView.maxPos() - mWidth);
        mWaveformView.setVisibleStart(mWaveformView.pixelsToSeconds(mOffset));
        updateDisplay();
        // The first drag away from the start hides the tip and records it as learned, so it is not
        // shown again.
        if(tooltipView != null && mOffset != 0) {
            tooltipView.hide();
            tooltipView = null;
            TipsManager.getInstance().waveformTipLearned(getContext());
        }
    }

    @Override
    public void waveformTouchEnd() {
        mTouchDragging = false;
        // Ending the drag also ends any easing, because the goal now equals the position.
        mOffsetGoal = mOffset;
        long elapsedMsec = System.currentTimeMillis() - mWaveformTouchStartMsec;
        if (elapsedMsec > 250) {
            onPlay();
        }
    }

    @Override
    public void waveformFling(float vx) {
        mTouchDragging = false;
        mOffsetGoal = mOffset;
        // Negated for the same reason as in waveformTouchMove: a leftward fling, with negative vx,
        // moves the offset forward.
        mFlingVelocity = (int)(-vx);
        updateDisplay();
    }

    public void waveformZoomTo(double seconds){
        this.mVisibleLength = seconds;
        if(mWaveformView != null) {
            mWaveformView.setVisibleLength(seconds);
            // After a zoom the pixel offset of the current start can exceed the scroll range, so
            // it is clamped to maxPos minus the width.
            mOffset = Math.min(mWaveformView.getVisibleOffsetInPixels(), mWaveformView.maxPos() - mWidth);
            mWaveformView.setVisibleStart(mWaveformView.pixelsToSeconds(mOffset));
            mOffsetGoal = mOffset;
            mWaveformView.invalidate();
        }
    }


    public void setStart(double start) {
        // Requires the view to exist; the offset and goal are set together so no easing animation
        // follows.
        mWaveformView.setVisibleStart(start);
        mOffset = mWaveformView.getVisibleOffsetInPixels();
        mOffsetGoal = mOffset;
        mWaveformView.invalidate();
    }


    protected void loadGui(View view) {
        DisplayMetrics mMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        mDensity = mMetrics.density;
        // Scaled to pixels by screen density, e.g. 46 dp at density 2 becomes 92 px.
        mMarkerLeftInset = (int)(46 * mDensity);
        mMarkerRightInset = (int)(48 * mDensity);
        mMarkerTopOffset = (int)(10 * mDensity);
        mMarkerBottomOffset = (int)(10 * mDensity);

        mWaveformView = (WaveformView)view.findViewById(R.id.waveform);
        mWaveformView.setListener(this);
        mWaveformView.setVisibleLength(mVisibleLength);
        // -1 marks nothing as displayed yet.
        mLastDisplayedStartPos = -1;
        mLastDisplayedEndPos = -1;


        // A retained fragment keeps mSoundFile when its view is rebuilt, so the new WaveformView
        // must be given the sound again.
        if (mSoundFile != null && !mWaveformView.hasSoundFile()) {
            mWaveformView.setSoundFile(mSoundFile);
        }
        updateDisplay();
    }


    protected void loadFromFile(){
        // A load started here also replaces one that onPause cancelled.
        mReloadOnResume = false;

        mFile = new File(mFilename);
        mLoadingLastUpdateTime = System.currentTimeMillis();
        mLoadingKeepGoing = true;
        // The old listener is notified directly so its progress dialog closes at once and it gives
        // up its strong reference.
        if (mMusicTaskLoader != null) {
            mMusicTaskLoader.cancel(true);
            if(mAsyncTaskListener != null) {
                mAsyncTaskListener.onTaskCancelled();
            }
        }
        mAsyncTaskListener = new MusicLoaderTask.AsyncTaskListener() {
            @Override
            public void onPreExecute() {
                if(getContext() != null) {
                    // Creates a progress dialog while the song is being loaded
                    mProgressDialog = new ProgressDialog(getContext());
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgressDialog.setTitle(getResources().getString(R.string.loading));
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();
                }
            }

            @Override
            public void onProgress(double progress) {
                if(mProgressDialog!=null && mProgressDialog.isShowing()) {
                    mProgressDialog.setProgress((int) (mProgressDialog.getMax() * progress));
                }
            }

            @Override
            public void onTaskComplete(CheapSoundFile cheapSoundFile) {
                if(mProgressDialog!=null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                mAsyncTaskListener = null;
                // A failed load clears the file name so selecting the same path again retries
                // rather than being ignored.
                if (cheapSoundFile == null) {
                    mFilename = null;
                    mListener.onErrorLoadingMusic();
                } else {
                    mSoundFile = cheapSoundFile;
                    finishOpeningSoundFile();
                    // If the player thread has not yet published mPlayer, onPlay returns without
                    // starting.
                    onPlay();
                }
            }

            @Override
            public void onTaskCancelled() {
                if(mProgressDialog!=null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                mAsyncTaskListener = null;
            }
        };

        mMusicTaskLoader = new MusicLoaderTask(mAsyncTaskListener);

        mMusicTaskLoader.execute(mFile.getAbsolutePath());

        // The player is prepared on its own thread because prepare blocks. Only the release of the
        // old player and the publishing of the new one hold the fragment lock, the same monitor
        // used by updateDisplay, handlePause and onPlay. On failure the partly built player is
        // released and mPlayer stays null.
        new Thread() {
            @Override
            public void run() {
                try {
                    synchronized (WaveformFragment.this) {
                        if(mPlayer!=null) {
                            mPlayer.stop();
                            mPlayer.release();
                            mPlayer = null;
                        }
                    }
                    MediaPlayer player = new MediaPlayer();
                    try {
                        player.setDataSource(mFile.getAbsolutePath());
                        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        player.prepare();
                    } catch(IOException e) {
                        player.release();
                        throw e;
                    }
                    synchronized (WaveformFragment.this) {
                        mPlayer = player;
                    }
                }
                catch(IOException e) {
                    Log.e(TAG, "Error while creating media player", e);
                }
            }
        }.start();
    }

    protected void finishOpeningSoundFile() {
        mWaveformView.setSoundFile(mSoundFile);

        mLastDisplayedStartPos = -1;
        mLastDisplayedEndPos = -1;

        mTouchDragging = false;

        mOffset = 0;
        mOffsetGoal = 0;
        mFlingVelocity = 0;

        if (this.mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        updateDisplay();
        // Cleared before the listener runs and before onTaskComplete calls onPlay, which returns
        // early while a load is marked as in progress.
        mLoadingKeepGoing = false;
        if(mListener != null) {
            mListener.onWaveformInitialized();
        }
        showTipBalloonIfNeeded();
    }

    protected synchronized void updateDisplay() {
        if (mIsPlaying) {
            // The player's position is relative to its data source, so the start offset turns it
            // into absolute song time. On reaching the window's end it seeks back to the window
            // start within that source.
            int now = mPlayer.getCurrentPosition() + mPlayStartOffset;
            int frames = mWaveformView.millisecsToPixels(now);
            mWaveformView.setPlayback(frames);

            if(now >= this.mPlayEndMsec) {
                mPlayer.seekTo(this.mPlayStartMsec - mPlayStartOffset);
            }
        }

        int offsetDelta;

        boolean wasMoving = (mFlingVelocity != 0);
        boolean flinging = wasMoving;

        if (!mTouchDragging) {
            if (flinging) {
                // Each step moves by a thirtieth of the velocity and decays it by 80 until it is
                // within ±80, then stops. E.g. 500 moves 16, 14, 11, 8, 6, 3 and 0 px, 58 in all.
                // Hitting either end of the scroll range stops the fling at once.
                offsetDelta = mFlingVelocity / 30;
                if (mFlingVelocity > 80) {
                    mFlingVelocity -= 80;
                } else if (mFlingVelocity < -80) {
                    mFlingVelocity += 80;
                } else {
                    mFlingVelocity = 0;
                }

                mOffset += offsetDelta;

                if (mOffset + mWidth > mWaveformView.maxPos()) {
                    mOffset = mWaveformView.maxPos() - mWidth;
                    mFlingVelocity = 0;
                }
                if (mOffset < 0) {
                    mOffset = 0;
                    mFlingVelocity = 0;
                }
                mOffsetGoal = mOffset;
            } else {
                offsetDelta = mOffsetGoal - mOffset;

                // Eases toward the goal by a tenth of the gap, with at least 1 px per step: a gap
                // of 55 moves 5, then 5, and so on, until the last steps move 1 px.
                if (offsetDelta > 10)
                    offsetDelta = offsetDelta / 10;
                else if (offsetDelta > 0)
                    offsetDelta = 1;
                else if (offsetDelta < -10)
                    offsetDelta = offsetDelta / 10;
                else if (offsetDelta < 0)
                    offsetDelta = -1;
                else
                    offsetDelta = 0;
                mOffset += offsetDelta;
            }

            mWaveformView.setVisibleStart(mWaveformView.pixelsToSeconds(mOffset));
        }

        flinging = (mFlingVelocity != 0);
        // Playback restarts only on the step where a fling comes to rest, so the new window is
        // played.
        if (wasMoving && !flinging) {
            onPlay();
        }

        mWaveformView.invalidate();

    }

    public synchronized void handlePause() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
        if(mWaveformView != null) {
            // Sends -1 as the playback position to the view whenever playback is paused.
            mWaveformView.setPlayback(-1);
        }
        mIsPlaying = false;
    }


    public synchronized void onPlay() {
        // Repeated calls toggle: while loading or before the view is ready nothing happens, and
        // while playing the call pauses.
        if (mLoadingKeepGoing || mWaveformView == null || !mWaveformView.isInitialized()) {
            return;
        }
        if (mIsPlaying) {
            handlePause();
            return;
        }

        if (mPlayer==null) {
            return;
        }
        try {
            // E.g. a visible start of 12.5 s and a length of 10 s give a window of 12500 to 22500
            // ms.
            mPlayStartMsec = (int)(mWaveformView.getVisibleStart() * 1000);
            mPlayEndMsec = mPlayStartMsec + (int)(mWaveformView.getVisibleLength() * 1000);
            mPlayStartOffset = 0;

            int startFrame = mWaveformView.secondsToFrames(mPlayStartMsec * 0.001);
            int endFrame = mWaveformView.secondsToFrames(mPlayEndMsec * 0.001);
            int startByte = mSoundFile.getSeekableFrameOffset(startFrame);
            int endByte = mSoundFile.getSeekableFrameOffset(endFrame);

            // When both ends map to seekable byte offsets, only that byte range is loaded, so
            // looping repeats just the window. On failure it falls back to the whole file with an
            // offset of 0. When either offset is negative, the player keeps its current source.
            if (startByte >= 0 && endByte >= 0) {
                FileInputStream subsetInputStream = null;
                try {
                    mPlayer.reset();
                    mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    subsetInputStream = new FileInputStream(mFile.getAbsolutePath());
                    mPlayer.setDataSource(
                        subsetInputStream.getFD(), startByte, endByte - startByte);
                    mPlayer.prepare();
                    mPlayStartOffset = mPlayStartMsec;
                } catch(Exception e) {
                    Log.e(TAG, "Exception trying to play file subset", e);
                    mPlayer.reset();
                    mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mPlayer.setDataSource(mFile.getAbsolutePath());
                    mPlayer.prepare();
                    mPlayStartOffset = 0;
                } finally {
                    if(subsetInputStream != null) {
                        subsetInputStream.close();
                    }
                }
            }

            mIsPlaying = true;
            if(mPlayStartOffset == 0) {
                // With the whole file loaded, playback must seek to the window start; a byte-range
                // source already begins there.
                mPlayer.seekTo(this.mPlayStartMsec);
            }
            mPlayer.start();
            mPlayer.setLooping(true);
            updateDisplay();
        } catch (Exception e) {
            Log.e(TAG, "Exception while playing file", e);
        }
    }

    public void hideTipBalloonIfVisible() {
        if(tooltipView != null) {
            tooltipView.hide();
        }
    }

    public void showTipBalloonIfHidden() {
        if(tooltipView != null) {
            tooltipView.show();
        }
    }

    private void showTipBalloonIfNeeded() {
        // Never shown during the tutorial. The tooltip is built once and reused by later calls and
        // by the show and hide methods.
        if(!mShowingTutorial && TipsManager.getInstance().shouldShowWaveformTip(getContext())) {
            if(tooltipView == null) {
                tooltipView = Tooltip.make(
                        getContext(),
                        new Tooltip.Builder()
                                .anchor(mWaveformView, Tooltip.Gravity.TOP)
                                .fitToScreen(true)
                                .closePolicy(Tooltip.ClosePolicy.TOUCH_INSIDE_CONSUME, 0)
                                .text(getContext().getResources(), R.string.music_drag_tip)
                                .withArrow(true)
                                .withStyleId(R.style.ToolTipLayoutGraavaStyle)
                                .withOverlay(false)
                                .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT).build()
                );
            }
            tooltipView.show();
        }
    }

    public interface MusicSelection {
        void onErrorLoadingMusic();
        void onMusicIntervalChange(long start, long end);
        void onWaveformInitialized();
    }
}
