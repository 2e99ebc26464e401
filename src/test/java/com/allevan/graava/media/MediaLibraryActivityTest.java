package com.allevan.graava.media;

import static com.allevan.graava.login.LoginTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.allevan.graava.R;
import com.allevan.graava.session.Session;
import com.allevan.graava.uiModel.media.GroupOrganizationType;
import com.allevan.graava.uiModel.media.UIMediaGroup;
import com.allevan.graava.views.activities.MediaLibraryActivity;
import com.allevan.graava.views.fragments.MediaLibraryFragment;
import com.allevan.graava.views.fragments.WheelFragment;
import com.allevan.graava.views.fragments.medialibrary.ListGroupMediaFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

/**
 * Picking device media: the MediaStore rows grouped by day, and the rule that a selection must last 7 s (a photo
 * counts 2 s) before the wheel opens.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaLibraryActivityTest {
    private static final long MAY_10 = 1462874400L; // 2016-05-10 10:00 UTC, in seconds like date_added
    private static final long DAY = 24 * 3600;

    /** MediaStore's files table: a photo and a 3 s video of May 10, a 4 s video of May 8; newest first. */
    public static class FakeMediaStore extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor rows = new MatrixCursor(projection);
            addRow(rows, "3", 3, "/sdcard/DCIM/harbour.mp4", MAY_10 + 1800);
            addRow(rows, "2", 1, "/sdcard/DCIM/beach.jpg", MAY_10);
            addRow(rows, "1", 3, "/sdcard/DCIM/hike.mp4", MAY_10 - 2 * DAY);
            return rows;
        }

        private static void addRow(MatrixCursor rows, String id, int mediaType, String path, long dateAdded) {
            MatrixCursor.RowBuilder row = rows.newRow();
            row.add(MediaStore.Files.FileColumns._ID, id).add(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType)
                    .add(MediaStore.Files.FileColumns.DATA, path).add(MediaStore.Files.FileColumns.DATE_ADDED, dateAdded);
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @Test
    public void groupedDeviceMediaGoToTheWheelOnlyWhenTheyLastSevenSeconds() throws Exception {
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        videoLasts("/sdcard/DCIM/harbour.mp4", 3000);
        videoLasts("/sdcard/DCIM/hike.mp4", 4000);

        MediaLibraryActivity activity = Robolectric.buildActivity(MediaLibraryActivity.class).setup().get();
        MediaLibraryFragment library = (MediaLibraryFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        ListGroupMediaFragment myLibrary = (ListGroupMediaFragment) library.getChildFragmentManager().findFragmentByTag("myLibrary");
        waitUntil(() -> !myLibrary.getListOfMediaGroups(GroupOrganizationType.BY_DAY).isEmpty());

        List<UIMediaGroup> days = myLibrary.getListOfMediaGroups(GroupOrganizationType.BY_DAY);
        assertEquals(2, days.size());
        assertEquals(2, days.get(0).getNumberOfMediaOnGroup());
        assertEquals("/sdcard/DCIM/harbour.mp4", days.get(0).getItem(0).getFilePath());
        assertEquals("/sdcard/DCIM/beach.jpg", days.get(0).getItem(1).getFilePath());
        assertEquals("/sdcard/DCIM/hike.mp4", days.get(1).getItem(0).getFilePath());

        // May 10 alone: 3 s of video and a photo's 2 s are too short
        myLibrary.selectMediaGroup(days.get(0));
        activity.findViewById(R.id.floating_button).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.processing_length_is_too_short),
                ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(WheelFragment.NAME));
        refusal.dismiss();

        // with May 8's 4 s video: 9 s, on to the wheel with the three items
        myLibrary.selectMediaGroup(days.get(1));
        activity.findViewById(R.id.floating_button).performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(WheelFragment.NAME) != null);
        Fragment wheel = activity.getSupportFragmentManager().findFragmentByTag(WheelFragment.NAME);
        Session session = wheel.getArguments().getParcelable(MediaLibraryActivity.BUNDLE_ARG_SESSION);
        assertEquals(3, session.getSelectedMediaItems().size());
        assertEquals(9000, session.getDurationOfSelectedItems());
        assertTrue(wheel.isAdded());
    }

    private static void videoLasts(String path, long millis) {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(path)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
    }
}
