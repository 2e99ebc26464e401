/*
 * Exercises CameraActivity on Robolectric's camera, recorder, media scanner and location shadows.
 * setUp waits for the application's start work, grants camera, audio, storage and location
 * permissions, declares a back camera mounted at 90 degrees with a high-quality recording profile,
 * and marks sign-in skipped and the tutorial done, so the activity opens on the camera. Tests read
 * private fields of the activity by reflection (mPicture, mCamera, mMediaRecorder, tooltipView),
 * so renaming them breaks these tests. Background work that writes files is awaited with
 * idleUntil, which idles the main looper between short sleeps. The nested location shadow,
 * registered through @Config, replaces Robolectric's GpsStatus listener registration.
 */
package com.allevan.graava.camera;

import static android.content.Context.LOCATION_SERVICE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.allevan.graava.Graava;
import com.allevan.graava.R;
import com.allevan.graava.session.Session;
import com.allevan.graava.utils.CameraHelper;
import com.allevan.graava.utils.GraavaMediaRecorder;
import com.allevan.graava.views.activities.CameraActivity;
import com.allevan.graava.views.components.NavDrawerItem;
import com.allevan.graavaengine.services.SensorService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** The camera screen on Robolectric's camera and recorder: photo, recording, drawer flash, unfinished project. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.ShadowTargetLocationManager.class)
public class CameraActivityTest {
    /** As on a phone, the GpsStatus APIs fail only for apps targeting 30 or later (Robolectric's looks at the device's level). */
    @Implements(LocationManager.class)
    public static class ShadowTargetLocationManager extends ShadowLocationManager {
        /**
         * Registration fails when the app's own targetSdkVersion is R (30) or later. Otherwise the
         * listener goes into the parent shadow's private gpsStatusListeners set, so
         * getGpsStatusListeners reports it as usual.
         */
        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R) {
                throw new UnsupportedOperationException("GpsStatus APIs not supported");
            }
            // Reached through reflection because the set is private in ShadowLocationManager; it
            // being a set means the same listener added twice counts once.
            return ReflectionHelpers.<Set<GpsStatus.Listener>>getField(this, "gpsStatusListeners").add(listener);
        }
    }

    /**
     * Set in setUp for each test.
     */
    private Application app;

    @Before
    public void setUp() throws InterruptedException {
        app = RuntimeEnvironment.getApplication();
        // Waits at most about 5 s and does not fail on timeout.
        idleUntil(Graava::isInitialized); // the app's start work, which the camera screen waits for
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Without the camera feature, the activity would not be on the camera path the tests
        // expect.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // A back camera mounted at 90 degrees; the photo test expects the EXIF rotation that
        // follows from this mounting.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, back);
        // A QUALITY_HIGH profile for camera 0, 1920x1080 at 30 frames per second, so the recorder
        // can be configured when recording starts.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(10,
                CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                8000000, 30, 1920, 1080, MediaRecorder.AudioEncoder.AAC, 128000, 48000, 2));
        // past sign-in and the tutorial, straight to the camera
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("IS_LOGIN_SKIPPED", true).commit();
        // Set on the Session class rather than in preferences, alongside the skip flag above.
        Session.setSkipTutorial(true);
    }

    @Test
    public void pictureCallbackBytesLandAsJpegTurnedForTheBackCamera() throws Exception {
        // Each test builds its own camera screen; nothing is shared between tests.
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 64x48 JPEG made on the host with ImageIO; reading a width of 64 back later shows the
        // pixels were saved unrotated, since a 90-degree pixel rotation would give 48.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);

        // The activity's own picture callback is invoked directly, as the camera would call it,
        // with the test bytes.
        Camera.PictureCallback callback = ReflectionHelpers.getField(activity, "mPicture");
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        callback.onPictureTaken(jpeg.toByteArray(), camera);
        // The saved file is handed to the media scanner, whose shadow records the path; the wait
        // covers the save off the main thread.
        idleUntil(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());

        // The only path recorded so far is the first picture.
        File picture = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertTrue(picture.getParent(), picture.getParent().endsWith(CameraHelper.GRAAVA_PICTURE_FOLDER));
        assertEquals(64, ImageIO.read(picture).getWidth());
        // upright device, camera mounted at 90 degrees
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90,
                new ExifInterface(picture.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));

        // two more within one second: each gets a file of its own
        callback.onPictureTaken(jpeg.toByteArray(), camera);
        callback.onPictureTaken(jpeg.toByteArray(), camera);
        // Three distinct paths prove the two quick captures did not overwrite the first file.
        idleUntil(() -> ShadowMediaScannerConnection.getSavedPaths().size() == 3);
        assertEquals(3, ShadowMediaScannerConnection.getSavedPaths().size());
    }

    @Test
    public void recordingLeavesTheVideoPathWithItsMetaAndFlagsFiles() throws Exception {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // The record button starts recording, and the recorder field is read right after the
        // click.
        activity.findViewById(R.id.bt_record).performClick();
        GraavaMediaRecorder recorder = ReflectionHelpers.getField(activity, "mMediaRecorder");
        assertTrue(recorder.isRecording());
        // The path of the video being written, checked to sit in the movie folder.
        String video = recorder.getOutputFile();
        assertTrue(video, new File(video).getParent().endsWith(CameraHelper.GRAAVA_MOVIE_FOLDER));

        // the sensor service the recorder started writes the .meta file
        Intent sensor;
        // Drains started services until SensorService appears; if none of the queued starts is
        // SensorService, getNextStartedService returns null and the loop throws
        // NullPointerException.
        do {
            sensor = shadowOf(app).getNextStartedService();
        } while (!sensor.getComponent().getClassName().equals(SensorService.class.getName()));
        // Creating the service and running one start command makes it register a GPS status
        // listener through the shadow above.
        Robolectric.buildService(SensorService.class, sensor).create().startCommand(0, 1);
        // Exactly one listener: the service registered once, and the app's target SDK is below R,
        // or the shadow would have thrown.
        assertEquals(1, shadowOf((LocationManager) app.getSystemService(LOCATION_SERVICE)).getGpsStatusListeners().size());

        // a flag held for 1.5 s (the clock moves without running the timeline's animation frames)
        View flag = activity.findViewById(R.id.bt_flag_video);
        // Both events carry event time 0, so the 1.5 s hold shows only through the advanced system
        // clock.
        flag.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        flag.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));

        activity.findViewById(R.id.bt_stop_recording).performClick();
        assertFalse(recorder.isRecording());
        // Stopping the recording also stops the sensor service started with it.
        assertEquals(SensorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        String base = FilenameUtils.getBaseName(video);
        // Side files share the video's base name in the app's files directory: a video named X.mp4
        // yields X.flags and X.meta.
        File flags = new File(app.getFilesDir(), base + ".flags");
        // The flags file is written after stopping, so the test waits until it has content.
        idleUntil(() -> flags.length() > 0);
        String flagLine = FileUtils.readFileToString(flags, StandardCharsets.UTF_8).trim();
        // The line must end in a space and a duration of 1.5 plus two digits, e.g. "... 1.500";
        // what comes before is not checked.
        assertTrue(flagLine, flagLine.matches(".* 1\\.5\\d\\d"));
        assertTrue(new File(app.getFilesDir(), base + ".meta").exists());
    }

    @Test
    public void wallTipStaysHiddenOnceTheWallButtonWasTapped() {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // Runs posts delayed up to 2 s, by which time the tip has been shown.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(tipShown(activity));
        // Tapping the wall button hides the tip at once.
        activity.findViewById(R.id.bt_wall).performClick();
        assertFalse(tipShown(activity));
        // the drawer opens and closes on the same screen
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(getMainLooper()).idle();
        drawer.closeDrawer(GravityCompat.START, false);
        shadowOf(getMainLooper()).idle();
        assertFalse(tipShown(activity));

        // A fresh camera screen gets the same 2 s, yet never creates the tip view, so the tap
        // outlives the first activity.
        activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(ReflectionHelpers.getField(activity, "tooltipView"));
    }

    private static boolean tipShown(CameraActivity activity) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the tip text, ignoring case,
        // anywhere in the window.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.wall_discover_tip), View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @Test
    public void drawerFlashRowCyclesTheCameraFlashMode() {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        ListView drawer = activity.findViewById(R.id.left_drawer);
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        // Robolectric's camera supports auto, on, off and starts at auto
        assertEquals(activity.getString(R.string.flash_auto), ((NavDrawerItem) drawer.getAdapter().getItem(1)).getTitle());

        // The order each click is expected to step through from auto: on, then off, then back to
        // auto.
        String[] modes = {Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_AUTO};
        int[] titles = {R.string.flash_on, R.string.flash_off, R.string.flash_auto};
        for (int i = 0; i < modes.length; i++) {
            // Row 1 is the flash row; clicking it changes the camera's mode and the row's title
            // together.
            drawer.performItemClick(null, 1, 1);
            // Read from the live camera parameters, so the mode must really have been applied, not
            // only relabelled.
            assertEquals(modes[i], camera.getParameters().getFlashMode());
            assertEquals(activity.getString(titles[i]), ((NavDrawerItem) drawer.getAdapter().getItem(1)).getTitle());
        }
    }

    @Test
    public void savedSessionIsOfferedForRestoreAndCancelDeletesIt() throws Exception {
        // The location in the app's files directory where a saved session is expected.
        File saved = new File(app.getFilesDir(), "session.parcel");
        // Saving completes in the background, so the test waits for the file before building the
        // screen.
        new Session().saveToFile(app, true);
        idleUntil(saved::exists);

        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // the checker runs one second after the camera screen resumes
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The dialog may be created on a background path, so the test keeps idling until one
        // exists.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.project_found_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button is the restore choice; only the negative one is pressed here.
        assertEquals(activity.getString(R.string.restore), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Cancel removes the saved session, which the test then waits for, since deletion need not
        // be immediate.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil(() -> !saved.exists());
        assertFalse(saved.exists());
        assertFalse(dialog.isShowing());
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times, about 5 s, sleeping first so background threads progress and
        // then idling the main looper to run what they posted. It returns quietly on timeout, so
        // callers assert the outcome afterwards.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }
}
