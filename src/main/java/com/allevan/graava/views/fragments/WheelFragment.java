/*
 * Lets the user choose a video duration on a spinning wheel and pick a music interval on a
 * waveform, then reports the choice to the hosting activity through
 * OnVideoDurationSelectionListener. onCreateView reads the Session from the arguments and wires
 * the wheel, a child WaveformFragment, the preset share-wheel buttons and the blur overlay. Each
 * onResume rebuilds the music state from the session through onMusicSelected. onMusicSelected sets
 * mMusicDurationinSeconds, mLastSelectedMusicItem and mLoadingMusic, which the wheel and waveform
 * callbacks read later. The process button either reports the wheel duration or opens music
 * selection, depending on whether the add-music menu item is visible.
 */
package com.allevan.graava.views.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.allevan.graava.R;
import com.allevan.graava.session.Session;
import com.allevan.graava.uiModel.music.MusicFromApp;
import com.allevan.graava.uiModel.music.MusicItem;
import com.allevan.graava.utils.music.MusicManager;
import com.allevan.graava.views.activities.BaseGraavaActivity;
import com.allevan.graava.views.components.WheelView;
import com.allevan.graava.views.components.waveform.WaveformFragment;
import com.allevan.graava.views.tutorial.WheelTutorial;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WheelFragment extends Fragment {
    public static final String NAME = WheelFragment.class.getSimpleName();

    private static final String TAG = NAME;
    /**
     * Preset durations in seconds applied by the share-wheel buttons; the Vine value is also the
     * wheel's minimum duration.
     */
    private static final long INSTAGRAM_MAX_VIDEO_DURATION = 60;
    private static final long TWITTER_MAX_VIDEO_DURATION = 30;
    private static final long VINE_MAX_VIDEO_DURATION = 6;


    private WheelView mWheel;

    private OnVideoDurationSelectionListener mListener;

    private ImageButton mProcessVideoButton;


    private WaveformFragment mWaveFormFragment;

    private FrameLayout mShareWheel, mBlurContainer, mProcessVideoHolder;
    private LinearLayout mOverlayLayer, mBaseLayer;
    private FrameLayout mBlurBaseLayer;

    private MenuItem mAddMusicMenuItem;

    /**
     * True only when the camera tutorial is at its DURATION stage; it gates the tutorial calls
     * during setup and music selection.
     */
    private boolean mTutorialState = false;

    //Variables indicating actual state of fragment
    private Session mVideoProcessingSession;
    /**
     * Sum of the selected music lengths in seconds, with 0 meaning no music; it sets menu item
     * visibility and caps the waveform zoom.
     */
    private double mMusicDurationinSeconds;
    /**
     * Makes onResume apply the wheel's starting selection only once per created view; onCreateView
     * sets it back to true.
     */
    private boolean firstAppearance = true;
    /**
     * Compared by reference in onMusicSelected to detect when the first selected item changes, so
     * the waveform is reloaded only then.
     */
    private MusicItem mLastSelectedMusicItem;
    private boolean mLoadingMusic;

    /**
     * The host activity must implement this, or onAttach throws.
     */
    public interface OnVideoDurationSelectionListener {
        void openMusicSelection();

        void onDurationSelected(double seconds);

        void onMusicIntervalSelected(long msecStart, long msecEnd);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.wheel_menu, menu);
        mAddMusicMenuItem = menu.findItem(R.id.action_add_music);
        // The item is shown only while music is selected; the process button reads this visibility
        // to choose between reporting the duration and opening music selection.
        if (mMusicDurationinSeconds <= 0) {
            mAddMusicMenuItem.setVisible(false);
        } else {
            mAddMusicMenuItem.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The super result is still returned, so the item is not reported as consumed here.
        if (id == R.id.action_add_music) {
            mListener.openMusicSelection();
        } else if (id == android.R.id.home) {
            getActivity().getSupportFragmentManager().popBackStack();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Resetting these on each view creation forces the first onMusicSelected call to reload
        // the waveform and the first onResume to set the wheel.
        mLastSelectedMusicItem = null;
        firstAppearance = true;

        // The arguments must hold a Session under this key; otherwise the duration read below
        // fails.
        mVideoProcessingSession = getArguments().getParcelable("VIDEO_PROCESSING_SESSION");

        mTutorialState = Session.getCameraTutorialStage() == Session.TutorialStages.DURATION;

        // The conversion truncates: 45,900 ms of selected items gives 45 s.
        final long duration = TimeUnit.MILLISECONDS.toSeconds(mVideoProcessingSession.getDurationOfSelectedItems());

        setHasOptionsMenu(true);

        //ActionBar setup
        ActionBar actionBar = ((BaseGraavaActivity) getActivity()).getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getResources().getString(R.string.music_set_time));

        final FrameLayout root = (FrameLayout) inflater.inflate(R.layout.fragment_wheel, container, false);

        mShareWheel = (FrameLayout) root.findViewById(R.id.share_wheel);
        mOverlayLayer = (LinearLayout) root.findViewById(R.id.overlay_layer);
        mBlurContainer = (FrameLayout) root.findViewById(R.id.blur_container);
        mProcessVideoHolder = (FrameLayout) root.findViewById(R.id.process_video_holder);
        mBaseLayer = (LinearLayout) root.findViewById(R.id.base_layer);
        mBlurBaseLayer = (FrameLayout) root.findViewById(R.id.blur_base_layer);

        mWheel = (WheelView) root.findViewById(R.id.wheel_widget);

        final EditText timer = (EditText) root.findViewById(R.id.wheel_timer);


        final ImageButton shareWheelInstagram = (ImageButton) root.findViewById(R.id.share_wheel_instagram);
        final ImageButton closeShareWheel = (ImageButton) root.findViewById(R.id.close_share_wheel);
        final ImageButton shareWheelTwitter = (ImageButton) root.findViewById(R.id.share_wheel_twitter);
        final ImageButton shareWheelVine = (ImageButton) root.findViewById(R.id.share_wheel_vine);

        final ImageButton processVideoButton = mProcessVideoButton = (ImageButton) root.findViewById(R.id.process_video_button);


        // A fresh waveform child is created and added for each view, so the listener below always
        // refers to the current one.
        mWaveFormFragment = new WaveformFragment();
        mWaveFormFragment.setListener(new WaveformFragment.MusicSelection() {
            @Override
            public void onWaveformInitialized() {
                mLoadingMusic = false;
                // After a load, the waveform is moved to the start interval stored in the session,
                // so an earlier choice is restored.
                mWaveFormFragment.setStart(mVideoProcessingSession.getMusicStartInterval());
            }

            @Override
            public void onMusicIntervalChange(long msecStart, long msecEnd) {
                // Interval changes are dropped while mLoadingMusic is set. It is set in
                // onMusicSelected when the waveform loads a new file, and cleared only when the
                // waveform reports it is initialized or failed.
                if (mListener != null && !mLoadingMusic) {
                    mListener.onMusicIntervalSelected(msecStart, msecEnd);
                }
            }

            @Override
            public void onErrorLoadingMusic() {
                mLoadingMusic = false;
                // The item is captured before onMusicSelected runs with the now-empty list,
                // because that call resets mLastSelectedMusicItem to null.
                final MusicItem item = mLastSelectedMusicItem;
                mVideoProcessingSession.clearSelectedMusics();
                onMusicSelected(mVideoProcessingSession.getSelectedMusics());
                Toast.makeText(getContext(), R.string.music_could_not_load_song, Toast.LENGTH_SHORT).show();
                // The handler is created on the calling thread's looper, so the removal runs on
                // that thread about one second later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MusicManager.getInstance().removeFromRecentItems(item, getContext());
                    }
                }, 1000);
            }
        });

        getChildFragmentManager().beginTransaction().add(R.id.container, mWaveFormFragment).commit();

        mWheel.setTimerInSeconds(duration);

        mWheel.setMinDuration(VINE_MAX_VIDEO_DURATION);

        mWheel.setTimerListener(new WheelView.SpinningTimerListener() {

            // Caches the last value so repeated callbacks with the same seconds do not re-format
            // the timer or re-zoom the waveform.
            private double currentSecond = 0;
            @Override
            @SuppressLint("DefaultLocale")
            public void onSpinning(double seconds)
            {
                if(currentSecond != seconds)
                {
                    currentSecond = seconds;

                    // Minutes and seconds come from truncating casts: 75.4 s gives 75.4/60 → 1 and
                    // 75.4%60 → 15, shown as "01:15".
                    timer.setText(String.format("%02d:%02d", (long)(currentSecond/60), (long)(currentSecond%60)));
                    mProcessVideoButton.setEnabled(true);
                    mProcessVideoButton.setAlpha(1f);

                    mWaveFormFragment.handlePause();

                    // The zoom is capped by the music length; 0 means no music, so the wheel value
                    // is used. Example: wheel 30 s, music 20 s → zoom 20.
                    double d = mMusicDurationinSeconds == 0d ? currentSecond : Math.min(currentSecond, mMusicDurationinSeconds);
                    mWaveFormFragment.waveformZoomTo(d);
                }
            }
            @Override
            public void SpinningDone(double currentDuration, boolean fromUser) {
                if( fromUser)  WheelTutorial.wheelRelease(getActivity(), root);
                // Zooms to the last value stored by onSpinning, not to currentDuration, then
                // resumes waveform playback.
                double d = mMusicDurationinSeconds == 0d ? currentSecond : Math.min(currentSecond, mMusicDurationinSeconds);
                mWaveFormFragment.waveformZoomTo(d);
                mWaveFormFragment.onPlay();
            }
        });

        shareWheelInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each preset sets the wheel, then clicks the close button so the overlay is
                // hidden through the same path as a manual close.
                mWheel.chooseViewDurationInSeconds(INSTAGRAM_MAX_VIDEO_DURATION, true);
                closeShareWheel.performClick();
            }
        });

        shareWheelTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWheel.chooseViewDurationInSeconds(TWITTER_MAX_VIDEO_DURATION, true);
                closeShareWheel.performClick();
            }
        });

        shareWheelVine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWheel.chooseViewDurationInSeconds(VINE_MAX_VIDEO_DURATION, true);
                closeShareWheel.performClick();
            }
        });

        mBlurContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the blur background closes the overlay, and returning true consumes
                // the event so views underneath do not get it.
                closeShareWheel.performClick();
                return true;
            }
        });

        mWheel.setClockListener(new WheelView.ClockTimerListener() {

            @Override
            public void onClick() {
                setBlurVisibility(View.VISIBLE);

                float circle_center_x = closeShareWheel.getX() + closeShareWheel.getWidth()/2;
                float circle_center_y = closeShareWheel.getY() + closeShareWheel.getHeight()/2;
                // Buttons sit on a circle around the close button with a radius of one third of
                // the share-wheel width.
                float radius = mShareWheel.getWidth() / 3;

                ArrayList<ImageButton> shareButtonImages = new ArrayList<>();
                shareButtonImages.add(shareWheelInstagram);
                shareButtonImages.add(shareWheelTwitter);
                shareButtonImages.add(shareWheelVine);

                for (int i = 0; i < shareButtonImages.size(); ++i) {
                    // spread the share buttons over a third of the circle around the close button
                    double angle = i * (((2*Math.PI)/3) / shareButtonImages.size()) + (5 * Math.PI/4 + Math.PI/36);
                    // The angle starts at 5π/4+π/36 (230°) and steps by 2π/9 (40°), giving 230°,
                    // 270° and 310°. Y is subtracted because screen y grows downward, so the
                    // buttons land below the center. Each button is offset by half its size so
                    // that its center lies on the circle.
                    float position_x =(float) (circle_center_x + radius * Math.cos(angle)) - shareButtonImages.get(i).getWidth()/2;
                    float position_y =(float) (circle_center_y - radius * Math.sin(angle)) - shareButtonImages.get(i).getHeight()/2;
                    shareButtonImages.get(i).setX(position_x);
                    shareButtonImages.get(i).setY(position_y);
                }
            }
        });

        closeShareWheel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBlurVisibility(View.INVISIBLE);
            }
        });

        processVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Menu item visibility acts as the "music selected" flag, so this handler needs
                // the options menu to have been created.
                if(mAddMusicMenuItem.isVisible()) {
                    WheelTutorial.durationSelected();
                    mListener.onDurationSelected(mWheel.getSelectedDuration());
                }
                else {
                    WheelTutorial.musicSelectionOpen();
                    mListener.openMusicSelection();
                }
            }
        });

        SystemBarTintManager.SystemBarConfig config = new SystemBarTintManager(getActivity()).getConfig();

        // Bottom padding equal to the navigation bar height keeps the process button above the
        // system bar.
        mProcessVideoHolder.setPadding(0, 0, 0, config.getNavigationBarHeight());

        if( mTutorialState ) WheelTutorial.setupTutorial(getActivity(), duration, root);

        return root;
    }

    /**
     * onCreateView replaces this value with the Session from the arguments, so a session set
     * before the view is created does not survive.
     */
    public void setSession(Session videoProcessingSession) {
        mVideoProcessingSession = videoProcessingSession;
    }

    /**
     * Any value other than VISIBLE is treated as hiding the overlay.
     */
    private void setBlurVisibility(int visibility) {
        ActionBar actionBar = ((BaseGraavaActivity) getActivity()).getSupportActionBar();
        assert actionBar != null;


        if( visibility == View.VISIBLE) {

            mWaveFormFragment.hideTipBalloonIfVisible();

            mBlurContainer.setVisibility(View.VISIBLE);
            mShareWheel.setVisibility(View.VISIBLE);
            mOverlayLayer.setVisibility(View.VISIBLE);
            mProcessVideoHolder.setVisibility(View.INVISIBLE);

            // The layers are padded by the action bar height before the bar is hidden, so the
            // content does not jump upward while the overlay is open.
            mBlurBaseLayer.setPadding(0, actionBar.getHeight(), 0, 0);
            mOverlayLayer.setPadding(0, actionBar.getHeight(), 0, 0);
            mBaseLayer.setPadding(0, actionBar.getHeight(), 0, 0);
            actionBar.hide();

            // build drawing cache for blur
            mBaseLayer.setDrawingCacheEnabled(true);
            mBaseLayer.buildDrawingCache();

        } else {
            mBlurContainer.setVisibility(View.INVISIBLE);
            mShareWheel.setVisibility(View.INVISIBLE);
            mOverlayLayer.setVisibility(View.INVISIBLE);
            mProcessVideoHolder.setVisibility(View.VISIBLE);

            mWaveFormFragment.showTipBalloonIfHidden();

            mBlurBaseLayer.setPadding(0, 0, 0, 0);
            mOverlayLayer.setPadding(0, 0, 0, 0);
            mBaseLayer.setPadding(0, 0, 0, 0);
            actionBar.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilding from the session on each resume picks up music chosen in another fragment
        // while this one was in the back stack.
        List<MusicItem> musicItemArrayList = mVideoProcessingSession.getSelectedMusics();

        onMusicSelected(musicItemArrayList);

        //Make sure after returning from another fragment that the action bar is in the desired state
        ActionBar actionBar = ((BaseGraavaActivity)getActivity()).getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle(R.string.music_set_time);

        if (firstAppearance) {
            // A video duration of 0 means none has been chosen yet, so the wheel uses its default;
            // otherwise the stored duration is restored without user-origin flags.
            if( mVideoProcessingSession.getVideoDuration() == 0) {
                mWheel.setInitialSelection();
            }
            else {
                mWheel.chooseViewDurationInSeconds(mVideoProcessingSession.getVideoDuration(), false);
            }
            firstAppearance = false;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops waveform playback so audio does not continue after the fragment leaves the
        // foreground.
        mWaveFormFragment.handlePause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnVideoDurationSelectionListener) context;
        } catch (ClassCastException e) {
            // The cast failure is rethrown with a message naming the interface the host must
            // implement.
            throw new ClassCastException(context.toString() + " must implement OnVideoDurationSelectionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // setBlurVisibility casts getActivity(), so it is skipped once the fragment has no
        // activity.
        if (getActivity() != null) {
            setBlurVisibility(View.INVISIBLE);
        }

        mWaveFormFragment.hideTipBalloonIfVisible();
        WheelTutorial.hide();
    }

    /**
     * Called from onResume, from the waveform error path, and by outside callers with the current
     * selection. Durations are summed first; for example, 30,000 ms plus 15,500 ms gives 45.5 s,
     * which becomes the wheel's music length and maximum. The waveform and button state change
     * only when the first item differs by reference, or when the list is empty. The same first
     * item again only updates the durations.
     */
    public void onMusicSelected(List<MusicItem> listOfMusic) {

        double milliseconds = 0;

        for (MusicItem musicItem : listOfMusic) {
            milliseconds += musicItem.getDurationInMilliseconds();
        }

        mMusicDurationinSeconds = milliseconds / 1000;

        mWheel.setMusicDurationInSeconds(mMusicDurationinSeconds, true);
        mWheel.setMaxDuration(mMusicDurationinSeconds);

        // Only the first item's path is loaded into the waveform, even when several items are
        // selected.
        if (listOfMusic.size() > 0 && listOfMusic.get(0) != mLastSelectedMusicItem ) {
            if( mTutorialState ) {
                WheelTutorial.musicSelected(getActivity());
            }

            // A null path shows a toast and leaves mLastSelectedMusicItem unchanged, so a later
            // call with the same item tries again.
            if (listOfMusic.get(0).getPath() == null) {
                Toast.makeText(getContext(), R.string.music_could_not_load_song, Toast.LENGTH_SHORT).show();
            } else {
                mLastSelectedMusicItem = listOfMusic.get(0);

                // The no-music placeholder still counts as a selection: the waveform is hidden,
                // but the process icon and menu item switch to their "music chosen" state.
                if (!mLastSelectedMusicItem.equals(MusicFromApp.NoMusicItem)) {
                    mWaveFormFragment.setShowingTutorial(mTutorialState);
                    // Suppress interval callbacks until the waveform reports back for this
                    // selection. A path it already holds is not loaded again and reports nothing.
                    mLoadingMusic = true;
                    if (!mWaveFormFragment.setMusicItem(listOfMusic.get(0).getPath())) {
                        mLoadingMusic = false;
                    }
                    getChildFragmentManager().beginTransaction().show(mWaveFormFragment).commit();
                } else {
                    getChildFragmentManager().beginTransaction().hide(mWaveFormFragment).commit();
                }

                mProcessVideoButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_process_video));

                // The menu may not be created yet on the first resume; onCreateOptionsMenu then
                // sets the visibility from mMusicDurationinSeconds.
                if (mAddMusicMenuItem != null) {
                    mAddMusicMenuItem.setVisible(true);
                }
            }

        } else if (listOfMusic.size() == 0) {
            // An empty list clears the reference so the next non-empty selection always reloads
            // the waveform. Playback is paused and the button goes back to the add-music icon.
            mLastSelectedMusicItem = null;
            getChildFragmentManager().beginTransaction().hide(mWaveFormFragment).commit();
            mWaveFormFragment.handlePause();
            mProcessVideoButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_add_music));
            if (mAddMusicMenuItem != null) {
                mAddMusicMenuItem.setVisible(false);
            }
        }
    }
}
