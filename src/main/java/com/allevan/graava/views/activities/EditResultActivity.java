/*
 * Lets the user review and rearrange the media chosen for a video before it is reprocessed. A grid
 * of items from the session can be reordered by drag and drop, and it drives a preview area that
 * either plays the selected video or shows the selected image in a pan-only view. For images, the
 * visible crop (ROI) comes from a stored ROI, from detected faces, or from a default anchor point,
 * and each pan writes the new ROI back into the session's edited-ROI map. Titles, music options,
 * photo flags, the layout strategy and deletions all change the shared Session, which is saved to
 * file after each change. The first item is selected only after background face detection
 * finishes, whether it succeeds or fails; back discards the session, while Done hands it to the
 * media library for reprocessing.
 */
package com.allevan.graava.views.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.percent.PercentLayoutHelper;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.bumptech.glide.Glide;
import com.flurry.android.FlurryAgent;
import com.allevan.graava.R;
import com.allevan.graava.model.media.MediaItem;
import com.allevan.graava.session.Session;
import com.allevan.graava.uiModel.music.MusicItem;
import com.allevan.graava.views.components.DraggableEditMediaItemAdapter;
import com.allevan.graava.views.components.GraavaVideoView.FlagEventsController;
import com.allevan.graava.views.components.GraavaVideoView.GraavaSeekBar;
import com.allevan.graava.views.components.GraavaVideoView.GraavaVideoView;
import com.allevan.graava.views.components.VideoPreviewController;
import com.allevan.graava.views.tutorial.EditVideoTutorial;
import com.allevan.graavaengine.engine.GraavaEngine;
import com.allevan.graavaengine.model.EngineMedia;
import com.allevan.graavaengine.model.FinalCut;
import com.allevan.graavaengine.model.Interval;
import com.allevan.graavaengine.utils.ImageAnalysisUtil;
import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Activity with the Responsibility to provide the ability to preview and edit the final video
 */
public class EditResultActivity extends BaseGraavaActivity implements DraggableEditMediaItemAdapter.Delegate {
    /**
     * Key used both for the intent extra and for saved instance state, so a flag controller passed
     * in by the caller and one restored after recreation are read the same way.
     */
    public static final String BUNDLE_ARG_FLAG_CONTROLLER = "FLAG_CONTROLLER";
    private static final String BUNDLE_ARG_ORIGINAL_LAYOUT_STRATEGY = "ORIGINAL_LAYOUT_STRATEGY";
    private static final String BUNDLE_ARG_INDEX_OF_ITEM_ON_PREVIEW_PLAYER = "INDEX_OF_ITEM_ON_PREVIEW_PLAYER";
    /**
     * Request codes that let onActivityResult tell a media-library result from an item-preview
     * result.
     */
    private static final int REQUEST_LAUNCH_MEDIA_LIBRARY = 123;
    private static final int REQUEST_LAUNCH_ITEM_PREVIEW = 234;
    private static final String NAME = EditResultActivity.class.getSimpleName();
    private static final String TAG = NAME;
    private ProgressDialog mDialog;
    private GraavaVideoView mVideoView;
    private FlagEventsController mFlagEventsController;
    private ImageButton editDone;
    private ImageView mImagePreview;
    private RelativeLayout mPreviewHolder;
    private RelativeLayout mVideoPreviewHolder;
    private RelativeLayout mImagePreviewHolder;
    private View buttonHolder;
    private LinearLayout timeAndMusicItem;
    private LinearLayout deleteItem;
    private ImageView changeLayoutItemIcon;
    private Session mVideoProcessingSession;
    private PercentRelativeLayout mRootView;
    private RelativeLayout mImagePreviewHolderPercent;
    private ImageButton mAdjustSizeButton;
    private ImageButton mMusicOptionButton;
    private ImageButton mFlagPhoto;
    private ImageButton mTitleButton;
    private ImageView mTitleButtonIndicator;
    /**
     * Layout strategy the incoming session had; stays Auto when the intent carries no extras, and
     * is carried across recreation through saved state.
     */
    private GraavaEngine.ClipsLayoutStrategy mOriginalLayoutStrategy;

    private int mNavigationBarHeight;
    /**
     * Working order of the items, wrapped as a synchronized list and handed to the grid adapter in
     * setupPortraitLayout; reorders, deletions and merged additions all go through it.
     */
    private List<MediaItem> mSelectedMediaItemsList;
    /**
     * Copy taken before any tutorial reordering, so tutorialRestoreOriginalState can put the order
     * back.
     */
    private List<MediaItem> mSelectedMediaItemsListNotModified;
    /**
     * Position of the item shown in the preview; saved across recreation, and set to -1 by the
     * delete handler when the last remaining item is removed.
     */
    private int mIndexSelectedItemInPreviewPlayer = 0;
    private int mSelectedItemIndex;
    private MediaItem mSelectedItem;

    private RecyclerView mRecyclerView;
    private RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    private DraggableEditMediaItemAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView.Adapter mWrappedAdapter;

    /**
     * File path of the selected image, or "" while a video is selected; it is the key into the
     * session's edited-ROI map and flag set.
     */
    private String mSelectedPicture;

    /**
     * Gate for the matrix listener: pan changes are recorded as a user ROI only while this is
     * true, so matrix moves made by code during loading and relayout are not saved.
     */
    private boolean mSelectedImageFocusEdited = false;
    /**
     * Scale from image pixels to preview pixels, taken as the larger of the width and height
     * ratios, which matches how CENTER_CROP covers the view.
     */
    private float mSelectedImageRatio;
    private Point mSelectedImageSize;
    private Point mImagePreviewSize;

    /**
     * Face rectangles per image path; null until preloadDetectedFaces succeeds.
     */
    private Map<String, List<Rect>> facesMap;
    /**
     * Nine values of the attacher's image matrix, captured once and reused; setting this to null
     * makes applyRoiPositionToPreview capture them again.
     */
    private float[] matrixValues;
    /**
     * True while an image is loading in the background; grid taps are ignored until it turns false
     * again.
     */
    private boolean mImageLoading = false;

    private boolean mTutorialActive = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default used when the intent has no extras; a session's own strategy replaces it below.
        mOriginalLayoutStrategy = GraavaEngine.ClipsLayoutStrategy.Auto;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mVideoProcessingSession = bundle.getParcelable("VIDEO_PROCESSING_SESSION");

            // ADJUST means the main tutorial is already running on this screen; the block below
            // starts an extra tutorial only when no main stage is active.
            mTutorialActive = (Session.getCameraTutorialStage() == Session.TutorialStages.ADJUST);
            // Picks the first extra tutorial not yet completed: EXTRA_ONE first, then the
            // photo-adjust stage only if an image is present, then the video-adjust stage only if
            // a video is present. The chosen stage is stored in Session.
            if (Session.getCameraTutorialStage() == Session.TutorialStages.INACTIVE ||
                Session.getCameraTutorialStage() == Session.TutorialStages.EXTRA_ONE ||
                Session.getCameraTutorialStage() == Session.TutorialStages.EXTRA_ADJUST_PHOTO ||
                Session.getCameraTutorialStage() == Session.TutorialStages.EXTRA_ADJUST_VIDEO) {

                if (!Session.tutorialExtraOneCompleted()) {
                    Session.setCameraTutorialStage(Session.TutorialStages.EXTRA_ONE);
                    mTutorialActive = true;
                } else if (!Session.tutorialExtraAdjustPhotoCompleted() && haveMediaItemsOfType(EngineMedia.MediaType.Image)) {
                    Session.setCameraTutorialStage(Session.TutorialStages.EXTRA_ADJUST_PHOTO);
                    mTutorialActive = true;
                } else if (!Session.tutorialExtraAdjustVideoCompleted() && haveMediaItemsOfType(EngineMedia.MediaType.Video)) {
                    Session.setCameraTutorialStage(Session.TutorialStages.EXTRA_ADJUST_VIDEO);
                    mTutorialActive = true;
                }
            }

            // Without a session there is nothing to edit, so the activity refuses to start.
            if (mVideoProcessingSession == null) {
                throw new IllegalArgumentException("Missing the files that are used to create the video result");
            }

            mFlagEventsController = bundle.getParcelable(BUNDLE_ARG_FLAG_CONTROLLER);

            mOriginalLayoutStrategy = mVideoProcessingSession.getLayoutStrategy();
        }

        // The tutorial runs in portrait with a non-squared preview, so its layout is the same
        // every time it runs.
        if (mTutorialActive) {
            mVideoProcessingSession.setSquaredVideo(false);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Saved state takes priority over the intent, so a recreated activity keeps the session,
        // flags and selected index as the user left them.
        if (savedInstanceState != null) {
            mVideoProcessingSession = savedInstanceState.getParcelable("VIDEO_PROCESSING_SESSION");
            if (mVideoProcessingSession == null) {
                throw new IllegalArgumentException("Missing the session for the video result");
            }

            mFlagEventsController = savedInstanceState.getParcelable(BUNDLE_ARG_FLAG_CONTROLLER);
            mIndexSelectedItemInPreviewPlayer = savedInstanceState.getInt(BUNDLE_ARG_INDEX_OF_ITEM_ON_PREVIEW_PLAYER);
            mOriginalLayoutStrategy = (GraavaEngine.ClipsLayoutStrategy) savedInstanceState.getSerializable(BUNDLE_ARG_ORIGINAL_LAYOUT_STRATEGY);
        }

        // filteredSelectedMedia also removes discarded videos from the session's list before it is
        // wrapped here.
        mSelectedMediaItemsList = Collections.synchronizedList(filteredSelectedMedia(mVideoProcessingSession));
        // Plain copy of the starting order, kept untouched for tutorialRestoreOriginalState.
        mSelectedMediaItemsListNotModified = new ArrayList<>(mSelectedMediaItemsList);
        setContentView(R.layout.edit_video_result_activity);

        mVideoView = (GraavaVideoView) findViewById(R.id.videoView);
        mImagePreview = (ImageView) findViewById(R.id.image_preview);
        mPreviewHolder = (RelativeLayout)findViewById(R.id.preview_holder);
        mVideoPreviewHolder = (RelativeLayout)findViewById(R.id.video_preview_holder);
        mImagePreviewHolder = (RelativeLayout)findViewById(R.id.image_preview_holder);
        mImagePreviewHolderPercent = (RelativeLayout) findViewById(R.id.image_preview_holder_percent);
        TextView currentTime = (TextView) findViewById(R.id.video_current_position);
        TextView duration = (TextView) findViewById(R.id.video_duration);
        ImageButton startButton = (ImageButton) findViewById(R.id.play_video);
        GraavaSeekBar bar = (GraavaSeekBar) findViewById(R.id.seek_bar);
        View controllerFooter = (View) findViewById(R.id.video_controller_footer);
        ImageButton flagVideo = (ImageButton)findViewById(R.id.flag_video);
        mFlagPhoto = (ImageButton) findViewById(R.id.flag_photo);
        mTitleButton = (ImageButton) findViewById(R.id.title_button);
        mTitleButtonIndicator = (ImageView) findViewById(R.id.title_button_indicator);
        // Hands the footer widgets to the video view, which updates the time labels, play button,
        // seek bar and flag button itself.
        mVideoView.setTextViewDuration(duration);
        mVideoView.setTextViewCurrentTime(currentTime);
        mVideoView.setPlayView(startButton);
        mVideoView.setSeekbar(bar);
        mVideoView.setFlagView(flagVideo);

        // Create a new flag controller if none was passed along when created
        if (mFlagEventsController == null) {
            mFlagEventsController = new FlagEventsController();
            // Flags are loaded from the final cut and then snapshotted as the originals, so
            // onBackPressed can write the originals back if the user cancels.
            mFlagEventsController.loadFlagMapFromFinalCut(mVideoProcessingSession.getFinalCut());
            mFlagEventsController.loadOriginalFlags(mSelectedMediaItemsList);
        }

        // The video view both listens to the controller and holds a reference to it, so flag
        // changes and their display stay linked.
        mFlagEventsController.setListener(mVideoView);
        mVideoView.setFlagController(mFlagEventsController);

        List <View> listOfViewToDisappear = new ArrayList<>();
        listOfViewToDisappear.add(controllerFooter);
        listOfViewToDisappear.add(startButton);
        listOfViewToDisappear.add(flagVideo);
        mVideoView.setViewToDisappear(listOfViewToDisappear);
        // Any exception from setting the empty URI is ignored, so start-up continues either way.
        try{
            mVideoView.setVideoURI(Uri.EMPTY);
        }catch(Exception e){
        }

        // Landscape only switches to immersive mode; the grid, adapter and bottom buttons are
        // built only in portrait, which is why later code checks mAdapter and mRecyclerView for
        // null.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setupLandscapeLayout();
        } else {
            setupPortraitLayout();
        }

        // Toggles the flag of the image being previewed and refreshes the grid so its flag marks
        // match.
        mFlagPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleImageFlag(mSelectedPicture);
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }

                // Analytics
                FlurryAgent.logEvent("Adjust_FlagButton");
            }
        });

        mTitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editItemTitle(mSelectedItem);

                // Analytics
                FlurryAgent.logEvent("Adjust_TitleButton");
            }
        });

        // Moves a video or image into the grid slot that the tutorial step points at before the
        // tutorial overlay is set up.
        if (mTutorialActive) {
            if (Session.getCameraTutorialStage() == Session.TutorialStages.ADJUST) {
                putItemOfTypeToPlace(EngineMedia.MediaType.Video, 0);
                putItemOfTypeToPlace(EngineMedia.MediaType.Image, 1);
            } else if (Session.getCameraTutorialStage() == Session.TutorialStages.EXTRA_ADJUST_PHOTO || Session.getCameraTutorialStage() == Session.TutorialStages.EXTRA_ONE) {
                putItemOfTypeToPlace(EngineMedia.MediaType.Image, 0);
            } else if (Session.getCameraTutorialStage() == Session.TutorialStages.EXTRA_ADJUST_VIDEO) {
                putItemOfTypeToPlace(EngineMedia.MediaType.Video, 0);
            }

            EditVideoTutorial.setupTutorial(this);
        }

        // save the flag controller
        mFlagEventsController.saveToFile(getApplicationContext());

        // The three scale levels are strictly increasing but only 0.0001 apart, so pinch zoom is
        // held close to 1 and gestures mostly pan; the crop scale itself is set in
        // applyRoiPositionToPreview.
        mPhotoViewAttacher = new PhotoViewAttacher(mImagePreview);
        mPhotoViewAttacher.setScaleLevels(1f, 1f + (1f/10000f), 1f + (2f/10000f));
        // Every matrix change goes through imagePreviewChangedListener, which turns the visible
        // area into a stored ROI.
        mPhotoViewAttacher.setOnMatrixChangeListener(imagePreviewChangedListener);
        mPhotoViewAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                // Tapping the image opens the full preview only when this layout has
                // mPreviewHolder.
                if (mPreviewHolder != null)
                    onImagePreviewClick(view);
            }

            @Override
            public void onOutsidePhotoTap() {

            }
        });

        mRootView = (PercentRelativeLayout) findViewById(R.id.root);
        mAdjustSizeButton = (ImageButton) findViewById(R.id.adjust_size);
        // This button and the music button may not exist in every layout, hence the null checks.
        if (mAdjustSizeButton != null) {
            mAdjustSizeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Marks the squared choice as fixed by the user, then relayouts with
                    // forceUpdate so the ROI is rebuilt for the new aspect.
                    mVideoProcessingSession.setSquaredVideo(!mVideoProcessingSession.isSquaredVideo());
                    mVideoProcessingSession.setSquaredVideoFixed(true);

                    setPreviewSizeMode(mVideoProcessingSession.isSquaredVideo(), true);
                }
            });
        }

        mMusicOptionButton = (ImageButton) findViewById(R.id.music_option_button);
        if (mMusicOptionButton != null) {
            mMusicOptionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleMusicOption(mSelectedItem);
                }
            });
        }

        // Selection waits for face detection because applyRoiPositionToPreview reads facesMap;
        // continueWith runs even if detection failed, and the UI work is moved to the main thread.
        preloadDetectedFaces().continueWith(new Continuation<Void, Object>() {
            @Override
            public Object then(Task<Void> task) throws Exception {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Select the current item for preview
                        selectMediaItemAtIndex(mIndexSelectedItemInPreviewPlayer);
                        setPreviewSizeMode(mVideoProcessingSession.isSquaredVideo(), false);
                    }
                });

                return null;
            }
        });
    }

    /**
     * Shows the title indicator only when the session's titles map holds a non-empty title for the
     * selected item's path. The title button stays clickable either way.
     */
    private void updateEditItemTitleButtonState() {
        boolean enabled = true;
        if (mSelectedItem == null || mVideoProcessingSession.getTitles().get(mSelectedItem.getFilePath()) == null
                || mVideoProcessingSession.getTitles().get(mSelectedItem.getFilePath()).isEmpty()) {
            enabled = false;
        }

        mTitleButtonIndicator.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Hidden for images and when nothing is selected; for videos, the icon reflects the item's
     * Normal, Down or Off music option.
     */
    private void updateMusicOptionButtonState() {
        if (mSelectedItem == null || mSelectedItem.getType() != EngineMedia.MediaType.Video) {
            if (mMusicOptionButton != null) {
                mMusicOptionButton.setVisibility(View.GONE);
            }
            return;
        }

        if (mMusicOptionButton != null) {
            int musicButtonImage = R.drawable.button_music_normal;
            switch (mSelectedItem.getMusicOption()) {
                case Normal:
                    musicButtonImage = R.drawable.button_music_normal;
                    break;
                case Down:
                    musicButtonImage = R.drawable.button_music_down;
                    break;
                case Off:
                    musicButtonImage = R.drawable.button_music_off;
                    break;
            }
            mMusicOptionButton.setImageResource(musicButtonImage);
            mMusicOptionButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Held in a field so the positive-button listener can read the text; both buttons set it back
     * to null.
     */
    private EditText editTitleDialogInput;
    /**
     * Opens a dialog to edit the item's title. Saving writes the title to the item, stores it in
     * the session's titles map (or removes the entry when empty), refreshes the grid and the
     * indicator, and saves the session.
     */
    private void editItemTitle(final MediaItem item) {
        // Nothing to edit when no item is selected
        if (item == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.adjust_edit_title));

        // The FrameLayout is set as the dialog's view before create(), so the layout can be
        // inflated into it afterwards with the dialog's own inflater.
        FrameLayout frameView = new FrameLayout(this);
        builder.setView(frameView);
        builder.setPositiveButton(getString(R.string.adjust_set_title),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String title = editTitleDialogInput.getText().toString();
                        item.setTitle(title);

                        // An empty title removes the map entry, so updateEditItemTitleButtonState
                        // hides the indicator.
                        if (!title.isEmpty()) {
                            mVideoProcessingSession.getTitles().put(item.getFilePath(), title);
                        } else {
                            mVideoProcessingSession.getTitles().remove(item.getFilePath());
                        }

                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                        editTitleDialogInput = null;

                        mVideoProcessingSession.saveToFile(getApplicationContext(), false);
                        updateEditItemTitleButtonState();
                    }
                });
        builder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        editTitleDialogInput = null;
                    }
                });

        final AlertDialog alert = builder.create();
        LayoutInflater inflater = alert.getLayoutInflater();
        View newSetView = inflater
                .inflate(R.layout.dialog_edit_title, frameView);

        editTitleDialogInput = (EditText) newSetView
                .findViewById(R.id.edit_title_text);

        // Titles are limited to 70 characters.
        editTitleDialogInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(70)});

        String titleText = item.getTitle();
        editTitleDialogInput.setText(titleText);
        // Puts the cursor after any existing title; a null title leaves the field empty.
        if (titleText != null) {
            editTitleDialogInput.setSelection(titleText.length());
        }

        // Opens the soft keyboard together with the dialog.
        alert.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alert.show();
    }

    /**
     * Cycles the item's music option, refreshes the grid, saves the session, and updates the
     * button for the selected item (which may not be the one toggled).
     */
    private void toggleMusicOption(MediaItem item) {
        // Nothing to toggle when no item is selected
        if (item != null) {
            item.toggleMusicOption();

            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            mVideoProcessingSession.saveToFile(getApplicationContext(), false);
            updateMusicOptionButtonState();
        }
    }

    /**
     * Reads the session rather than mSelectedMediaItemsList because onCreate calls it before that
     * list exists. Going through filteredSelectedMedia also removes discarded videos from the
     * session's list.
     */
    private boolean haveMediaItemsOfType(EngineMedia.MediaType type) {
        List<MediaItem> itemsList = filteredSelectedMedia(mVideoProcessingSession);
        for (MediaItem item: itemsList) {
            if (item.getType() == type) {
                return true;
            }
        }

        return false;
    }

    /**
     * Swaps the first item of the given type with the item at place, but only if that item sits
     * after place. Example: [A, B, V], video to 0: remove V at 2 gives [A, B]; insert A at 2 gives
     * [A, B, A]; remove at 0 gives [B, A]; insert V at 0 gives [V, B, A]. The loop stops right
     * after the first match, so the list is not iterated further once changed.
     */
    private void putItemOfTypeToPlace(EngineMedia.MediaType type, int place) {
        for (MediaItem item : mSelectedMediaItemsList) {
            if (item.getType() == type) {
                int i = mSelectedMediaItemsList.indexOf(item);
                if (i > place) {
                    mSelectedMediaItemsList.remove(i);
                    mSelectedMediaItemsList.add(i, mSelectedMediaItemsList.get(place));

                    mSelectedMediaItemsList.remove(place);
                    mSelectedMediaItemsList.add(place, item);
                }

                break;
            }
        }
    }

    /**
     * Puts back the pre-tutorial order, gives it to both the adapter and the session, and unlocks
     * the orientation that onCreate locked.
     */
    public void tutorialRestoreOriginalState() {
        mSelectedMediaItemsList = Collections.synchronizedList(mSelectedMediaItemsListNotModified);
        if (mAdapter != null) {
            mAdapter.updateItemsList(mSelectedMediaItemsList);
        }

        mVideoProcessingSession.setSelectedMediaItems(mSelectedMediaItemsList);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Position 1 is the slot the ADJUST stage moves an image into in onCreate.
     */
    public void tutorialSelectFirstImageItem() {
        if (mSelectedMediaItemsList.size() > 0) {
            int index = 1;
            selectMediaItemAtIndex(index);
        }
    }

    /**
     * Looks at position 0, where the tutorial puts a video; images always give false.
     */
    public boolean tutorialIsSelectedVideoVertical() {
        if (mSelectedMediaItemsList.size() == 0)
            return false;

        MediaItem item = mSelectedMediaItemsList.get(0);
        return !(item.getType() == EngineMedia.MediaType.Image) && VideoPreviewController.isVerticalVideo(item.getFilePath());
    }

    public android.graphics.Rect tutorialGetSeekBarThumbBounds() {
        return mVideoView.getSeekBarThumbBounds();
    }

    /**
     * Collects the paths of every image interval in the final cut and runs face detection on them,
     * using the cache directory. On success the result map is stored in facesMap; on failure
     * onSuccessTask skips the assignment and passes the error on, so facesMap stays null.
     */
    private Task<Void> preloadDetectedFaces() {
        // preload detected faces in the background
        List<String> filePaths = new ArrayList<>();
        for (Interval interval: mVideoProcessingSession.getFinalCut().getIntervals()) {
            if (interval.getType() == FinalCut.IntervalType.Image) {
                filePaths.add(interval.getPath());
            }
        }
        ImageAnalysisUtil imageUtils = new ImageAnalysisUtil();
        Task<Map<String, List<android.graphics.Rect>>> taskLoadMap = imageUtils.detectFaces(filePaths, getCacheDir().getAbsolutePath());
        return taskLoadMap.onSuccessTask(new Continuation<Map<String, List<android.graphics.Rect>>, Task<Void>>() {
            @Override
            public Task<Void> then(Task<Map<String, List<android.graphics.Rect>>> task) throws Exception {
                facesMap = task.getResult();
                return Task.forResult(null);
            }
        });
    }

    /**
     * Sets the preview's aspect ratio to 1 for squared output or 1.78 otherwise. In the portrait
     * layout the height is zeroed so the width and ratio decide it; in the other layout the width
     * is zeroed instead.
     */
    private void setPreviewSizeMode(boolean isSquared, boolean forceUpdate) {
        RelativeLayout previewView =  mPreviewHolder != null ? mPreviewHolder : mImagePreviewHolderPercent;
        if (previewView != null) {

            PercentRelativeLayout.LayoutParams layoutParams = (PercentRelativeLayout.LayoutParams) previewView.getLayoutParams();
            PercentLayoutHelper.PercentLayoutInfo info = layoutParams.getPercentLayoutInfo();
            info.aspectRatio = isSquared ? 1f : 1.78f;
            if (mPreviewHolder != null) {
                layoutParams.height = 0;
            } else {
                layoutParams.width = 0;
            }

            previewView.requestLayout();

            // Recording is switched off during the relayout. The posted runnable runs after
            // layout, reads the new preview size, clears the cached matrix and reapplies the ROI,
            // which is rebuilt for the new squareness when it no longer matches.
            if (forceUpdate) {
                mSelectedImageFocusEdited = false;
                previewView.post(new Runnable() {
                    @Override
                    public void run() {
                        mImagePreviewSize = new Point(mImagePreview.getWidth(), mImagePreview.getHeight());
                        mSelectedImageFocusEdited = true;
                        matrixValues = null;
                        applyRoiPositionToPreview();
                    }
                });
            }
        }
    }

    /**
     * Turns the displayed image rectangle back into image pixels. Negating its left and top gives
     * the visible area in displayed coordinates; dividing by the attacher scale and then by
     * previewScale gives source pixels. Example: left -100, top 0, preview 500x500, scale 1,
     * previewScale 0.625 gives (100,0,600,500) and then (160,0,960,800). Each value is truncated
     * to int.
     */
    private android.graphics.Rect calculateSelectedRoi(Point previewSize, float previewScale, RectF imageMatrix) {
        // current displayed ROI in preview view
        RectF currentRoi = new RectF(-imageMatrix.left, -imageMatrix.top, -imageMatrix.left + previewSize.x, -imageMatrix.top + previewSize.y);

        float currentScale = mPhotoViewAttacher.getScale();
        RectF viewRoi = new RectF(currentRoi.left / currentScale,
                currentRoi.top / currentScale,
                currentRoi.right / currentScale,
                currentRoi.bottom / currentScale);

        android.graphics.Rect cropRect = new android.graphics.Rect((int)(viewRoi.left / previewScale),
                (int)(viewRoi.top / previewScale),
                (int)(viewRoi.right / previewScale),
                (int)(viewRoi.bottom / previewScale));
        return cropRect;
    }

    /**
     * Removes, in place, the first item whose path matches each discarded path, and returns the
     * same list. Breaking right after the removal keeps the inner loop from iterating further over
     * the changed list.
     */
    private List<MediaItem> filteredSelectedMedia(Session session) {
        List<MediaItem> mediaItems = session.getSelectedMediaItems();

        //Removing discarded videos.
        java.util.Set<String> discardedVideos = session.getDiscardedVideos();

        for (String discardedVideo : discardedVideos) {
            for (MediaItem item : mediaItems) {
                if (item.getFilePath().equals(discardedVideo)) {
                    mediaItems.remove(item);
                    break;
                }
            }
        }

        return mediaItems;
    }

    private PhotoViewAttacher mPhotoViewAttacher;
    /**
     * Ignores changes until a preview size is known, and records only while
     * mSelectedImageFocusEdited is true. Each recorded pan is converted to an image-pixel ROI,
     * stored for the selected picture, and saved to file.
     */
    private PhotoViewAttacher.OnMatrixChangedListener imagePreviewChangedListener = new PhotoViewAttacher.OnMatrixChangedListener() {
        @Override
        public void onMatrixChanged(RectF rect) {
            if(mImagePreviewSize == null)
                return;

            Log.d(TAG, "New image matrix: " + rect);
            if (mSelectedImageFocusEdited) {
                android.graphics.Rect cropRect = calculateSelectedRoi(mImagePreviewSize, mSelectedImageRatio, rect);
                Log.d(TAG, "SET image ROI: " + cropRect);

                mVideoProcessingSession.getEditedRoi().put(mSelectedPicture, cropRect);
                mVideoProcessingSession.saveToFile(getApplicationContext(), false);
            }
        }
    };

    /**
     * Cancelling restores the flags as they were on arrival, then deletes the saved session and
     * flag file, so no edit made here survives.
     */
    @Override
    public void onBackPressed() {
        // Analytics
        FlurryAgent.logEvent("Adjust_Cancel");

        mFlagEventsController.writeOriginalFlagEvents();

        Session.deleteSession(getApplicationContext(), false);
        FlagEventsController.deleteFlagControllerFile(getApplicationContext());

        finish();
    }

    /**
     * Stops any drag in progress, then pauses playback. An IllegalStateException from the player
     * is ignored so the rest of onPause still runs.
     */
    @Override
    protected void onPause() {
        if(mRecyclerViewDragDropManager != null) {
            mRecyclerViewDragDropManager.cancelDrag();
        }
        if(mVideoView != null) {
            try {
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                }
            }catch (IllegalStateException e){

            }
            mVideoView.onPause();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(mVideoView != null) {
            mVideoView.onResume();
        }
    }

    /**
     * Releases the drag manager, detaches and releases the wrapped adapter chain, and resets the
     * flag controller's in-progress start to -1.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mRecyclerViewDragDropManager != null) {
            mRecyclerViewDragDropManager.release();
            mRecyclerViewDragDropManager = null;
        }

        if (mRecyclerView != null) {
            mRecyclerView.setItemAnimator(null);
            mRecyclerView.setAdapter(null);
            mRecyclerView = null;
        }

        if (mWrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(mWrappedAdapter);
            mWrappedAdapter = null;
        }
        mAdapter = null;
        mLayoutManager = null;

        mFlagEventsController.setFlagInProgressStart(-1);
        if(mDialog != null && mDialog.isShowing()){
            mDialog.dismiss();
            mDialog = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Copies the current order into the session before it is parcelled, so the restored
        // session has it.
        mVideoProcessingSession.setSelectedMediaItems(mSelectedMediaItemsList);
        bundle.putInt(BUNDLE_ARG_INDEX_OF_ITEM_ON_PREVIEW_PLAYER, mIndexSelectedItemInPreviewPlayer);
        bundle.putParcelable(BUNDLE_ARG_FLAG_CONTROLLER, mFlagEventsController);
        bundle.putParcelable("VIDEO_PROCESSING_SESSION", mVideoProcessingSession);
        bundle.putSerializable(BUNDLE_ARG_ORIGINAL_LAYOUT_STRATEGY, mOriginalLayoutStrategy);

        super.onSaveInstanceState(bundle);
    }

    /**
     * Sends only the selected item, its stored ROI and the decoded bitmap size that the ROI
     * coordinates refer to. An edited ROI comes back through REQUEST_LAUNCH_ITEM_PREVIEW.
     */
    public void onImagePreviewClick(View ignore) {
        Intent intent = new Intent(this, PreviewActivity.class);

        ArrayList<Parcelable> mediaItemList = new ArrayList<>();
        mediaItemList.add(mSelectedMediaItemsList.get(mIndexSelectedItemInPreviewPlayer));
        intent.putParcelableArrayListExtra("media_item_bundle", mediaItemList);
        intent.putExtra("roi_bundle", mVideoProcessingSession.getEditedRoi().get(mSelectedPicture));
        intent.putExtra("roi_image_size", mSelectedImageSize);

        startActivityForResult(intent, REQUEST_LAUNCH_ITEM_PREVIEW);
    }

    /**
     * Builds the portrait-only grid, the bottom actions and the padding that keeps them clear of
     * the navigation bar.
     */
    private void setupPortraitLayout() {
        ImageButton editCancel = (ImageButton)findViewById(R.id.edit_cancel);
        LinearLayout changeLayoutItem = (LinearLayout)findViewById(R.id.content_layout_mode);
        buttonHolder = findViewById(R.id.button_holder);
        timeAndMusicItem = (LinearLayout)findViewById(R.id.redo_it);
        deleteItem = (LinearLayout)findViewById(R.id.delete_item);
        changeLayoutItemIcon = (ImageView) findViewById(R.id.chrono_icon);
        editDone = (ImageButton)findViewById(R.id.edit_done);

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);

        // Three columns, orientation value 1 (vertical), not reversed.
        mLayoutManager = new GridLayoutManager(this,3,1,false);

        // drag & drop manager
        mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
        mRecyclerViewDragDropManager.setDraggingItemShadowDrawable(
                (NinePatchDrawable) ContextCompat.getDrawable(getApplicationContext(), R.drawable.material_shadow_z3));

        // Start dragging after long press
        mRecyclerViewDragDropManager.setInitiateOnLongPress(true);
        // Dragging starts only after a 500 ms long press, never on a plain move.
        mRecyclerViewDragDropManager.setInitiateOnMove(false);
        mRecyclerViewDragDropManager.setLongPressTimeout(500);

        // Wrap for dragging
        mAdapter = new DraggableEditMediaItemAdapter(getApplicationContext(), mSelectedMediaItemsList, this);
        mWrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(mAdapter);
        final GeneralItemAnimator animator = new RefactoredDefaultItemAnimator();

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mWrappedAdapter);  // requires *wrapped* adapter
        mRecyclerView.setItemAnimator(animator);

        // Attached after the wrapped adapter is set on the RecyclerView.
        mRecyclerViewDragDropManager.attachRecyclerView(mRecyclerView);

        // time and Music
        timeAndMusicItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while the tutorial is running, like the other grid actions.
                if (!EditVideoTutorial.isTutorialExecuting()) {
                    launchMediaLibrary(LauncherType.MUSIC);

                    // Analytics
                    FlurryAgent.logEvent("Adjust_TimeAndMusic");
                }
            }
        });

        // delete item
        deleteItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!EditVideoTutorial.isTutorialExecuting()) {
                    // Ask the user to confirm.
                    new AlertDialog.Builder(EditResultActivity.this)
                            .setTitle(R.string.adjust_remove_item)
                            .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // Example: 3 items with index 2 selected; after the removal
                                    // the size is 2, so the index drops to 1. Removing the only
                                    // item leaves -1, which selectMediaItemAtIndex treats as no
                                    // selection.
                                    mSelectedMediaItemsList.remove(mIndexSelectedItemInPreviewPlayer);
                                    //if we deleted the last one. We reduce the index by 1
                                    if (mIndexSelectedItemInPreviewPlayer == mSelectedMediaItemsList.size()) {
                                        mIndexSelectedItemInPreviewPlayer--;
                                    }
                                    mAdapter.notifyDataSetChanged();
                                    selectMediaItemAtIndex(mIndexSelectedItemInPreviewPlayer);
                                    // Same disabled state that updateButtonsStatus gives an empty
                                    // list.
                                    if(mSelectedMediaItemsList.isEmpty()){
                                        timeAndMusicItem.setClickable(false);
                                        timeAndMusicItem.setAlpha(0.5f);
                                        deleteItem.setClickable(false);
                                        deleteItem.setAlpha(0.5f);
                                        editDone.setEnabled(false);
                                        editDone.setAlpha(0.5f);
                                    }

                                    updateGridViewPadding();

                                    // Analytics
                                    FlurryAgent.logEvent("Adjust_DeleteContent");
                                    mVideoProcessingSession.saveToFile(getApplicationContext(), false);
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                            .create().show();
                }
            }
        });

        //setting the proper icon to display the layout mode
        updateLayoutIcon();
        // Switches between Interleave and SortByTimestamp; any other strategy, such as Auto,
        // switches to Interleave.
        changeLayoutItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideoProcessingSession.getLayoutStrategy() == GraavaEngine.ClipsLayoutStrategy.Interleave) {
                    mVideoProcessingSession.setLayoutStrategy(GraavaEngine.ClipsLayoutStrategy.SortByTimestamp);
                } else {
                    mVideoProcessingSession.setLayoutStrategy(GraavaEngine.ClipsLayoutStrategy.Interleave);
                }

                updateLayoutIcon();
                mVideoProcessingSession.saveToFile(getApplicationContext(), false);
            }
        });

        // done Editing
        editDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // During the tutorial, Done only moves the tutorial on.
                if (EditVideoTutorial.isTutorialExecuting()) {
                    EditVideoTutorial.editDone();
                } else {
                    // Analytics
                    FlurryAgent.logEvent("Adjust_Done");

                    // Hands the session to the media library in REPROCESS mode and closes this
                    // screen.
                    launchMediaLibrary(LauncherType.REPROCESS);
                    finish();
                }
            }
        });

        editCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        updateButtonsStatus();

        final SystemBarTintManager tintManager = new SystemBarTintManager(this);
        final SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
        // The navigation-bar height is reused by updateGridViewPadding.
        mNavigationBarHeight = config.getNavigationBarHeight();
        // extra margin for button Holder to go above the navigation bar
        buttonHolder.setPadding(0, 0, 0, mNavigationBarHeight);
        // One-shot listener: it removes itself, then sets the grid padding once buttonHolder has a
        // measured height, since getHeight is 0 before layout.
        buttonHolder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                buttonHolder.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                //setting the proper padding regarding the number of items
                updateGridViewPadding();
            }
        });
    }

    /**
     * Shuffle icon for Interleave; chronological icon for every other strategy.
     */
    private void updateLayoutIcon() {
        int icon;
        switch (mVideoProcessingSession.getLayoutStrategy()) {
            case Interleave:
                icon = R.drawable.ic_layout_shuffle;
                break;
            default:
                icon = R.drawable.ic_layout_chrono;
                break;
        }
        changeLayoutItemIcon.setImageResource(icon);
    }

    /**
     * With three columns, a count that leaves 2 in the last row gets bottom padding equal to the
     * button holder height; any other count gets top padding plus the navigation-bar height.
     * Example: 5 items gives 5 % 3 = 2, so the holder height; 6 items gives 0, so top plus bar.
     */
    private void updateGridViewPadding() {
        if (mRecyclerView != null) {
            int newPaddingBottom;
            if((mSelectedMediaItemsList.size() % 3) == 2){
                newPaddingBottom = buttonHolder.getHeight();
            } else {
                newPaddingBottom = mRecyclerView.getPaddingTop() + mNavigationBarHeight;
            }
            mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(),
                    mRecyclerView.getPaddingTop(),
                    mRecyclerView.getPaddingRight(),
                    newPaddingBottom);
            mRecyclerView.invalidate();
        }
    }

    /**
     * Index -1 hides both previews and clears the selection. A video is loaded straight into the
     * video view. An image is decoded in the background and placed into the pan view with its ROI
     * applied.
     */
    private void selectMediaItemAtIndex(int index) {
        mSelectedItemIndex = index;

        if (mSelectedItemIndex == -1) {
            mImagePreviewHolder.setVisibility(View.INVISIBLE);
            mVideoPreviewHolder.setVisibility(View.INVISIBLE);
            mSelectedItem = null;
        } else {
            mSelectedItem = mSelectedMediaItemsList.get(mSelectedItemIndex);

            if (mSelectedItem.getType() == EngineMedia.MediaType.Video) {
                mVideoView.stopPlayback();
                mVideoView.setVideoURI(Uri.fromFile(new File(mSelectedItem.getFilePath())));

                mImagePreviewHolder.setVisibility(View.INVISIBLE);
                mVideoPreviewHolder.setVisibility(View.VISIBLE);
                // Empty so ROI and flag code ignore the selection while a video is shown.
                mSelectedPicture = "";
            } else if (mSelectedItem.getType() == EngineMedia.MediaType.Image) {
                // Stays true until the continueWith below runs, whether loading succeeds or fails.
                mImageLoading = true;

                // Changing the flags string in order to know what is the selected picture
                final String filePath = mSelectedItem.getFilePath();
                mVideoView.stopPlayback();

                mImagePreviewHolder.setVisibility(View.INVISIBLE);
                mVideoPreviewHolder.setVisibility(View.INVISIBLE);
                mSelectedPicture = filePath;

                // Off while the new image and its ROI are applied, so that setup is not recorded
                // as a user pan.
                mSelectedImageFocusEdited = false;
                // Posted so mImagePreview has been measured before its width and height are used.
                mImagePreview.post(new Runnable() {
                    @Override
                    public void run() {
                        Task.callInBackground(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                // Glide's blocking get() runs on the background thread from
                                // callInBackground, and the decode is bounded by a 1024x1024
                                // target.
                                final Bitmap image = Glide
                                        .with(getApplicationContext())
                                        .load(mSelectedPicture)
                                        .asBitmap()
                                        .into(1024, 1024)
                                        .get();

                                final Point imageSize = new Point(image.getWidth(), image.getHeight());
                                // Example: a 1024x768 bitmap in a 1080x608 preview gives
                                // max(1.0547, 0.7917) = 1.0547.
                                final float ratio = Math.max((float)mImagePreview.getWidth() / (float)imageSize.x,
                                        (float) mImagePreview.getHeight() / (float)imageSize.y);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mImagePreviewHolder.setVisibility(View.VISIBLE);
                                        mImagePreview.setImageBitmap(image);

                                        mSelectedImageSize = imageSize;
                                        mSelectedImageRatio = ratio;
                                        mImagePreviewSize = new Point(mImagePreview.getWidth(), mImagePreview.getHeight());

                                        mPhotoViewAttacher.update();
                                        mPhotoViewAttacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        // Cleared so applyRoiPositionToPreview captures the matrix
                                        // for this image.
                                        matrixValues = null;
                                        applyRoiPositionToPreview();
                                        // Turned on only after the ROI is applied, so later matrix
                                        // changes come from the user.
                                        mSelectedImageFocusEdited = true;

                                        // Drops Glide's memory cache after each image is shown;
                                        // this runs on the main thread.
                                        Glide.get(getApplicationContext()).clearMemory();
                                    }
                                });

                                return null;
                            }
                        }).continueWith(new Continuation<Void, Object>() {
                            @Override
                            public Object then(Task<Void> task) throws Exception {
                                if (task.getError() != null) {
                                    Log.e(TAG, "Failed on image loading!", task.getError());
                                }

                                // Regardless of what happened inside the previous code, unlock this
                                mImageLoading = false;
                                return null;
                            }
                        });
                    }
                });

                // Sets the flag icon for the new image right away, without waiting for the load.
                adjustCurrentImageFlag();
            }

            // Written only for a real selection; for -1 the caller has already set the field.
            mIndexSelectedItemInPreviewPlayer = index;
            updateEditItemTitleButtonState();
            updateMusicOptionButtonState();
        }
    }
    /**
     * Chooses the ROI for the selected image and moves the pan view to show it. The order is: a
     * stored ROI; otherwise the centre of the bounding box of all detected faces; otherwise a
     * default anchor. The result is rebuilt if its squareness does not match the session mode,
     * stored if new or rebuilt, and then turned into a display matrix.
     */
    private void applyRoiPositionToPreview() {
        if (mSelectedPicture == null || mSelectedImageSize == null) {
            return;
        }

        Rect roi;
        // Recomputed from the current preview size because a relayout may have changed it.
        final float ratio = Math.max((float)mImagePreview.getWidth() / (float)mSelectedImageSize.x,
                (float) mImagePreview.getHeight() / (float)mSelectedImageSize.y);
        mSelectedImageRatio = ratio;

        boolean updateRoiForImage = false;

        // Read from the recorded positions
        roi = mVideoProcessingSession.getEditedRoi().get(mSelectedPicture);

        // If there are no entries in the ROI map then compute a ROI based on the detected faces
        if (roi == null) {
            Point anchorPoint;
            // facesMap stays null until preloadDetectedFaces succeeds (a tap can come first, or
            // detection can fail); then no face ROI is used.
            List<android.graphics.Rect> faceRoiList = facesMap != null ? facesMap.get(mSelectedPicture) : null;
            if (faceRoiList != null && faceRoiList.size() > 0) {

                // Starts from the widest possible bounds so the first face rectangle sets each
                // limit.
                int minX = Integer.MAX_VALUE;
                int minY = Integer.MAX_VALUE;
                int maxX = Integer.MIN_VALUE;
                int maxY = Integer.MIN_VALUE;

                android.graphics.Rect currentFaceRoi;
                for (int index = 0; index < faceRoiList.size(); index++) {
                    currentFaceRoi = faceRoiList.get(index);

                    minX = Math.min(minX, currentFaceRoi.left);
                    minY = Math.min(minY, currentFaceRoi.top);

                    maxX = Math.max(maxX, currentFaceRoi.right);
                    maxY = Math.max(maxY, currentFaceRoi.bottom);
                }

                // Build a face mask rectangle
                Rect faceArea = new Rect(minX, minY, maxX, maxY);

                // Find the center point of the face area (there might be multiple faces)
                anchorPoint = new Point(faceArea.centerX(), faceArea.centerY());

                updateRoiForImage = true;
                roi = buildRoiAroundPoint(anchorPoint, mVideoProcessingSession.isSquaredVideo());
            } else {

                // Portrait images are anchored at 35% of the height, higher than centre; others at
                // the centre. Example: 768x1024 gives (384, 358).
                if (mSelectedImageSize.y > mSelectedImageSize.x) {
                    anchorPoint = new Point(mSelectedImageSize.x / 2, (int)((float)mSelectedImageSize.y * 0.35));
                } else {
                    anchorPoint = new Point(mSelectedImageSize.x / 2, mSelectedImageSize.y / 2);
                }

                updateRoiForImage = true;
                roi = buildRoiAroundPoint(anchorPoint, mVideoProcessingSession.isSquaredVideo());

            }
        }

        if (roi != null) {
            // Width and height within 10 px of each other count as a square ROI, so integer
            // rounding does not force a rebuild.
            boolean squaredRoi = Math.abs(roi.width() - roi.height()) < 10;

            // We might need to update the ROI based on the "Square Mode" setting
            if (squaredRoi && !mVideoProcessingSession.isSquaredVideo()) {
                roi = buildRoiAroundPoint(new Point(roi.centerX(), roi.centerY()), false);
                updateRoiForImage = true;
            } else if (!squaredRoi && mVideoProcessingSession.isSquaredVideo()) {
                roi = buildRoiAroundPoint(new Point(roi.centerX(), roi.centerY()), true);

                updateRoiForImage = true;
            }

            if (updateRoiForImage) {
                mVideoProcessingSession.getEditedRoi().put(mSelectedPicture, roi);
            }

            Log.d(TAG, "APPLY ROI: " + roi);
            Log.d(TAG, "    - for image size: " + mSelectedImageSize);
            Log.d(TAG, "    - in preview size: " + mImagePreviewSize);

            // The ROI in preview pixels. Example: a 1024x768 image in a 1080x1080 preview gives
            // ratio 1.40625; the square ROI (128,0,896,768) becomes (180,0,1260,1080).
            RectF scaledRoi = new RectF(roi.left * ratio, roi.top * ratio, roi.right * ratio, roi.bottom * ratio);
            Matrix matrix = new Matrix();
            matrix.reset();

            if (matrixValues == null) {
                Matrix currentMatrix = mPhotoViewAttacher.getImageMatrix();
                matrixValues = new float[9];
                currentMatrix.getValues(matrixValues);
            }

            Log.d(TAG, "    - with matrix values: " + Arrays.toString(matrixValues));
            // Cancels the translation of the captured matrix (indices 2 and 5 are the x and y
            // translation), then scales so the ROI width fills the preview width and shifts the
            // ROI's top-left to the origin. In the example above the scale is 1080/1080 = 1 and
            // the shift is (-180, 0).
            matrix.setTranslate(-matrixValues[2], -matrixValues[5]);

            float imageMoveScaleToScreen = mImagePreviewSize.x / scaledRoi.width();
            matrix.postScale(imageMoveScaleToScreen, imageMoveScaleToScreen);
            matrix.postTranslate(-scaledRoi.left * imageMoveScaleToScreen,
                    -scaledRoi.top * imageMoveScaleToScreen);

            mPhotoViewAttacher.setDisplayMatrix(matrix);
        }
    }

    /**
     * Builds the largest ROI of the requested shape (square or 1.78:1) that fits the image,
     * centred on the point. If it spills over an edge it is shifted back inside, not shrunk.
     */
    private android.graphics.Rect buildRoiAroundPoint(Point roiPoint, boolean square) {
        boolean widthLimited;
        if (square) {
            widthLimited = mSelectedImageSize.y >= mSelectedImageSize.x;
        } else {
            // An image no wider than 1.78:1 uses its full width; wider images use their full
            // height.
            widthLimited = (float)mSelectedImageSize.x / (float)mSelectedImageSize.y <= 1.78;
        }

        int roiWidth = 0, roiHeight = 0;
        if (widthLimited) {
            roiWidth = mSelectedImageSize.x;
            // Example: 1024x768 non-square gives width 1024 and height (int)(1024/1.78) = 575.
            roiHeight = square ? mSelectedImageSize.x : (int)((float)mSelectedImageSize.x / 1.78f);
        } else {
            roiHeight = mSelectedImageSize.y;
            roiWidth = square ? mSelectedImageSize.y : (int)((float)mSelectedImageSize.y * 1.78f);
        }

        int roiLeft = roiPoint.x - (roiWidth / 2);
        int roiTop = roiPoint.y - (roiHeight / 2);

        int roiRight = roiLeft + roiWidth;
        int roiBottom = roiTop + roiHeight;

        // Example: height 575 around y = 100 gives top -187 and bottom 388; the shift makes them 0
        // and 575.
        if (roiLeft < 0) {
            roiRight -= roiLeft;
            roiLeft = 0;
        }

        if (roiRight > mSelectedImageSize.x) {
            int diff = roiRight - mSelectedImageSize.x;
            roiRight -= diff;
            roiLeft -= diff;
        }

        if (roiTop < 0) {
            roiBottom -= roiTop;
            roiTop = 0;
        }

        if (roiBottom > mSelectedImageSize.y) {
            int diff = roiBottom - mSelectedImageSize.y;
            roiBottom -= diff;
            roiTop -=  diff;
        }

        return new android.graphics.Rect(roiLeft, roiTop, roiRight, roiBottom);
    }

    /**
     * Immersive sticky fullscreen, hiding both the status bar and the navigation bar.
     */
    private void setupLandscapeLayout() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * NEW restarts the library clearing the stack; the other three send the session with an edit
     * mode.
     */
    private enum LauncherType {
        MUSIC, SELECTED_MEDIA, NEW, REPROCESS
    }

    private void launchMediaLibrary(LauncherType launcherType) {
        Intent intent = new Intent(this, MediaLibraryActivity.class);

        if (launcherType == LauncherType.NEW) {
            // Launch the Media library clearing the activities on top of it
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            Bundle bundle = new Bundle();
            bundle.putParcelable("VIDEO_PROCESSING_SESSION", mVideoProcessingSession);
            bundle.putString("EDIT_MODE", "EDIT_SELECTED_MEDIA_ITEMS");

            // Check if opening for music
            if (launcherType == LauncherType.MUSIC || launcherType == LauncherType.REPROCESS) {
                    bundle.putString("EDIT_MODE", "EDIT_MUSIC");
            }
            if (launcherType == LauncherType.REPROCESS) {
                bundle.putString("EDIT_MODE", "REPROCESS");
            }

            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_LAUNCH_MEDIA_LIBRARY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult() called with: " + "requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");

        // Merges the media library's result. Items in the returned session not already present are
        // inserted at the front one by one, which reverses their order: new [X, Y] gives [Y, X,
        // ...]. Items missing from the returned session are kept. Music is copied over, and the
        // previously selected item is selected again at its new index, or index 0 if there was
        // none.
        if (requestCode == REQUEST_LAUNCH_MEDIA_LIBRARY) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();

                if (extras != null) {
                    MediaItem selectedItem = null;
                    Session vps = extras.getParcelable("VIDEO_PROCESSING_SESSION");
                    assert vps != null;
                    List<MediaItem> listMedia = filteredSelectedMedia(vps);
                    if (mIndexSelectedItemInPreviewPlayer >= 0) {
                        selectedItem = mSelectedMediaItemsList.get(mIndexSelectedItemInPreviewPlayer);
                    }

                    for (MediaItem item : listMedia) {
                        if (!mSelectedMediaItemsList.contains(item)) {
                            mSelectedMediaItemsList.add(0, item);
                        }
                    }

                    List<MusicItem> listMusic = vps.getSelectedMusics();
                    mVideoProcessingSession.setSelectedMusics(listMusic);

                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                        updateButtonsStatus();
                    }
                    updateGridViewPadding();

                    int selectedItemIndex = mSelectedMediaItemsList.indexOf(selectedItem);
                    // No previous selection (index -1 gives a null item) also falls back to index
                    // 0.
                    if (selectedItemIndex == -1) {
                        selectedItemIndex = 0;
                    }
                    selectMediaItemAtIndex(selectedItemIndex);

                    mVideoProcessingSession.saveToFile(getApplicationContext(), false);
                }
            }
        }else if(requestCode == REQUEST_LAUNCH_ITEM_PREVIEW) {
            if(resultCode == RESULT_OK){
                Bundle extras = data.getExtras();
                if(extras != null){
                    // The edited ROI replaces the stored one for the current picture and is
                    // applied using the cached matrix values.
                    Rect rect = extras.getParcelable("roi_bundle");
                    if(rect != null){
                        mVideoProcessingSession.getEditedRoi().put(mSelectedPicture, rect);
                        applyRoiPositionToPreview();
                    }
                }

            }
        }
    }

    /**
     * All three actions are disabled and dimmed to half opacity while the list is empty.
     */
    private void updateButtonsStatus() {
        timeAndMusicItem.setClickable(!mSelectedMediaItemsList.isEmpty());
        timeAndMusicItem.setAlpha(mSelectedMediaItemsList.isEmpty() ? 0.5f : 1f);
        deleteItem.setClickable(!mSelectedMediaItemsList.isEmpty());
        deleteItem.setAlpha(mSelectedMediaItemsList.isEmpty() ? 0.5f : 1f);
        editDone.setEnabled(!mSelectedMediaItemsList.isEmpty());
        editDone.setAlpha(mSelectedMediaItemsList.isEmpty() ? 0.5f : 1f);
    }

    /**
     * Toggles the session flag for any path, because the grid can flag items that are not
     * selected; the button icon changes only when the path is the picture on display. A flagged
     * photo shows ic_unflag, the action the next tap performs.
     */
    private void toggleImageFlag(String filePath) {

        boolean selectedImageFlag = mSelectedPicture != null && !mSelectedPicture.isEmpty() && mSelectedPicture.equals(filePath);
        if (mVideoProcessingSession.isPhotoFlagged(filePath)) {
            //Removing the flag when flag button is clicked
            mVideoProcessingSession.setPhotoUnflagged(filePath);

            if (selectedImageFlag) {
                mFlagPhoto.setImageResource(R.drawable.ic_flag);
            }
        } else {
            //Creating the flag when flag button is clicked
            mVideoProcessingSession.setPhotoFlagged(filePath);

            if (selectedImageFlag) {
                mFlagPhoto.setImageResource(R.drawable.ic_unflag);
            }
        }

        mVideoProcessingSession.saveToFile(getApplicationContext(), false);
    }

    /**
     * Does nothing while a video is selected, since mSelectedPicture is then empty.
     */
    private void adjustCurrentImageFlag() {
        if (mSelectedPicture != null && !mSelectedPicture.isEmpty()) {
            if (mVideoProcessingSession.isPhotoFlagged(mSelectedPicture)) {
                mFlagPhoto.setImageResource(R.drawable.ic_unflag);
            } else {
                mFlagPhoto.setImageResource(R.drawable.ic_flag);
            }
        }
    }

    /**
     * DraggableEditMediaItemAdapter Delegate
     **/
    @Override
    public boolean isImageItemFlagged(String filePath) {
        return mVideoProcessingSession.isPhotoFlagged(filePath);
    }

    @Override
    public void toggleImageFlagged(String filePath) {
        toggleImageFlag(filePath);
    }

    /**
     * Ignored during the tutorial, when the tapped item is already selected, or while an image is
     * still loading.
     */
    @Override
    public void selectedItemAtIndex(int index) {
        if (!EditVideoTutorial.isTutorialExecuting()) {
            if (index != mIndexSelectedItemInPreviewPlayer && !mImageLoading) {
                selectMediaItemAtIndex(index);
            }
        }
    }

    @Override
    public void adderItemTouched() {
        if (!EditVideoTutorial.isTutorialExecuting()) {
            launchMediaLibrary(LauncherType.SELECTED_MEDIA);

            // Analytics
            FlurryAgent.logEvent("Adjust_AddContent");
        }
    }

    /**
     * Moves the item by adjacent swaps, which acts as a remove and reinsert. Example: 4 to 1 swaps
     * (4,3), (3,2), (2,1).
     */
    @Override
    public void movedItem(int fromPosition, int toPosition) {
        //Only ordering mSelectedMediaItemsList
        if(fromPosition > toPosition)
        {
            for(int i = fromPosition; i > toPosition; --i)
            {
                Collections.swap(mSelectedMediaItemsList, i, i-1);
            }
        }
        else
        {
            for(int i = fromPosition; i < toPosition; i++)
            {
                Collections.swap(mSelectedMediaItemsList, i, i+1);
            }
        }
        // Keeps the preview index on the same item: the moved item follows its new position, and
        // items passed over shift by one. Example: selected 2 with a move from 4 to 1 falls in
        // [1,4), so it becomes 3.
        if(mIndexSelectedItemInPreviewPlayer == fromPosition){
            mIndexSelectedItemInPreviewPlayer = toPosition;
        }else {
            if(fromPosition > toPosition) {
                if(mIndexSelectedItemInPreviewPlayer < fromPosition && mIndexSelectedItemInPreviewPlayer >= toPosition )
                    mIndexSelectedItemInPreviewPlayer++;
            }
            else{
                if(mIndexSelectedItemInPreviewPlayer > fromPosition && mIndexSelectedItemInPreviewPlayer <= toPosition )
                    mIndexSelectedItemInPreviewPlayer--;
            }
        }

        // A manual order switches the strategy to SortByTimestamp and marks the order as
        // user-edited.
        mVideoProcessingSession.setItemsOrderingEditedByUser(true);
        mVideoProcessingSession.setLayoutStrategy(GraavaEngine.ClipsLayoutStrategy.SortByTimestamp);
        updateLayoutIcon();
        mVideoProcessingSession.saveToFile(getApplicationContext(), false);
    }

    @Override
    public void itemTitleClicked(int itemIndex) {
        MediaItem selectedMediaItem = mSelectedMediaItemsList.get(itemIndex);
        editItemTitle(selectedMediaItem);
    }

    @Override
    public void itemMusicOptionClicked(int itemIndex) {
        MediaItem selectedMediaItem = mSelectedMediaItemsList.get(itemIndex);
        toggleMusicOption(selectedMediaItem);
    }
}
