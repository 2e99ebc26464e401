/*
 * Shows the result of a video processing session with playback controls and action buttons, in one
 * of two modes chosen by a fragment argument. In real-time mode the video view is removed and a
 * VideoPreviewController renders onto the GL surface. Otherwise the GL surface is removed and the
 * video view plays a preview file. Both paths are handed the same time labels, play button, seek
 * bar and list of views to hide while playing. Button clicks go to the host activity through
 * OnVideoResultSelection, and pause, resume and destroy are passed on to the renderer and the
 * video view.
 */
package com.allevan.graava.views.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allevan.graava.BuildConfig;
import com.allevan.graava.Graava;
import com.allevan.graava.R;
import com.allevan.graava.session.Session;
import com.allevan.graava.utils.inAppBilling.IabKeyStore;
import com.allevan.graava.utils.inAppBilling.InAppProduct;
import com.allevan.graava.views.activities.InAppBillingActivity;
import com.allevan.graava.views.components.GraavaVideoView.GraavaVideoView;
import com.allevan.graava.views.components.VideoPreviewController;
import com.calralio.graava.media.video.VideoDecoder;
import com.calralio.graava.screenplay.Screenplay;
import com.calralio.graava.ui.AspectFrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoResultFragment extends Fragment {
    /**
     * Boolean argument that selects the playback path; setupVideoView treats a missing value as
     * true.
     */
    public static final String REALTIME_MODE_ARG = "REALTIME_MODE_ARG";
    /**
     * Path of the file played by the video view; it is read only in non-real-time mode and is
     * rewritten by applyNewArguments.
     */
    public static final String PREVIEW_FILE_ARG = "PREVIEW_FILE_ARG";

    private FrameLayout mRootView;
    private ImageButton mCamera;
    private ImageButton mEdit;
    private ImageButton mShare;
    private ImageButton mDiscardVideo;
    private ImageButton mAdjustSizeButton,mStartButton;
    private AspectFrameLayout aspectLayout;
    /**
     * Assigned in onAttach from the host context; the click handlers call it directly.
     */
    private OnVideoResultSelection mListener; //interact with activity
    private Session mVideoProcessingSession;
    private VideoPreviewController previewController;
    private GLSurfaceView mGLSurfaceView;
    /**
     * Set to null when real-time mode removes it from the layout, which is why the other methods
     * check it before use.
     */
    private GraavaVideoView mVideoView; //used when live preview not available
    /**
     * Passed to the preview controller or the video view so they can hide these views during
     * playback; a new list is built each time the view is created.
     */
    private List<View> mListOfViewToDisappear;

    //video controller item
    private TextView mCurrentTime, mDuration;
    private SeekBar mSeekBar;



    private static final String TAG = VideoResultFragment.class.getSimpleName();
    public static final String NAME = TAG;

    /**
     * Returns null until createPreviewController has run, which happens only in real-time mode.
     */
    public VideoPreviewController getPreviewController(){
        return this.previewController;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The fragment must be created with an arguments bundle; applyNewArguments later
        // overwrites this same key.
        mVideoProcessingSession = (Session) getArguments().getParcelable("VIDEO_PROCESSING_SESSION");

        mRootView = (FrameLayout) (FrameLayout) inflater.inflate(R.layout.fragment_video_result, container, false);


        mCurrentTime = (TextView) mRootView.findViewById(R.id.video_current_position);
        mDuration = (TextView) mRootView.findViewById(R.id.video_duration);
        mStartButton = (ImageButton) mRootView.findViewById(R.id.play_video);
        LinearLayout controller_footer = (LinearLayout) mRootView.findViewById(R.id.video_controller_footer);
        mSeekBar = (SeekBar) mRootView.findViewById(R.id.seek_bar);

        mCamera = (ImageButton) mRootView.findViewById(R.id.camera_button);
        mShare = (ImageButton) mRootView.findViewById(R.id.share_button);
        mEdit = (ImageButton) mRootView.findViewById(R.id.edit_button);
        mDiscardVideo = (ImageButton) mRootView.findViewById(R.id.close_video);
        aspectLayout = (AspectFrameLayout) mRootView.findViewById(R.id.aspectLayout);
        mAdjustSizeButton = (ImageButton) mRootView.findViewById(R.id.adjust_size);

        mVideoView = (GraavaVideoView) mRootView.findViewById(R.id.videoView);
        final ImageButton removeWatermarkButton = (ImageButton) mRootView.findViewById(R.id.remove_watermark_button);

        mGLSurfaceView = (GLSurfaceView) mRootView.findViewById(R.id.gl);

        // In real-time mode mVideoView is null, so only the listener is notified.
        mCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.saveSelected();
                if (mVideoView != null)
                    mVideoView.pause();
            }
        });

        mShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.sharedSelected();
            }
        });

        mEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.editSelected();
            }
        });

        mDiscardVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.discard();
            }
        });

        //have here a list of view to disappear when playing
        mListOfViewToDisappear = new ArrayList<>();
        mListOfViewToDisappear.add(controller_footer);
        mListOfViewToDisappear.add(mStartButton);

        // When billing is disabled or the watermark removal is already bought, the button is taken
        // out of the hierarchy rather than hidden.
        if (BuildConfig.IAP_ENABLED) {
            if (IabKeyStore.getInstance().watermarkRemovePurchased()) {
                removeRemoveWatermarkButton();
            } else {
                removeWatermarkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Intent inAppBillingIntent = new Intent(getActivity(), InAppBillingActivity.class);
                        inAppBillingIntent.putExtra("HIGHLIGHTED_ITEM", InAppProduct.WATERMARK.id);
                        // Started through the activity, so the result with request code 23232
                        // arrives in the activity's onActivityResult, not in this fragment.
                        getActivity().startActivityForResult(inAppBillingIntent, 23232);
                    }
                });



                removeWatermarkButton.setVisibility(View.VISIBLE);
                //hidden together with the controls while playing
                mListOfViewToDisappear.add(removeWatermarkButton);
            }
        } else {
            removeRemoveWatermarkButton();
        }

        setupVideoView();

        // The fragment object survives configuration changes, so on a later onCreateView the
        // existing previewController is reused and rebound to the newly inflated views.
        setRetainInstance(true);

        return mRootView;
    }

    public void setupVideoView() {
        final boolean realTimeMode = getArguments().getBoolean(REALTIME_MODE_ARG, true);
        //in real time mode the preview controller renders the preview on the GL surface
        if (realTimeMode) {
            // Nulling the field after removal makes the later null checks skip the video view in
            // this mode.
            if (mVideoView != null && mVideoView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mVideoView.getParent()).removeView(mVideoView);
                mVideoView = null;
            }

            // In landscape the action buttons become INVISIBLE, so they keep their layout space,
            // and the adjust-size button joins the views hidden during playback; in portrait they
            // are all shown.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mEdit.setVisibility(View.INVISIBLE);
                mShare.setVisibility(View.INVISIBLE);
                mCamera.setVisibility(View.INVISIBLE);
                mDiscardVideo.setVisibility(View.INVISIBLE);
                mListOfViewToDisappear.add(mAdjustSizeButton);
            } else {
                mEdit.setVisibility(View.VISIBLE);
                mShare.setVisibility(View.VISIBLE);
                mCamera.setVisibility(View.VISIBLE);
                mDiscardVideo.setVisibility(View.VISIBLE);
                mAdjustSizeButton.setVisibility(View.VISIBLE);
            }

            createPreviewController();

        } else {
            //remove the GL preview surface and play the preview file in the video view

            if (mGLSurfaceView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mGLSurfaceView.getParent()).removeView(mGLSurfaceView);
            }

            // 1.0 gives a square frame; 1.7777777777777777 is 16/9 for widescreen.
            aspectLayout.setAspectRatio(mVideoProcessingSession.isSquaredVideo() ? 1.0 : 1.7777777777777777);
            mVideoView.setTextViewDuration(mDuration);
            mVideoView.setTextViewCurrentTime(mCurrentTime);
            mVideoView.setPlayView(mStartButton);
            mVideoView.setSeekbar(mSeekBar);
            mVideoView.setViewToDisappear(mListOfViewToDisappear);

            // With no preview file argument, no URI is set and the view stays empty.
            String previewFile = getArguments().getString(PREVIEW_FILE_ARG, null);
            if (previewFile != null) {
                mVideoView.setVideoURI(Uri.fromFile(new File(previewFile)));
            }

            // This click handler exists only in this branch; in real-time mode the button is
            // handed to the controller through setSquareButtonView instead.
            mAdjustSizeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mVideoView != null)
                        mVideoView.stopPlayback();
                    mListener.adjustSize();
                }
            });
        }
    }

    /**
     * The first call builds the controller from the current views. Later calls, after the retained
     * fragment has recreated its view, rebind container and surface, reapply the aspect,
     * re-initialise, and rewind the renderer to 0 paused. Either way, the playback controls are
     * then rebound.
     */
    public void createPreviewController() {

        Screenplay screenplay = Graava.getScreenplay();
        if (previewController == null) {
            previewController = new VideoPreviewController(getContext(), mGLSurfaceView, aspectLayout, mVideoProcessingSession, screenplay);
        } else {
            previewController.setContainer(aspectLayout);
            previewController.setSurfaceView(mGLSurfaceView);
            previewController.applyAspect();

            previewController.init(); //be sure everything is correctly initialised
            previewController.getSceneRenderer().seekTo(0L);
            previewController.getSceneRenderer().setPaused(true);
        }

        previewController.setViewToDisappear(mListOfViewToDisappear);
        previewController.setTextViewDuration(mDuration);
        previewController.setTextViewCurrentTime(mCurrentTime);
        previewController.setPlayView(mStartButton);
        previewController.setSeekbar(mSeekBar);

        previewController.setSquareButtonView(mAdjustSizeButton);
    }

    /**
     * Does nothing unless a preview file is given and the video view exists, that is, in
     * non-real-time mode. The stored arguments let a recreated view pick up the new session and
     * file.
     */
    public void applyNewArguments(final Session session, final String previewFile) {
        if (previewFile != null && mVideoView != null) {
            mVideoView.setVideoURI(Uri.fromFile(new File(previewFile)));
            getArguments().putParcelable("VIDEO_PROCESSING_SESSION", session);
            getArguments().putString(PREVIEW_FILE_ARG, previewFile);
            if (aspectLayout != null)
                aspectLayout.setAspectRatio(session.isSquaredVideo() ? 1.0 : 1.7777777777777777);
        }
    }

    /**
     * Looks the button up by id each time, so a second call after removal finds nothing and does
     * nothing.
     */
    public void removeRemoveWatermarkButton() {
        final View watermarkButton = mRootView.findViewById(R.id.remove_watermark_button);
        if (watermarkButton != null) {
            final ViewGroup parent = (ViewGroup) watermarkButton.getParent();
            parent.removeView(watermarkButton);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails at attach time with a message naming
        // the required interface.
        try {
            mListener = (OnVideoResultSelection) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + OnVideoResultSelection.class.getSimpleName());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Because the instance is retained, this runs when the fragment is really destroyed, not
        // on rotation.
        if (previewController != null) previewController.getSceneRenderer().onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both components may be null depending on the mode, hence the separate checks.
        if (previewController != null) previewController.getSceneRenderer().onResume();
        if (mVideoView != null) {
            mVideoView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (previewController != null) previewController.getSceneRenderer().onPause();
        if (mVideoView != null) {
            // If the player is in a state that rejects isPlaying or pause, the exception is
            // ignored so that onPause on the view still runs.
            try {
                if (mVideoView.isPlaying())
                    mVideoView.pause();
            } catch (IllegalStateException ignored) {}
            mVideoView.onPause();
        }

        // Called on every pause, whichever playback mode is active.
        VideoDecoder.cleanupPool();
    }

    /**
     * Callbacks the host activity must provide; the fragment forwards button clicks to them.
     */
    public interface OnVideoResultSelection {
        void rateVideo(boolean hasRated);
        void saveSelected();
        void sharedSelected();
        void editSelected();
        void discard();
        void adjustSize();
    }


}
