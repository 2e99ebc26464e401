/*
 * Robolectric tests of the media library activity. FakeMediaStore, registered under MediaStore's
 * authority, supplies the device rows, and ShadowMediaMetadataRetriever supplies the two videos'
 * durations. The tests check grouping by day and by month, and the minimum-length rule that
 * decides whether the wheel fragment opens. That rule is also checked when the activity is
 * recreated or stopped while the selection loads. The wheel tests open the activity in edit-music
 * mode with a session of five photos and a 20 s WAV. They check that a drag on the waveform moves
 * the session's music start after a pause and resume, or after the same song is picked again.
 * loadedLibrary waits until the device media are grouped, and wheelSession reads the Session from
 * the wheel fragment's arguments.
 */
package com.allevan.graava.media;

import static com.allevan.graava.login.LoginTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.TextView;

import com.allevan.graava.R;
import com.allevan.graava.model.media.LibraryMediaItem;
import com.allevan.graava.session.Session;
import com.allevan.graava.uiModel.media.GroupOrganizationType;
import com.allevan.graava.uiModel.media.UIMediaGroup;
import com.allevan.graava.uiModel.music.MusicFromUser;
import com.allevan.graava.views.activities.MediaLibraryActivity;
import com.allevan.graava.views.components.waveform.view.WaveformView;
import com.allevan.graava.views.fragments.MediaLibraryFragment;
import com.allevan.graava.views.fragments.WheelFragment;
import com.allevan.graava.views.fragments.medialibrary.ListGroupMediaFragment;
import com.allevan.graavaengine.model.EngineMedia;

import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Picking device media: the MediaStore rows grouped by day or month, and the rule that a selection must last 7 s (a
 * photo counts 2 s) before the wheel opens; on the wheel, the song's start dragged on its waveform.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaLibraryActivityTest {
    private static final long MAY_10 = 1462874400L; // 2016-05-10 10:00 UTC, in seconds like date_added
    /**
     * One day in seconds, 86400, used to place a video two days before the constant.
     */
    private static final long DAY = 24 * 3600;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** MediaStore's files table: a photo and a 3 s video of May 10, a 4 s video of May 8; newest first. */
    public static class FakeMediaStore extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor keeps only the requested columns; RowBuilder.add skips any named column
            // that is not in the projection.
            MatrixCursor rows = new MatrixCursor(projection);
            // Media types 3 and 1 are MediaStore's video and image values; this video is 1800 s
            // (half an hour) after the photo, on the same day, so it comes first.
            addRow(rows, "3", 3, "/sdcard/DCIM/harbour.mp4", MAY_10 + 1800);
            addRow(rows, "2", 1, "/sdcard/DCIM/beach.jpg", MAY_10);
            addRow(rows, "1", 3, "/sdcard/DCIM/hike.mp4", MAY_10 - 2 * DAY);
            return rows;
        }

        /**
         * Static, so the subclass below can build its rows with it.
         */
        private static void addRow(MatrixCursor rows, String id, int mediaType, String path, long dateAdded) {
            MatrixCursor.RowBuilder row = rows.newRow();
            row.add(MediaStore.Files.FileColumns._ID, id).add(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType)
                    .add(MediaStore.Files.FileColumns.DATA, path).add(MediaStore.Files.FileColumns.DATE_ADDED, dateAdded);
        }

        /**
         * onCreate returns true so the provider is usable; the write methods do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    /** A photo taken now and one taken in the same month a year earlier. */
    public static class ThisMonthAndAYearAgoMediaStore extends FakeMediaStore {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor rows = new MatrixCursor(projection);
            // Seconds from now, and the same moment one year earlier, which always falls in the
            // same calendar month of the previous year.
            FakeMediaStore.addRow(rows, "2", 1, "/sdcard/DCIM/now.jpg", DateTime.now().getMillis() / 1000);
            FakeMediaStore.addRow(rows, "1", 1, "/sdcard/DCIM/a_year_ago.jpg", DateTime.now().minusYears(1).getMillis() / 1000);
            return rows;
        }
    }

    @Test
    public void groupedDeviceMediaGoToTheWheelOnlyWhenTheyLastSevenSeconds() throws Exception {
        // The provider and the durations are in place before the activity is built, as the library
        // loads from them.
        fakeMediaStoreWithVideos();

        MediaLibraryActivity activity = Robolectric.buildActivity(MediaLibraryActivity.class).setup().get();
        ListGroupMediaFragment myLibrary = loadedLibrary(activity);

        List<UIMediaGroup> days = myLibrary.getListOfMediaGroups(GroupOrganizationType.BY_DAY);
        // Two day groups: the two items of the later day together, and the video two days earlier
        // on its own.
        assertEquals(2, days.size());
        assertEquals(2, days.get(0).getNumberOfMediaOnGroup());
        // Within a day the newest item comes first, as the provider's order has it.
        assertEquals("/sdcard/DCIM/harbour.mp4", days.get(0).getItem(0).getFilePath());
        assertEquals("/sdcard/DCIM/beach.jpg", days.get(0).getItem(1).getFilePath());
        assertEquals("/sdcard/DCIM/hike.mp4", days.get(1).getItem(0).getFilePath());

        // May 10 alone: 3 s of video and a photo's 2 s are too short
        myLibrary.selectMediaGroup(days.get(0));
        // Worked rule: a 3000 ms video plus a photo counted as 2000 ms makes 5000 ms, under 7000,
        // so the press is refused.
        activity.findViewById(R.id.floating_button).performClick();
        // The refusal appears asynchronously, so the test waits for an AlertDialog.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.processing_length_is_too_short),
                ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        // No wheel fragment was added by the refused press.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(WheelFragment.NAME));
        // Dismissed so the next press starts with no refusal on screen.
        refusal.dismiss();

        // with May 8's 4 s video: 9 s, on to the wheel with the three items
        myLibrary.selectMediaGroup(days.get(1));
        // Now 3000 + 2000 + 4000 = 9000 ms, at least 7000, so the wheel opens.
        activity.findViewById(R.id.floating_button).performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(WheelFragment.NAME) != null);
        Fragment wheel = activity.getSupportFragmentManager().findFragmentByTag(WheelFragment.NAME);
        // The wheel receives the Session through its arguments under the activity's session key.
        Session session = wheel.getArguments().getParcelable(MediaLibraryActivity.BUNDLE_ARG_SESSION);
        assertEquals(3, session.getSelectedMediaItems().size());
        assertEquals(9000, session.getDurationOfSelectedItems());
        assertTrue(wheel.isAdded());
    }

    // turned while the selection loads, the library takes the selection anew; stopped while it loads, the wheel awaits the return
    @Test
    public void selectionReachesTheWheelAfterATurnOrAStopWhileItLoads() throws Exception {
        fakeMediaStoreWithVideos();
        ActivityController<MediaLibraryActivity> controller = Robolectric.buildActivity(MediaLibraryActivity.class).setup();

        selectEveryDayAndGoOn(controller.get());
        // The recreate happens while the first selection loads, and the new instance gets a fresh
        // selection and press.
        controller.recreate();
        selectEveryDayAndGoOn(controller.get());
        // Stopped while loading: the wheel fragment is still added while the activity is stopped,
        // which the wait confirms.
        controller.pause().stop();
        waitUntil(() -> controller.get().getSupportFragmentManager().findFragmentByTag(WheelFragment.NAME) != null);
        controller.start().resume();

        // isVisible needs the fragment added and its view shown, which only holds after start and
        // resume.
        assertTrue(controller.get().getSupportFragmentManager().findFragmentByTag(WheelFragment.NAME).isVisible());
    }

    // grouped by month, the same month of last year is named with its year, not as this month
    @Test
    public void groupsByMonthLabelAnEarlierYearsMonthWithItsYear() throws Exception {
        // Only photos here, so no video durations are registered.
        Robolectric.setupContentProvider(ThisMonthAndAYearAgoMediaStore.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        MediaLibraryActivity activity = Robolectric.buildActivity(MediaLibraryActivity.class).setup().get();
        ListGroupMediaFragment myLibrary = loadedLibrary(activity);

        List<UIMediaGroup> months = myLibrary.getListOfMediaGroups(GroupOrganizationType.BY_MONTH);
        assertEquals(2, months.size());
        // The newest group takes the this-month string resource.
        assertEquals(activity.getString(R.string.library_this_month), months.get(0).getDescription());
        // The older group is named by Joda's pattern as full month name, a comma and the year, so
        // it cannot be mistaken for this month.
        assertEquals(DateTime.now().minusYears(1).toString("MMMM, YYYY"), months.get(1).getDescription());
    }

    // after the wheel is paused and resumed with its song, a drag on the waveform still moves the song's start
    @Test
    public void wheelTakesTheMusicStartDraggedOnTheWaveformAfterAPauseAndResume() throws Exception {
        ActivityController<MediaLibraryActivity> controller = openWheelWithSong();
        controller.pause().resume();

        // The drag goes from 0.75 to 0.25 of the width, half the width, which this setup makes 5
        // s; 0.5 s of slack is allowed.
        assertEquals(5.0, dragWaveformByHalfItsWidth(controller.get()), 0.5);
    }

    // picking the song the waveform already shows once more, a drag on the waveform still moves the song's start
    @Test
    public void wheelTakesTheMusicStartDraggedOnTheWaveformAfterTheSameSongIsPickedAgain() throws Exception {
        ActivityController<MediaLibraryActivity> controller = openWheelWithSong();
        MediaLibraryActivity activity = controller.get();
        // The menu item starts the music picker; its intent is kept so a result can be sent back
        // to it.
        shadowOf(activity).clickMenuItem(R.id.action_add_music);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        // Paused before the result arrives, as happens when returning from another activity.
        controller.pause();
        Session session = wheelSession(activity);
        // The result carries the path of the song the wheel already holds, which is the case under
        // test.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("SelectedMusicItem",
                new MusicFromUser("Artist", "Song", session.getSelectedMusics().get(0).getPath(), 20000)));
        controller.resume();

        assertEquals(5.0, dragWaveformByHalfItsWidth(activity), 0.5);
    }

    /** The wheel of five photos (10 s) with a 20 s song, once its waveform has loaded: half its width is 5 s. */
    private ActivityController<MediaLibraryActivity> openWheelWithSong() throws Exception {
        // 163840 zero samples (20 × 8192), so the WAV is silent.
        File song = MediaTestSupport.writeWav(folder.newFile("song.wav"), new short[20 * 8192], 16);
        // The shadow media player reports 20000 ms for this path, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(20000, 0));
        Session session = new Session();
        for (int i = 0; i < 5; i++) {
            // Five image items with distinct ids, paths and timestamps 0 to 4.
            session.getSelectedMediaItems().add(new LibraryMediaItem("id" + i, "/sdcard/DCIM/photo" + i + ".jpg", EngineMedia.MediaType.Image, (long) i));
        }
        // Ten, matching five photos at 2 s each as the class's rule counts them.
        session.setVideoDuration(10);
        session.setSelectedMusics(Collections.singletonList(new MusicFromUser("Artist", "Song", song.getAbsolutePath(), 20000)));
        // The edit-music mode makes the wheel present without a press of the floating button,
        // which wheelSession relies on.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaLibraryActivity.class)
                .putExtra(MediaLibraryActivity.BUNDLE_ARG_SESSION, session)
                .putExtra(MediaLibraryActivity.BUNDLE_ARG_EDIT_MODE, MediaLibraryActivity.EDIT_MUSIC);

        ActivityController<MediaLibraryActivity> controller = Robolectric.buildActivity(MediaLibraryActivity.class, intent).setup();
        WaveformView waveform = (WaveformView) controller.get().findViewById(R.id.waveform);
        // The wait ensures the drags act on a waveform that has loaded.
        waitUntil(waveform::isInitialized);
        return controller;
    }

    /** Drags the waveform leftwards by half its width, holds, lifts the finger, and draws the next frame; gives the session's music start. */
    private static double dragWaveformByHalfItsWidth(MediaLibraryActivity activity) {
        WaveformView waveform = (WaveformView) activity.findViewById(R.id.waveform);
        int width = waveform.getWidth();
        // Every event shares this down time, while the event times move forward.
        long down = SystemClock.uptimeMillis();
        waveform.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0.75f * width, 10, 0));
        waveform.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_MOVE, 0.5f * width, 10, 0));
        waveform.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_MOVE, 0.25f * width, 10, 0));
        // The last move repeats the same position 600 ms later, so the finger is still when it
        // lifts.
        waveform.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_MOVE, 0.25f * width, 10, 0));
        waveform.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, 0.25f * width, 10, 0));
        // The music start is read only after this draw.
        waveform.draw(new Canvas(Bitmap.createBitmap(width, waveform.getHeight(), Bitmap.Config.ARGB_8888)));
        return wheelSession(activity).getMusicStartInterval();
    }

    private static Session wheelSession(MediaLibraryActivity activity) {
        // Returns null if no wheel fragment has been added, and the next line then throws.
        Fragment wheel = activity.getSupportFragmentManager().findFragmentByTag(WheelFragment.NAME);
        return wheel.getArguments().getParcelable(MediaLibraryActivity.BUNDLE_ARG_SESSION);
    }

    /** FakeMediaStore readable, with its two videos' durations. */
    private static void fakeMediaStoreWithVideos() {
        // Registering under MediaStore.AUTHORITY makes the library's queries reach FakeMediaStore;
        // without the read permission, the library would not load from it.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        videoLasts("/sdcard/DCIM/harbour.mp4", 3000);
        videoLasts("/sdcard/DCIM/hike.mp4", 4000);
    }

    /** The device library tab of the activity's library, once its media are grouped. */
    private static ListGroupMediaFragment loadedLibrary(MediaLibraryActivity activity) throws Exception {
        MediaLibraryFragment library = (MediaLibraryFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        // The device library is the child fragment tagged myLibrary inside the container's
        // MediaLibraryFragment.
        ListGroupMediaFragment myLibrary = (ListGroupMediaFragment) library.getChildFragmentManager().findFragmentByTag("myLibrary");
        // At least one day group means the asynchronous load and grouping are done.
        waitUntil(() -> !myLibrary.getListOfMediaGroups(GroupOrganizationType.BY_DAY).isEmpty());
        return myLibrary;
    }

    /** Once the library has loaded, selects each of its days and presses the floating button. */
    private static void selectEveryDayAndGoOn(MediaLibraryActivity activity) throws Exception {
        ListGroupMediaFragment myLibrary = loadedLibrary(activity);
        // Selecting both days gives 9000 ms, above the 7000 ms minimum, so each press goes on to
        // the wheel.
        for (UIMediaGroup day : myLibrary.getListOfMediaGroups(GroupOrganizationType.BY_DAY)) {
            myLibrary.selectMediaGroup(day);
        }
        activity.findViewById(R.id.floating_button).performClick();
    }

    private static void videoLasts(String path, long millis) {
        // The duration is registered as a string of milliseconds under the data source built from
        // the path as a Uri.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(path)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
    }
}
