/*
 * Drives the full-screen camera screen: it takes photos, records video, marks flagged moments
 * during a recording, and opens the media library, wall and settings screens. onCreate either
 * redirects to LoadingActivity or WallActivity, or builds the controls and starts
 * SyncMediaService. onResume opens the camera and attaches a CameraPreviewView, and onPause
 * releases them. While a video is recorded, prepareVideoRecorder unlocks the shared mCamera for
 * mMediaRecorder and the stop button locks it again. An orientation listener rotates the control
 * icons and supplies the orientation used when saving photos and videos. Permissions go through
 * two request codes, and a grant on the tutorial path is finished by the next onResume.
 */
package com.allevan.graava.views.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.allevan.graava.Graava;
import com.allevan.graava.R;
import com.allevan.graava.mediaTasks.SavePhotoTask;
import com.allevan.graava.services.SyncMediaService;
import com.allevan.graava.session.Session;
import com.allevan.graava.session.UnfinishedProjectChecker;
import com.allevan.graava.utils.CameraHelper;
import com.allevan.graava.utils.GraavaMediaRecorder;
import com.allevan.graava.utils.SimpleOrientationListener;
import com.allevan.graava.utils.TipsManager;
import com.allevan.graava.utils.flagFiles.FlagMomentUserWriter;
import com.allevan.graava.utils.login.CognitoSyncClientManager;
import com.allevan.graava.views.components.CameraGrid;
import com.allevan.graava.views.components.CameraPreviewView;
import com.allevan.graava.views.components.DrawingView;
import com.allevan.graava.views.components.NavDrawerItem;
import com.allevan.graava.views.components.NavDrawerListAdapter;
import com.allevan.graava.views.components.Timeline;
import com.allevan.graava.views.tutorial.CameraTutorial;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class CameraActivity extends BaseGraavaActivity {

    private static final String TAG = CameraActivity.class.getSimpleName();
    /**
     * Positions of the drawer rows. They must match the order in which setupDrawer adds its four
     * NavDrawerItem entries.
     */
    private static final int CLOSE_INDEX = 0;
    private static final int FLASH_INDEX = 1;
    private static final int SWITCH_CAMERA_INDEX = 2;
    private static final int MORE_INDEX = 3;
    /**
     * Request code used by askPermission. Its result is handled by the first case of
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_TUTORIAL_ASK_MULTIPLE_PERMISSIONS = 120;
    /**
     * Request code used by preparePermissionePermission for the startup request of location,
     * camera, audio and storage.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    /**
     * Null until onResume, switchCamera or prepareVideoRecorder opens it, and null again after
     * releaseCamera.
     */
    private Camera mCamera;
    /**
     * Camera id passed to CameraHelper, CamcorderProfile and CameraPreviewView. It starts as
     * back-facing and switchCamera toggles it between back and front.
     */
    private int mCurrentCameraId;
    private CameraPreviewView mPreview;
    /**
     * Non-null only between prepareVideoRecorder and releaseMediaRecorder. Null or isRecording()
     * false is how every handler here decides that no video is in progress.
     */
    private GraavaMediaRecorder mMediaRecorder;
    /**
     * Built in setupLayoutRotation. It is enabled in onResume, disabled in onPause, and disabled
     * while recording through setLockRotation.
     */
    private SimpleOrientationListener mOrientationLayoutListener;
    /**
     * Registered when a recording starts. The stop button unregisters it and sets it to null.
     */
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Set when every tutorial permission was granted. The next onResume reads it, clears it and
     * resumes the tutorial step.
     */
    private boolean mHasPendingActionAfterPermission;
    /**
     * Loading dialog shown after a tutorial grant. onResume or onPause dismisses it.
     */
    private ProgressDialog mPendingActionDialog;
    /**
     * Posts the 200 ms retries of the simulated record click in onResume.
     */
    private final Handler mPendingActionHandler = new Handler();
    /**
     * The retrying runnable, kept so onPause can remove it from mPendingActionHandler.
     */
    private Runnable mPendingRecordAction;
    /**
     * True while a request from askPermission is pending. onPause then keeps the camera, recorder
     * and tutorial state, because the system permission dialog itself pauses the activity.
     */
    private boolean mTutorialAskingPermission;
    /**
     * Permissions still missing from the last askPermission call. It is the same list object the
     * caller passed, and the result handler removes each granted entry.
     */
    private List<String> mRequestTutorialPermissions = new ArrayList<String>();

    /**
     * A CamcorderProfile quality constant picked in onResume from the HD preference, then read by
     * prepareVideoRecorder.
     */
    private int mCameraQuality;  // Holds current camera quality
    /**
     * Used to not take multiple pictures at the same time
     */
    private final AtomicBoolean isTakingPicture = new AtomicBoolean(false);
    /**
     * Picture callback after confirm the user locking
     */
    private final Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Log.i(TAG, "OnPictureTaken");
            makeIconBlink(findViewById(R.id.take_photo_feedback));
            // SavePhotoTask receives the camera id and the listener's last orientation in degrees
            // (0, 90, 180 or 270) along with the image bytes.
            new SavePhotoTask(CameraActivity.this, mCurrentCameraId, mOrientationLayoutListener.getLastOrientation()).execute(data);
            // restart the preview, wait a while for the camera
            // to continue the video recording
            if (mMediaRecorder == null || !mMediaRecorder.isRecording()) {
                camera.startPreview();
            }
            // The flag is cleared only at the end of the callback, so taps made while a capture is
            // in progress are ignored by the photo button.
            isTakingPicture.set(false);
        }
    };
    /**
     * Drawer adapter. updateFlashIcon rewrites its FLASH_INDEX item whenever the flash mode
     * changes.
     */
    private NavDrawerListAdapter mAdapter;
    /**
     * Grid overlay. onResume shows or hides it from the SHARED_PREFERENCE_GRID preference.
     */
    private CameraGrid mGridSurface;
    private ImageButton mSettingsButton;
    private SharedPreferences mSharedPref;
    /**
     * Tutorial hooks set through the public setters. Each is null when no tutorial has registered
     * one, and every call site checks for null.
     */
    private CameraTutorial.OnTutorialListener onTutorialListener;
    private CameraTutorial.OnTutorialListener onTutorialFlagReleased;
    private CameraTutorial.OnTutorialListener onTutorialLaunchMediaLibrary;
    private ImageButton mStopRecordingButton;
    /**
     * When true, recording goes to the cache directory, a flag release writes no flag file, and
     * the wall tip is not shown.
     */
    private boolean mTutorialActive = false;
    private ImageButton mWallButton;

    /**
     * The wall tip balloon. It is null until showTipBalloonIfNeeded builds it, and set back to
     * null once the wall button is pressed.
     */
    private Tooltip.TooltipView tooltipView;
    /**
     * Replaced each time addDoubleTapRecognizer is called, that is, whenever a new preview view is
     * attached.
     */
    private GestureDetectorCompat previewDoubleTouchDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the last branch builds the UI. The first two launch another screen and finish this
        // one without calling setContentView, so none of the view fields are assigned on those
        // paths.
        if (!Graava.isInitialized()) {
            launchActivity(LoadingActivity.class, true);
        } else if (!CognitoSyncClientManager.isUserLoggedIn() && !CognitoSyncClientManager.isLoginSkipped()) {
            launchActivity(WallActivity.class, true);
        } else {
            // Starts SyncMediaService in RESUME_POST_ONLY mode, passed as a serializable extra
            // under the key "service_mode".
            Intent feedIntent = new Intent(this, SyncMediaService.class);
            Bundle args = new Bundle();
            args.putSerializable("service_mode", SyncMediaService.ServiceMode.RESUME_POST_ONLY);
            feedIntent.putExtras(args);
            startService(feedIntent);

            // Without a camera feature this opens the media library and finishes this activity,
            // but the rest of onCreate still runs in this pass.
            if (!checkCameraHardware(this)) {
                launchMediaSelectionActivity(false);
            }

            // When the tutorial is skipped, the startup permission request runs at once. Otherwise
            // permissions are asked for on demand through askPermission.
            if (Session.shouldSkipTutorial()) {
                preparePermissionePermission();
            }

            setContentView(R.layout.activity_camera);

            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }

            // Fullscreen
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            // Keeps the display on for as long as this window is shown.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Animation used to hide the status bar when user interact with the camera
            View decorView = getWindow().getDecorView();
            // Whenever the system bars become visible, re-hiding them is scheduled 2000 ms later.
            // mHandlerPosted keeps a second schedule from being added while one is pending, and
            // the runnable clears it when it runs.
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                private final int HOLD_STATUS_BAR_DELAY = 2000;
                private Handler mHandler;
                private final AtomicBoolean mHandlerPosted = new AtomicBoolean(false);
                private final Runnable mAnimationRunnable = new Runnable() {
                    @Override
                    public void run() {
                        View decorView = getWindow().getDecorView();
                        // Below Jelly Bean the flag falls back to SYSTEM_UI_FLAG_VISIBLE.
                        int uiOptions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                                ? View.SYSTEM_UI_FLAG_FULLSCREEN : View.SYSTEM_UI_FLAG_VISIBLE;
                        decorView.setSystemUiVisibility(uiOptions);
                        mHandlerPosted.set(false);
                    }
                };

                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    Log.d(TAG, "onSystemUiVisibilityChange() called with: " + "visibility = [" + visibility + "]");
                    // Delay the animation to hide the bars
                    if (visibility == View.SYSTEM_UI_FLAG_VISIBLE && !mHandlerPosted.get()) {
                        mHandler = new Handler();
                        mHandler.postDelayed(mAnimationRunnable, HOLD_STATUS_BAR_DELAY);
                        mHandlerPosted.set(true);
                    }
                }

            });

            final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            setupDrawer(drawerLayout);

            mSettingsButton = (ImageButton) findViewById(R.id.bt_camera_settings);
            mSettingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Gravity.START opens the drawer that holds the flash, switch-camera and
                    // settings rows.
                    drawerLayout.openDrawer(Gravity.START);
                }
            });

            mWallButton = (ImageButton) findViewById(R.id.bt_wall);
            mWallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The wall screen opens without finishing this one, so going back returns to
                    // the camera.
                    launchActivity(WallActivity.class, false);
                    if (tooltipView != null) {
                        tooltipView.hide();
                        // A learned tip is not shown again, not even when the drawer closes.
                        tooltipView = null;
                        TipsManager.getInstance().wallTipLearned(getApplicationContext());
                    }
                }
            });

            // The default shared preferences hold the grid and HD-quality switches read in
            // onResume.
            mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            mGridSurface = (CameraGrid) findViewById(R.id.grid_lines_surface);

            final Chronometer chronometer = (Chronometer) findViewById(R.id.video_timer);
            final ImageView sensorCardioIcon = (ImageView) findViewById(R.id.sensor_cardio);
            final ImageView sensorGpsIcon = (ImageView) findViewById(R.id.sensor_gps);
            final ImageView sensorSpeedIcon = (ImageView) findViewById(R.id.sensor_speed);
            final ImageView sensorMicIcon = (ImageView) findViewById(R.id.sensor_mic);
            final ImageView sensorFlagIcon = (ImageView) findViewById(R.id.sensor_flag);
            // The GPS icon starts disabled. The sensor broadcast receiver enables it once a fixed
            // location arrives, and the stop button disables it again.
            sensorGpsIcon.setEnabled(false);

            final ImageButton mediaLibraryButton = (ImageButton) findViewById(R.id.bt_media_library);
            mediaLibraryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When askPermission starts a request it returns true, and this click is then
                    // dropped. The library is opened later only if onResume finds the tutorial in
                    // its MEDIA state.
                    List<String> listOfPermissions = new ArrayList<String>();
                    listOfPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (!askPermission(listOfPermissions)) {
                        if (onTutorialLaunchMediaLibrary != null) {
                            onTutorialLaunchMediaLibrary.onClick(v);
                        }
                        launchMediaSelectionActivity(true);

                        // The FlurryAgent event is logged on every launch from this button,
                        // whether or not the tutorial is running.
                        FlurryAgent.logEvent("Tutorial_CompletedCamera");
                    }
                }
            });

            final RelativeLayout headerPanel = (RelativeLayout) findViewById(R.id.header_panel);
            final Timeline timelineView = (Timeline) findViewById(R.id.timeline);
            // The returned id identifies this button's track in the timeline for every startEvent
            // and stopEvent call below.
            final int sensorId = timelineView.addSensor(-1);
            final ImageView flagAnimationView = (ImageView) findViewById(R.id.animation_flag);

            final ImageButton flagCameraButton = (ImageButton) findViewById(R.id.bt_flag_video);
            // A press marks the start of a flagged moment and the release marks its end. Both are
            // milliseconds since the chronometer base, which the record button sets when recording
            // starts. For example, a press 12,000 ms and a release 15,500 ms into the video give
            // start 12000 and end 15500.
            flagCameraButton.setOnTouchListener(new View.OnTouchListener() {
                Animation animation;
                Long start = null, end = null;

                private void reset() {
                    start = null;
                    end = null;
                }

                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // When no recording is running, the break still consumes the touch,
                            // but start stays null, so the matching release writes nothing.
                            if (mMediaRecorder == null || !mMediaRecorder.isRecording()) {
                                break;
                            }
                            start = SystemClock.elapsedRealtime() - chronometer.getBase();
                            Log.i(TAG, String.format("%s Starting flag: %s", 1, start));
                            FlurryAgent.logEvent("CameraStartFlagging");
                            DisplayMetrics displaymetrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                            // Integer division of the screen width by the view width. For example,
                            // 1080 / 120 gives a factor of 9, so the flag grows to fill the width.
                            int scaleFactor;
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                scaleFactor = displaymetrics.widthPixels / (flagAnimationView.getWidth());
                            } else {
                                scaleFactor = displaymetrics.widthPixels / (flagAnimationView.getWidth());
                            }

                            // The animation grows from nothing to the factor, pivoting on the
                            // view's top-right corner (x = 1.0, y = 0.0 of itself). setFillAfter
                            // keeps the grown size until the release cancels it.
                            animation = new ScaleAnimation(0.0f, 1.0f * scaleFactor, 0f, 1.0f * scaleFactor, Animation.RELATIVE_TO_SELF, 1.0f,
                                    Animation.RELATIVE_TO_SELF, 0.0f);
                            animation.setDuration(200);

                            animation.setFillAfter(true);

                            flagAnimationView.startAnimation(animation);
                            timelineView.startEvent(sensorId);

                            break;

                        case MotionEvent.ACTION_UP:
                            // While the tutorial is active, a release only notifies the tutorial
                            // and never writes a flag file.
                            if (event.getRawX() != 0 && event.getRawY() != 0 && mTutorialActive && onTutorialFlagReleased != null) {
                                onTutorialFlagReleased.onClick(v);
                            }

                            if (!mTutorialActive) {
                                // When there is no recorder, an empty path results, and the
                                // isEmpty check below then skips the writer.
                                String outputFile = mMediaRecorder == null ? "" : mMediaRecorder.getOutputFile();

                                // animation persists between presses because reset clears only
                                // start and end. A null start is therefore what stops a release
                                // that follows a press made while not recording.
                                if (start == null || animation == null) {
                                    break;
                                }
                                end = SystemClock.elapsedRealtime() - chronometer.getBase();
                                Log.i(TAG, String.format("%s Starting flag: %s and Ending flag %s", 0, start, end));

                                FlurryAgent.logEvent("CameraStopFlagging");
                                if (!outputFile.isEmpty()) {
                                    // FlagMomentUserWriter gets the video path and the start and
                                    // end offsets in milliseconds.
                                    new FlagMomentUserWriter(getApplicationContext(), outputFile, start, end).execute();
                                }
                            }

                            // Every release, tutorial or not, shrinks the flag back, clears the
                            // times and closes the timeline event.
                            if (animation != null) {
                                animation.cancel();
                            }
                            reset();
                            timelineView.stopEvent(sensorId);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            // A cancelled press writes no flag; the grow animation and the
                            // timeline event end as on a release.
                            if (animation != null) {
                                animation.cancel();
                            }
                            reset();
                            timelineView.stopEvent(sensorId);
                            break;
                        default:
                            // Moves and other actions are not consumed.
                            return false;
                    }
                    return true;
                }
            });

            final ImageButton startRecordingButton = (ImageButton) findViewById(R.id.bt_record);
            mStopRecordingButton = (ImageButton) findViewById(R.id.bt_stop_recording);
            // Runs only while recording. It stops the recorder, releases it, and only then locks
            // the camera back for photos, reversing the unlock done in prepareVideoRecorder.
            // onPause also runs this handler through performClick.
            mStopRecordingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // stop recording and release camera
                    if (mMediaRecorder != null && mMediaRecorder.isRecording()) {
                        try {
                            mMediaRecorder.stop();
                            FlurryAgent.logEvent("CameraStopRecording");
                        } catch (RuntimeException e) {
                            // Library throws a Runtime exception when no data is written. We receive as possible a fast touch in the
                            // screen
                            Toast.makeText(CameraActivity.this, getResources().getString(R.string.error_video_too_short),
                                    Toast.LENGTH_SHORT).show();
                            Log.i(TAG, "The user stop too fast. No data was capture and android throws a Runtime as expected");
                        }
                        // release the MediaRecorder object
                        releaseMediaRecorder();

                        // Lock the camera so we can take pictures
                        mCamera.lock();

                        chronometer.stop();

                        // Returns the controls to their idle layout, the reverse of what the
                        // record button shows.
                        flagCameraButton.setVisibility(View.GONE);
                        startRecordingButton.setVisibility(View.VISIBLE);
                        mediaLibraryButton.setVisibility(View.VISIBLE);
                        mStopRecordingButton.setVisibility(View.GONE);
                        headerPanel.setVisibility(View.INVISIBLE);
                        mSettingsButton.setVisibility(View.VISIBLE);
                        mWallButton.setVisibility(View.VISIBLE);
                        sensorGpsIcon.setEnabled(false);
                        sensorGpsIcon.clearAnimation();

                        // Release the orientation lock after the recording
                        setLockRotation(false);
                        // Setting the receiver to null keeps onPause from unregistering it a
                        // second time.
                        unregisterReceiver(mBroadcastReceiver);
                        mBroadcastReceiver = null;
                    }
                }
            });

            startRecordingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A fresh list is built on each click, because askPermission removes granted
                    // entries from it and keeps it as mRequestTutorialPermissions.
                    List<String> listOfPermissions = new ArrayList<String>();
                    listOfPermissions.add(Manifest.permission.CAMERA);
                    listOfPermissions.add(Manifest.permission.RECORD_AUDIO);

                    if (!askPermission(listOfPermissions)) {

                        if (onTutorialListener != null) {
                            Log.d(TAG, "START - " + "onClick() called with: " + "v = [" + v + "]");
                            onTutorialListener.onClick(v);
                        }

                        // hide the tooltip if exists
                        hideTipBalloonIfVisible();

                        // 2 is the video media type
                        File mediaFile = CameraHelper.getOutputMediaFile(2);

                        // A tutorial recording replaces the public output file with a file named
                        // "tmp_tutorial" in the app cache directory.
                        if (mTutorialActive) {
                            // Use cache dir instead of public dir
                            Log.d(TAG, "Saving tutorial video into the cacheDir");
                            File cacheDir = getCacheDir();
                            mediaFile = new File(cacheDir, "tmp_tutorial");
                        }

                        // A null file means CameraHelper could not supply an output location. An
                        // error toast is shown and nothing is recorded.
                        if (mediaFile == null) {
                            Toast.makeText(CameraActivity.this, getResources().getString(R.string.error_saving), Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            // prepareVideoRecorder returns true only after prepare() succeeded. On
                            // false the extra release is harmless, because releaseMediaRecorder
                            // returns at once when the recorder is already null.
                            if (prepareVideoRecorder(mediaFile.toString())) {
                                // Camera is available and unlocked, MediaRecorder is prepared,
                                // now you can start recording
                                try {
                                    mMediaRecorder.start();
                                } catch (IllegalStateException e) {
                                    // Sometimes the user click faster that the UI and it throws a exception into the library
                                    Log.d(TAG, "Error trying to start media recorder: " + e.getMessage());
                                    Toast.makeText(CameraActivity.this, getString(R.string.camera_error_recording), Toast.LENGTH_LONG)
                                            .show();
                                    // The return comes before any control changes, so the screen
                                    // stays in its idle layout.
                                    return;
                                }

                                FlurryAgent.logEvent("CameraStartRecording");
                                // inform the user that recording has started
                                mediaLibraryButton.setVisibility(View.GONE);
                                mStopRecordingButton.setVisibility(View.VISIBLE);
                                flagCameraButton.setVisibility(View.VISIBLE);
                                startRecordingButton.setVisibility(View.GONE);
                                headerPanel.setVisibility(View.VISIBLE);
                                mSettingsButton.setVisibility(View.INVISIBLE);
                                mWallButton.setVisibility(View.INVISIBLE);

                                // This base is the zero point that the flag button's offsets are
                                // measured from.
                                chronometer.setBase(SystemClock.elapsedRealtime());
                                chronometer.start();

                                // Lock the orientation
                                setLockRotation(true);

                                // Reacts to sensor-service broadcasts by their extra keys. A GPS
                                // accuracy value is only logged, a fixed location enables the GPS
                                // icon and stops its blinking, and a GPS start makes the icon
                                // blink from alpha 1 to 0 over 1000 ms, reversing forever.
                                mBroadcastReceiver = new BroadcastReceiver() {

                                    @Override
                                    public void onReceive(Context context, Intent intent) {
                                        if (intent.getStringExtra("BROADCAST_ACTION_GPS_ACCURACY") != null) {
                                            Log.i(TAG,
                                                    "Location accuracy " + intent.getStringExtra("BROADCAST_ACTION_GPS_ACCURACY"));

                                        } else if (intent.getStringExtra("BROADCAST_ACTION_FIXED_GPS_LOCATION") != null) {
                                            sensorGpsIcon.setEnabled(true);
                                            sensorGpsIcon.clearAnimation();
                                        } else if (intent.getStringExtra("BROADCAST_ACTION_GPS_STARTED") != null) {
                                            Animation animation = new AlphaAnimation(1, 0);
                                            animation.setDuration(1000);
                                            animation.setInterpolator(new LinearInterpolator());
                                            animation.setRepeatCount(Animation.INFINITE);
                                            animation.setRepeatMode(Animation.REVERSE);
                                            sensorGpsIcon.startAnimation(animation);
                                        }
                                    }
                                };
                                // The filter matches the BROADCAST_ACTION_SENSOR_SERVICE action
                                // with the default category. Which event arrived is told only by
                                // the extras.
                                IntentFilter intentFilter = new IntentFilter("BROADCAST_ACTION_SENSOR_SERVICE");
                                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                                registerReceiver(mBroadcastReceiver, intentFilter);
                            } else {
                                // prepare didn't work, release the camera
                                releaseMediaRecorder();
                            }

                            Log.d(TAG, "END - " + "onClick() called with: " + "v = [" + v + "]");
                        }
                    }
                }
            });

            final ImageButton pictureButton = (ImageButton) findViewById(R.id.bt_take_photo);
            pictureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // get an image from the camera
                    if (mCamera != null && !isTakingPicture.get()) {
                        // Check if we are not already taking a picture
                        isTakingPicture.set(true);
                        try {
                            // Only the JPEG callback is given. The shutter and raw callbacks are
                            // null.
                            mCamera.takePicture(null, null, mPicture);
                        } catch (RuntimeException e) {
                            // The flag is cleared when takePicture throws, so a later tap can try
                            // again.
                            isTakingPicture.set(false);
                            Log.d(TAG, "Error trying to take picture: " + e.getMessage());
                            return;
                        }
                        FlurryAgent.logEvent("CameraCapturingImage");
                    }

                }
            });

            // These views are rotated in place by the orientation listener, because the activity
            // layout itself is not rebuilt on device rotation.
            ArrayList<View> mListViewMustRotate = new ArrayList<View>();
            mListViewMustRotate.add(mediaLibraryButton);
            mListViewMustRotate.add(pictureButton);
            mListViewMustRotate.add(flagAnimationView);
            mListViewMustRotate.add(flagCameraButton);
            mListViewMustRotate.add(startRecordingButton);
            mListViewMustRotate.add(mStopRecordingButton);
            mListViewMustRotate.add(sensorCardioIcon);
            mListViewMustRotate.add(sensorGpsIcon);
            mListViewMustRotate.add(sensorSpeedIcon);
            mListViewMustRotate.add(sensorMicIcon);
            mListViewMustRotate.add(sensorFlagIcon);
            mListViewMustRotate.add(chronometer);

            // The back camera is the starting camera. onResume opens this id.
            mCurrentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;

            setupLayoutRotation(mListViewMustRotate);

            // Show the wall tooltip with a delay
            final Handler handler = new Handler();
            // The wall tip appears 2000 ms after creation, subject to the checks in
            // showTipBalloonIfNeeded.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showTipBalloonIfNeeded();
                }
            }, 2000);

        }
    }

    /**
     * Creates the navigation side bar and it set the callbacks to handle the event for every position click
     */
    private void setupDrawer(final DrawerLayout drawerLayout) {
        // Builds the four rows from matching title and icon arrays, in the order CLOSE, FLASH,
        // SWITCH_CAMERA, MORE. getResourceId yields -1 when an icon entry is missing.
        final String[] navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);
        TypedArray navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
        final ListView mDrawerList = (ListView) findViewById(R.id.left_drawer);

        ArrayList<NavDrawerItem> navDrawerItems = new ArrayList<NavDrawerItem>();
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[0], navMenuIcons.getResourceId(0, -1)));
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[1], navMenuIcons.getResourceId(1, -1)));
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[2], navMenuIcons.getResourceId(2, -1)));
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[3], navMenuIcons.getResourceId(3, -1)));

        if (Camera.getNumberOfCameras() == 1) {
            View view = mDrawerList.getChildAt(SWITCH_CAMERA_INDEX);
            if (view != null) {
                view.setEnabled(false);
            }
        }

        // The TypedArray is recycled once its resource ids have been read, as TypedArray requires.
        navMenuIcons.recycle();

        mAdapter = new NavDrawerListAdapter(getApplicationContext(), navDrawerItems);
        mDrawerList.setAdapter(mAdapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemClick() called with: " + "parent = [" + parent + "], view = [" + view + "], position = [" + position
                        + "], id = [" + id + "]");

                // The drawer stays open after a flash change. Every other row closes it, and
                // CLOSE_INDEX does nothing else.
                if (position == FLASH_INDEX) {
                    changeFlash(mAdapter, FLASH_INDEX);
                } else {
                    if (position == SWITCH_CAMERA_INDEX) {
                        switchCamera();
                    } else {
                        if (position == MORE_INDEX) {
                            launchSettingsActivity();
                        }
                    }
                    drawerLayout.closeDrawer(mDrawerList);
                }

            }
        });

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {}

            @Override
            public void onDrawerOpened(View drawerView) {}

            // The tip is hidden while the drawer moves or settles, and shown again after the
            // drawer closes, but only once it exists.
            @Override
            public void onDrawerClosed(View drawerView) {
                showTipBalloonIfHidden();
            }

            @Override
            public void onDrawerStateChanged(int status) {
                if (status != DrawerLayout.STATE_IDLE) {
                    hideTipBalloonIfVisible();
                }
            }
        });
    }

    /**
     * When finish is true, this activity is removed from the back stack after the launch.
     */
    private void launchActivity(Class<?> launchActivity, boolean finish) {
        Intent launchIntent = new Intent(this, launchActivity);
        startActivity(launchIntent);
        if (finish) {
            finish();
        }
    }

    /**
     * Collects the missing permissions among location, camera, microphone and storage. A readable
     * name is added for each one that addPermission says needs a rationale. For example, if camera
     * was denied once and storage was never asked, permissionsList holds camera and storage and
     * permissionsNeeded holds the camera name. A dialog then names the camera, and OK requests
     * both.
     */
    public void preparePermissionePermission() {
        List<String> permissionsNeeded = new ArrayList<String>();

        final List<String> permissionsList = new ArrayList<String>();

        if (!addPermission(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION)) {
            permissionsNeeded.add(getString(R.string.permission_location));
        }
        if (!addPermission(permissionsList, Manifest.permission.CAMERA)) {
            permissionsNeeded.add(getString(R.string.permission_camera));
        }
        if (!addPermission(permissionsList, Manifest.permission.RECORD_AUDIO)) {
            permissionsNeeded.add(getString(R.string.permission_microphone));
        }
        if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionsNeeded.add(getString(R.string.permission_storage));
        }

        // fix for android M and never ask again
        if (permissionsList.size() == 1) {
            if (permissionsList.get(0).equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                // location not granted, but there is GPS and Net fallbacks, so ignore
                permissionsList.clear();
            }
        }

        // The rationale dialog cannot be cancelled, and the request is sent only from its OK
        // button. The return keeps the direct request below from also running.
        if (permissionsList.size() > 0) {
            if (permissionsNeeded.size() > 0) {
                // Need Rationale
                String message = getString(R.string.permission_needed_intro) + " " + permissionsNeeded.get(0);
                // Joins the names with ", " after the intro text, for example "intro camera,
                // microphone".
                for (int i = 1; i < permissionsNeeded.size(); i++)
                    message = message + ", " + permissionsNeeded.get(i);
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(CameraActivity.this,
                                        permissionsList.toArray(new String[permissionsList.size()]),
                                        REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
                return;
            }
            // When none of the missing permissions needs a rationale, the request goes out
            // directly.
            ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]),
                    REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        }
    }

    private void launchSettingsActivity() {
        Intent launchIntent = new Intent(this, SettingsActivity.class);
        startActivity(launchIntent);
    }

    /**
     * @param rotate To avoid change in the middle of the recording we lock the rotation: it is done so we make the layout
     * un-listener.
     */
    private void setLockRotation(boolean rotate) {
        Log.d(TAG, "setLockRotation() called with: " + "rotate = [" + rotate + "]");
        // While disabled, the icons stop rotating and getLastOrientation keeps returning the value
        // from before the lock.
        if (rotate) {
            mOrientationLayoutListener.disable();
        } else {
            mOrientationLayoutListener.enable();
        }
    }

    /**
     * This function will handle the rotation in the widget required to keep the layout correct in landscape and portrait.
     */
    private void setupLayoutRotation(final List<View> listOfViews) {

        // onSimpleOrientationChanged stores the state (0 to 3) and rotates the views.
        // getLastOrientation turns the stored state into degrees. The two mappings agree modulo
        // 360: state 1 gives a view rotation of -90 and 270 degrees, state 2 gives -180 and 180,
        // and state 3 gives 90 and 90.
        mOrientationLayoutListener = new SimpleOrientationListener(this) {

            private int mOrientation;

            @Override
            public int getLastOrientation() {
                int lastOrientation = 0;
                switch (mOrientation) {
                    case 1:
                        lastOrientation = 270;
                        break;
                    case 2:
                        lastOrientation = 180;
                        break;
                    case 3:
                        lastOrientation = 90;
                        break;
                    default:
                        break;
                }
                return lastOrientation;
            }

            @Override
            public void onSimpleOrientationChanged(int orientation) {
                mOrientation = orientation;
                float rotation = 0;
                switch (orientation) {
                    case 0:
                        rotation = 0;
                        break;
                    case 1:
                        rotation = -90;
                        break;
                    case 2:
                        rotation = -180;
                        break;
                    case 3:
                        rotation = 90;
                        break;
                    default:
                        break;
                }

                final List<Animator> animationList = new ArrayList<Animator>();
                for (View view : listOfViews) {
                    // Each view animates from its current rotation to the absolute target over 500
                    // ms, and the AnimatorSet plays all of them together.
                    ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotation", rotation);
                    animator.setDuration(500);
                    animationList.add(animator);
                }
                AnimatorSet set = new AnimatorSet();
                set.playTogether(animationList);
                set.start();
            }
        };
        // Starts listening at once, so icons follow the device even before the first onResume.
        mOrientationLayoutListener.enable();
    }

    /**
     * Switch from the back to the front camera and vice versa
     */
    private void switchCamera() {
        // With one camera there is nothing to switch to; opening the other id would fail and
        // leave the preview without a camera.
        if (Camera.getNumberOfCameras() < 2) {
            return;
        }

        // Toggles between the back-facing and front-facing ids.
        if (mCurrentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            mCurrentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        } else {
            mCurrentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        }

        if (mCamera != null) {
            // The preview is stopped before the camera is released.
            mCamera.stopPreview();
        }

        // NB: if you don't release the current camera before switching, you app will crash
        releaseCamera();

        mCamera = CameraHelper.getCameraInstance(mCurrentCameraId);
        // When the new camera cannot be opened, the method returns before the old preview view is
        // removed, leaving mCamera null.
        if (mCamera == null) {
            return;
        }
        RelativeLayout preview = (RelativeLayout) findViewById(R.id.camera_preview);
        // The old preview view is replaced with a new one bound to the new camera and id, filling
        // the preview container.
        preview.removeView(mPreview);

        DrawingView focusRect = (DrawingView) findViewById(R.id.drawing_surface);
        mPreview = new CameraPreviewView(this, mCamera, focusRect, mCurrentCameraId);
        mPreview.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        preview.addView(mPreview);

        //this will add the recognizer again
        addDoubleTapRecognizer(mPreview);


        // The flash row is refreshed to show the new camera's current flash mode.
        setupFlashDefault(mAdapter, FLASH_INDEX);
    }

    /**
     * Add the gesture listeners
     *
     * @param view NOTE: this is no static gesture.
     */
    private void addDoubleTapRecognizer(final View view) {
        // All touches on the preview are passed to the detector, and its result decides whether
        // the touch is consumed.
        previewDoubleTouchDetector = new GestureDetectorCompat(this, new PreviewDoubleTouchListener());
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return previewDoubleTouchDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * A double tap switches the camera only when nothing is being recorded. During a recording it
     * is not consumed.
     */
    private class PreviewDoubleTouchListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            boolean consumed = false;
            if (mMediaRecorder == null || !mMediaRecorder.isRecording()) {
                consumed = true;
                switchCamera();
            }
            return consumed;
        }
    }

    /**
     * Make fade in animation on the view
     */
    private void makeIconBlink(View view) {
        // Fades from transparent to 0.7 alpha over 40 ms. Without setFillAfter the view returns to
        // its own alpha afterwards, which gives a short flash.
        final AlphaAnimation alpha = new AlphaAnimation(0, 0.7f);
        alpha.setDuration(40); // Make animation instant
        alpha.setInterpolator(new LinearInterpolator());
        alpha.setRepeatCount(0); // Do not repeat the animation

        view.startAnimation(alpha);
    }

    /**
     * Setup default flash case ON is not available
     */
    private void setupFlashDefault(NavDrawerListAdapter adapter, int position) {
        // Only updates the drawer icon. Camera parameters are not changed here. A missing flash
        // mode or an empty or null supported list shows the off icon, and a RuntimeException from
        // getParameters is logged and ignored.
        if (mCamera != null) {
            try {
                Camera.Parameters param = mCamera.getParameters();

                List<String> supportedFlash = param.getSupportedFlashModes();
                // Set default state for Flash only if flash is available
                if (param.getFlashMode() == null || supportedFlash == null || supportedFlash.isEmpty()) {
                    updateFlashIcon(Camera.Parameters.FLASH_MODE_OFF, adapter, position);
                } else {
                    updateFlashIcon(param.getFlashMode(), adapter, position);
                }
            } catch (RuntimeException e) {
                Log.d(TAG, "Error trying to set camera flash: " + e.getMessage());
            }
        }
    }

    /**
     * Toggle the flash
     */
    private void changeFlash(NavDrawerListAdapter adapter, int position) {
        // Advances to the next supported mode, wrapping around. With supported modes [off, auto,
        // on, torch] and current "on" (index 2), the result is torch (index 3). From torch, (3 +
        // 1) % 4 = 0 gives off. An unknown current mode has index -1, so it yields the first
        // entry. A null camera ends in the catch and is only logged.
        try {
            Camera.Parameters param = mCamera.getParameters();
            // Set default state for Flash
            String currentFlash = param.getFlashMode() == null ? Camera.Parameters.FLASH_MODE_OFF : param.getFlashMode();
            List<String> supportedFlash = param.getSupportedFlashModes();

            if (supportedFlash != null) {
                String newFlash = supportedFlash.get((supportedFlash.indexOf(currentFlash) + 1) % supportedFlash.size());
                setupFlash(newFlash, adapter, position, false);
            }
        } catch (Exception e) {
            Log.d(TAG, "Error trying to change flash mode: " + e);
        }
    }

    /**
     * Set the flash icon to the given setting
     */
    private void updateFlashIcon(String type, NavDrawerListAdapter adapter, int position) {
        // Red-eye shows the red icon with the "on" title. A mode that matches no case leaves the
        // item unchanged, but the adapter is still notified.
        NavDrawerItem item = (NavDrawerItem) adapter.getItem(position);
        switch (type) {
            case Camera.Parameters.FLASH_MODE_AUTO:
                item.setIcon(R.drawable.ic_flash_auto);
                item.setTitle(getString(R.string.flash_auto));
                break;
            case Camera.Parameters.FLASH_MODE_RED_EYE:
                item.setIcon(R.drawable.ic_flash_red);
                item.setTitle(getString(R.string.flash_on));
                break;
            case Camera.Parameters.FLASH_MODE_ON:
                item.setIcon(R.drawable.ic_flash);
                item.setTitle(getString(R.string.flash_on));
                break;
            case Camera.Parameters.FLASH_MODE_TORCH:
                item.setIcon(R.drawable.ic_flash_torch);
                item.setTitle(getString(R.string.flash_torch));
                break;
            case Camera.Parameters.FLASH_MODE_OFF:
                item.setIcon(R.drawable.ic_flash_off);
                item.setTitle(getString(R.string.flash_off));
                break;
        }

        adapter.updateItem(item, position);
        adapter.notifyDataSetChanged();
    }

    /**
     * Set the flash to the given settings
     */
    private boolean setupFlash(String type, NavDrawerListAdapter adapter, int position, boolean isDefault) {

        boolean isSettedup = false;

        // Set Flash
        if (mCamera != null) {
            Camera.Parameters param = mCamera.getParameters();
            List<String> supportedFlash = param.getSupportedFlashModes();

            if (supportedFlash.contains(type)) {
                NavDrawerItem item = (NavDrawerItem) adapter.getItem(position);

                if (supportedFlash.contains(type)) {
                    updateFlashIcon(type, adapter, position);
                    param.setFlashMode(type);
                    adapter.updateItem(item, position);
                    adapter.notifyDataSetChanged();
                    mCamera.setParameters(param);
                    isSettedup = true;
                } else if (!isDefault) {
                    String defaultFlash = supportedFlash.get(0);
                    isSettedup = setupFlash(defaultFlash, adapter, position, true);
                }
            } else {
                Log.e(TAG, String.format("Impossible possible to set this flash mode: %s in the camera", type));
            }
        } else {
            Log.e(TAG, String.format("No camera available for setting the flash mode: %s", type));
        }

        return isSettedup;
    }

    /**
     * Used to hide the status bar
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Fullscreen is applied again on every focus change, gaining or losing, from Jelly Bean
        // on.
        View decorView = getWindow().getDecorView();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    @Override
    protected void onResume() {
        // The order is: start the orientation listener, set up the tutorial, open the camera and
        // attach a preview if none is open, apply preferences and the flash icon, resume any
        // pending tutorial step, and finally schedule the unfinished-project check.
        Log.d(TAG, "onResume() called with: " + "");
        super.onResume();

        if (mOrientationLayoutListener != null) {
            mOrientationLayoutListener.enable();
        }

        CameraTutorial.setupCameraTutorial(this);

        // The camera is opened only when CAMERA is granted. Without a camera the method returns
        // here, which also skips the preference reads, the flash reset, the pending tutorial step
        // and the unfinished-project check.
        if (mCamera == null) {
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                // Create an instance of Camera
                mCamera = CameraHelper.getCameraInstance(mCurrentCameraId);
            }
            if (mCamera == null) {
                // Without camera we cannot continue
                return;
            }

            DrawingView focusRect = (DrawingView) findViewById(R.id.drawing_surface);

            // Create our Preview view and set it as the content of our activity.
            mPreview = new CameraPreviewView(this, mCamera, focusRect, mCurrentCameraId);
            mPreview.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            RelativeLayout preview = (RelativeLayout) findViewById(R.id.camera_preview);
            preview.addView(mPreview);

            addDoubleTapRecognizer(mPreview);
        }
        // SHOW/HIDE grid from preference
        if (mSharedPref.getBoolean("SHARED_PREFERENCE_GRID", false)) {
            mGridSurface.setVisibility(View.VISIBLE);
        } else {
            mGridSurface.setVisibility(View.GONE);
        }

        // set camera quality
        if (mSharedPref.getBoolean("SHARED_PREFERENCE_HD_QUALITY", true)) {
            if (CamcorderProfile.hasProfile(mCurrentCameraId, CamcorderProfile.QUALITY_1080P)) {
                mCameraQuality = CamcorderProfile.QUALITY_1080P;
            } else {
                mCameraQuality = CamcorderProfile.QUALITY_HIGH;
            }
        } else {
            if (CamcorderProfile.hasProfile(mCurrentCameraId, CamcorderProfile.QUALITY_480P)) {
                mCameraQuality = CamcorderProfile.QUALITY_480P;
            } else {
                mCameraQuality = CamcorderProfile.QUALITY_LOW;
            }
        }

        // RESET the mode in setting flash
        setupFlashDefault(mAdapter, FLASH_INDEX);

        // The tutorial state decides what follows a grant. WELCOME, SENSOR and FLAG only dismiss
        // the loading dialog. RECORD simulates a record click once the camera is ready. MEDIA
        // opens the media library. Any other state only dismisses the dialog and then continues to
        // the unfinished-project check, which the returning cases skip.
        if (mHasPendingActionAfterPermission) {
            mHasPendingActionAfterPermission = false;
            switch (CameraTutorial.getTutorialState()) {
                case WELCOME:  // After summary
                case SENSOR:
                case FLAG:
                    if (mPendingActionDialog != null && mPendingActionDialog.isShowing()) {
                        mPendingActionDialog.dismiss();
                    }
                    return; // Not simulate next step
                case RECORD: {
                    final ImageButton record = (ImageButton) findViewById(R.id.bt_record);
                    final Handler handler = mPendingActionHandler;
                    Runnable action = new Runnable() {
                        @Override
                        public void run() {
                            // Check if the recorder prepared:
                            try {
                                // getParameters throws a RuntimeException while the camera is not
                                // usable. That is caught below and retried 200 ms later, as is a
                                // preview that is not active yet.
                                mCamera.getParameters();
                                Log.d(TAG, "Simulate the record button click");
                                if (mPreview.isPreviewActive()) {
                                    if (mPendingActionDialog != null && mPendingActionDialog.isShowing()) {
                                        mPendingActionDialog.dismiss();
                                    }
                                    mPendingRecordAction = null;
                                    // performClick runs the record listener, which calls
                                    // askPermission again. Now that everything is granted, it goes
                                    // straight to recording.
                                    record.performClick();
                                } else {
                                    Log.d(TAG, "Camera not ready");
                                    handler.postDelayed(this, 200);
                                }

                            } catch (RuntimeException ex) {
                                Log.d(TAG, "Camera parameters not ready", ex);
                                handler.postDelayed(this, 200);
                            }
                        }
                    };
                    // The runnable is stored so onPause can cancel its retries. The first attempt
                    // runs synchronously.
                    mPendingRecordAction = action;
                    action.run();
                }
                return; // Not simulate next step
                case MEDIA: // After record
                    if (mPendingActionDialog != null && mPendingActionDialog.isShowing()) {
                        mPendingActionDialog.dismiss();
                    }
                    launchMediaSelectionActivity(true);
                    return; // Not simulate next step
            }
            if (mPendingActionDialog != null && mPendingActionDialog.isShowing()) {
                mPendingActionDialog.dismiss();
            }
        }
        
        // One second later, UnfinishedProjectChecker looks for a previous unfinished session.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Check if there is a previous session unfinished
                new UnfinishedProjectChecker(CameraActivity.this).execute();
            }
        }, 1000);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_TUTORIAL_ASK_MULTIPLE_PERMISSIONS: {
                // Granted entries are removed from the list that askPermission already pruned. For
                // example, if CAMERA and RECORD_AUDIO were asked and only camera was granted,
                // [RECORD_AUDIO] remains, the audio toast is shown and no pending step is set.
                mTutorialAskingPermission = false;
                for (int i = 0; i < permissions.length; i++) {
                    if (mRequestTutorialPermissions.contains(permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        mRequestTutorialPermissions.remove(permissions[i]);
                    }
                }
                if (mRequestTutorialPermissions.size() != 0) {
                    String message = getResources().getString(R.string.permission_missing);
                    // The first remaining permission picks the message. READ_EXTERNAL_STORAGE and
                    // any other entry keep the generic permission_missing text.
                    switch (mRequestTutorialPermissions.get(0)) {
                        case Manifest.permission.CAMERA:
                            message = getResources().getString(R.string.permission_needed_camera);
                            break;
                        case Manifest.permission.RECORD_AUDIO:
                            message = getResources().getString(R.string.permission_needed_audio);
                            break;
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            message = getResources().getString(R.string.permission_needed_storage);
                            break;
                    }
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                // With everything granted, the pending flag and a loading dialog are left for the
                // following onResume to finish the tutorial step.
                mHasPendingActionAfterPermission = true;
                // Continue with the action check pending step
                mPendingActionDialog = ProgressDialog.show(this, "",
                        getResources().getString(R.string.loading), true);
            }
            break;
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                // All four permissions start as granted, so any that were not part of this request
                // count as granted before the actual results overwrite them. Location is never
                // checked below, so denying only location produces no message.
                Map<String, Integer> perms = new HashMap<String, Integer>();
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }
                if (perms.get(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        || perms.get(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                        || perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    String message = getResources().getString(R.string.permission_missing);
                    // The message names the first denied permission, checked in the order camera,
                    // audio, storage.
                    if (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                        message = getResources().getString(R.string.permission_needed_camera);
                    } else if (perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                        message = getResources().getString(R.string.permission_needed_audio);
                    } else if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                        message = getResources().getString(R.string.permission_needed_storage);
                    }
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    // Re-runs the whole request while camera, audio or storage is still denied and
                    // can still be asked for.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
                            || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)
                            || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        preparePermissionePermission();
                    }
                }
            }
            break;
            default:
                // Other request codes go to the base activity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // These steps are skipped while a tutorial permission request is pending, so the pause
        // caused by the permission dialog keeps the camera and tutorial state.
        if (!mTutorialAskingPermission) {
            // Stop recording video if is running
            mStopRecordingButton.performClick();

            // Release the preview_frame of the camera
            if (mPreview != null) {
                RelativeLayout preview = (RelativeLayout) findViewById(R.id.camera_preview);
                preview.removeView(mPreview);
            }

            // Release camera
            releaseMediaRecorder();
            releaseCamera();
            isTakingPicture.set(false);

            // The stop handler has usually already unregistered the receiver and set it to null.
            // The catch covers a receiver that is set but no longer registered.
            if (mBroadcastReceiver != null) {
                try {
                    unregisterReceiver(mBroadcastReceiver);
                } catch (IllegalArgumentException e) {
                    // Receiver was already unregistered
                }
            }
            // Reset the tuto state:
            CameraTutorial.resetTutorialState();
        }

        // The orientation listener is disabled on every pause, including one caused by a
        // permission dialog.
        if (mOrientationLayoutListener != null) {
            mOrientationLayoutListener.disable();
        }

        // Cancels any pending 200 ms retry of the simulated record click so it cannot fire while
        // paused.
        if (mPendingRecordAction != null) {
            mPendingActionHandler.removeCallbacks(mPendingRecordAction);
            mPendingRecordAction = null;
        }

        CameraTutorial.activityPaused();

        // Close dialog if exists
        if (mPendingActionDialog != null && mPendingActionDialog.isShowing()) {
            mPendingActionDialog.dismiss();
        }
    }

    /**
     * Clear any existing preview_frame / camera binding and surface and camera on the device.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            //PreviewCallback have to be set to null to
            //prevent memory leakage.
            mCamera.setPreviewCallback(null);

            mCamera.release(); // Release reference to camera

            mCamera = null;

            // mPreview must exist whenever a camera is open, since it is dereferenced here.
            // onResume, switchCamera and prepareVideoRecorder each create or keep a preview view
            // whenever they open a camera.
            mPreview.updateCamera(null);
        }
    }

    /**
     * Clear any existing preview_frame / camera recorder binding and surface and camera on the device.
     */
    private void releaseMediaRecorder() {
        // reset clears the configuration before release. Setting the field to null makes every
        // later isRecording check treat the screen as not recording.
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();   // Clear recorder configuration
            mMediaRecorder.release(); // Release the recorder object
            mMediaRecorder = null;
        }
    }

    /**
     * Prepare the {@code mMediaRecorder} to record video to {@code filename}
     */
    private boolean prepareVideoRecorder(String filename) {

        // If the camera was released, for example after a switch that failed to open the new
        // camera, it is reopened and a preview view is created or updated. Then the camera is
        // unlocked for a new recorder, and sources, profile, output file, preview surface and
        // orientation hint are set before prepare. MediaRecorder needs its sources set before
        // setProfile, and everything configured before prepare.
        boolean prepared = false;

        if (mCamera == null) {
            // Create an instance of Camera
            mCamera = CameraHelper.getCameraInstance(mCurrentCameraId);
            if (mCamera == null) {
                // Without camera we cannot record
                return prepared;
            }
            if (mPreview == null) {
                DrawingView focusRect = (DrawingView) findViewById(R.id.drawing_surface);

                // Create our Preview view and set it as the content of our activity.
                mPreview = new CameraPreviewView(this, mCamera, focusRect, mCurrentCameraId);

                mPreview.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));
                RelativeLayout previewLayout = (RelativeLayout) findViewById(R.id.camera_preview);
                previewLayout.addView(mPreview);
                //this will add the recognizer again
                addDoubleTapRecognizer(mPreview);
            } else {
                mPreview.updateCamera(mCamera);
            }
        }

        // A new recorder is made on every call. The previous one was already released by the stop
        // handler, onPause or a failed prepare.
        mMediaRecorder = new GraavaMediaRecorder(this);

        try {
            // Unlock camera for recording the video
            mCamera.unlock();
        } catch (Exception e) {
            // Capture exception of type: Fail to connect to camera service
            Log.e(TAG, "prepareVideoRecorder: Unable to unlock the camera", e);
            // An unlock failure, such as losing the camera service, releases the new recorder and
            // returns false.
            releaseMediaRecorder();
            return prepared;
        }

        // Step 2: Set sources
        mMediaRecorder.setCamera(mCamera);
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);


        CamcorderProfile camProfile = null;

        // Step 3: Set a CamcorderProfile
        try {
            // If the chosen quality cannot be loaded, QUALITY_LOW is tried. If that also fails,
            // camProfile stays null and the method returns false without calling prepare.
            camProfile = CamcorderProfile.get(mCurrentCameraId, mCameraQuality);
        } catch (Exception e) {
            Log.e(TAG, "prepareVideoRecorder: Error on get camera profile", e);
            try {
                // Fallback to low profile
                camProfile = CamcorderProfile.get(mCurrentCameraId, CamcorderProfile.QUALITY_LOW);
            } catch (Exception ex) {
                // Vain attempt
                Log.e(TAG, "prepareVideoRecorder: Fallback to LOW profile failed", ex);
            }
        }
        if (camProfile != null) {
            mMediaRecorder.setProfile(camProfile);

            // Step 4: Set the video filename
            mMediaRecorder.setOutputFile(filename);

            // Step 5: Set the preview_frame output
            mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());

            // Set the orientation of the saved video from the camera and the device orientation
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(mCurrentCameraId, info);
            // The hint combines the camera id with the device orientation in degrees, which
            // getLastOrientation reports as 0, 90, 180 or 270.
            mMediaRecorder.setOrientationHint(CameraHelper.getSavingOrientation(mCurrentCameraId, mOrientationLayoutListener.getLastOrientation()));

            // Step 6: Prepare configured MediaRecorder
            try {
                mMediaRecorder.prepare();
                // True is returned only when prepare succeeds. Either exception releases the
                // recorder and returns false.
                prepared = true;
            } catch (IllegalStateException e) {
                Log.d(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
                releaseMediaRecorder();
            } catch (IOException e) {
                Log.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
                releaseMediaRecorder();
            }
        }
        return prepared;
    }

    /**
     * Check if the device can use the camera
     *
     * @param context The running context of the application
     */
    private boolean checkCameraHardware(Context context) {
        // FEATURE_CAMERA refers to a camera facing away from the screen, so a device with only a
        // front camera reports false.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Launch activity to open the media file directory and keep it in the historic when is needed
     */
    private void launchMediaSelectionActivity(boolean keepInTheHistoric) {
        Intent intent = new Intent(this, MediaLibraryActivity.class);
        startActivity(intent);
        // Passing false finishes this activity, so back does not return to it.
        if (!keepInTheHistoric) {
            finish();
        }
    }

    private boolean addPermission(List<String> permissionsList, String permission) {
        // Returns false only when the permission is missing and a rationale should be shown. A
        // permission that is missing without a rationale, such as one never asked or one set to
        // never ask again, is still added but returns true, and a granted one returns true without
        // being added.
        if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                return false;
        }
        return true;
    }

    /**
     * Used to simulate the click on the Rec button.
     */
    public void setTutorialOnRecordClicked(CameraTutorial.OnTutorialListener onTutorialListener) {
        this.onTutorialListener = onTutorialListener;
    }

    public void setTutorialFlagReleased(CameraTutorial.OnTutorialListener onTutorialFlagReleased) {
        // Used to simulate the release of the button
        this.onTutorialFlagReleased = onTutorialFlagReleased;
    }

    public void setTutorialLaunchMediaLibrary(CameraTutorial.OnTutorialListener onTutorialLaunchMediaLibrary) {
        // Used to simulate the click on the media library button
        this.onTutorialLaunchMediaLibrary = onTutorialLaunchMediaLibrary;
    }

    /**
     * Change when the tutorial is running
     */
    public void setTutorialActive(boolean state) {
        // Set by the tutorial. While true, recordings go to the cache directory, flag releases
        // write no file, and the wall tip stays hidden.
        mTutorialActive = state;
    }

    /**
     * Mutates the caller's list by removing what is already granted, and keeps that same list for
     * the result handler. It returns true only when a request was sent, and callers then skip
     * their action. For example, [CAMERA, RECORD_AUDIO] with camera granted requests only
     * RECORD_AUDIO and returns true.
     */
    public boolean askPermission(List<String> listOfPermissions) {
        boolean isAskingPermission = false;

        mRequestTutorialPermissions = listOfPermissions;

        List<String> grantedPermissions = new ArrayList<String>();
        for (String permission : listOfPermissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                grantedPermissions.add(permission);
            }
        }
        // Remove granted permission from the list
        listOfPermissions.removeAll(grantedPermissions);

        // Check if there are permission to be granted
        if (!listOfPermissions.isEmpty()) {
            // The flag is set before the request so that the pause the dialog causes keeps the
            // camera open.
            mTutorialAskingPermission = true;
            ActivityCompat.requestPermissions(this, listOfPermissions.toArray(new String[listOfPermissions.size()]),
                    REQUEST_CODE_TUTORIAL_ASK_MULTIPLE_PERMISSIONS);
            isAskingPermission = true;
        }
        return isAskingPermission;
    }

    /**
     * Used to hide the popup when the tutorial is shown
     **/
    public void hideTipBalloonIfVisible() {
        // The tooltip object is kept after hiding, so showTipBalloonIfHidden can show it again.
        if (tooltipView != null) {
            tooltipView.hide();
        }
    }

    public void showTipBalloonIfHidden() {
        if (tooltipView != null) {
            tooltipView.show();
        }
    }

    private void showTipBalloonIfNeeded() {
        // The tip is shown only outside the tutorial and when TipsManager allows the wall tip. It
        // is built once, anchored below the wall button, closes on a touch inside, and is reused
        // on later calls.
        if (!mTutorialActive && TipsManager.getInstance().shouldShowWallTip(this)) {
            if (tooltipView == null) {
                tooltipView = Tooltip.make(
                        this,
                        new Tooltip.Builder()
                                .anchor(mWallButton, Tooltip.Gravity.BOTTOM)
                                .fitToScreen(true)
                                .closePolicy(Tooltip.ClosePolicy.TOUCH_INSIDE_CONSUME, 0)
                                .text(getResources(), R.string.wall_discover_tip)
                                .withArrow(true)
                                .withStyleId(R.style.ToolTipLayoutGraavaStyle)
                                .withOverlay(false)
                                .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
                                .build());
            }
            tooltipView.show();
        }
    }
}
