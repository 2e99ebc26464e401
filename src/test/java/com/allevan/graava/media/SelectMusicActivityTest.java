/*
 * Tests two ways of choosing music on SelectMusicActivity: picking a catalogue track, and picking
 * an own song through another app. The first test starts a StandInServer on a temporary catalogue
 * folder and clicks Done before the track file exists, which brings up an error dialog. It then
 * writes the file and clicks Done again, and checks the finished activity's result. The second
 * test registers a content provider with no rows and a fake music app, then feeds the picker's
 * result back. clickRow and findRow find list rows by their text, after MediaTestSupport lays each
 * shown list out at a fixed size.
 */
package com.allevan.graava.media;

import static android.os.Looper.getMainLooper;
import static com.allevan.graava.login.LoginTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.allevan.graava.R;
import com.allevan.graava.session.Session;
import com.allevan.graava.stubserver.StandInServer;
import com.allevan.graava.uiModel.music.MusicFromApp;
import com.allevan.graava.views.activities.SelectMusicActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/**
 * Choosing a built-in track: it is downloaded from the music catalogue (again after a failure) and returned with the sound
 * choice. An own song that the picking app no longer finds selects nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectMusicActivityTest {
    /**
     * Authority of the NoSongs provider; the picked Uri built later starts with it, so the
     * activity's query reaches NoSongs.
     */
    private static final String PICKED_SONGS = "com.example.songs";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A music app's content provider that has lost the picked song: no rows. */
    public static class NoSongs extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor has the requested columns but no rows, so any column lookup works and
            // moving to the first row fails.
            return new MatrixCursor(projection);
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @Test
    public void chosenTrackIsDownloadedAndReturnedWithItsExtras() throws Exception {
        File catalogue = folder.newFolder("catalogue");
        File genre = new File(catalogue, "Childrens");
        assertTrue(genre.mkdir());
        // A seeded Random fills the same 80 KiB every run, and the final assertion compares the
        // downloaded file with these bytes.
        byte[] track = new byte[80 * 1024];
        new Random(5).nextBytes(track);

        // The server is given the catalogue folder, so files written under it later can be
        // downloaded.
        StandInServer server = new StandInServer(catalogue).start();
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectMusicActivity.class)
                    .putExtra("VIDEO_PROCESSING_SESSION", new Session());
            SelectMusicActivity activity = Robolectric.buildActivity(SelectMusicActivity.class, intent).setup().get();
            View done = activity.findViewById(R.id.music_selection_done);
            // Nothing is chosen yet, so Done starts disabled.
            assertFalse(done.isEnabled());

            // The folder row is clicked first so that the list then shows that folder's tracks.
            clickRow(activity, R.id.folder_title, "Children");
            clickRow(activity, R.id.music_name, "Cheese");
            assertTrue(done.isEnabled());
            ((CheckBox) activity.findViewById(R.id.music_checkbox)).setChecked(true);
            // not in the catalogue yet: the download fails, and Done then downloads it again
            done.performClick();
            // The first Done fails because the track file does not exist yet; the test waits for
            // the error dialog before going on.
            waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            ShadowDialog.getLatestDialog().dismiss();
            // The file is written into the genre folder only after the failure, and the second
            // click must then download it.
            Files.write(new File(genre, "David_Szesztay_-_Cheese.m4a").toPath(), track);
            done.performClick();
            waitUntil(activity::isFinishing);

            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            Intent result = shadowOf(activity).getResultIntent();
            MusicFromApp chosen = result.getParcelableExtra(SelectMusicActivity.SELECTED_MUSIC_ITEM_EXTRA_KEY);
            assertEquals("Cheese", chosen.getTitle());
            assertEquals("David Szesztay", chosen.getArtist());
            // The default is true, so a missing extra also fails this check.
            assertFalse(result.getBooleanExtra(SelectMusicActivity.KEEP_VIDEO_SOUND_EXTRA_KEY, true));
            // The returned path must hold exactly the bytes the server sent.
            assertArrayEquals(track, Files.readAllBytes(new File(chosen.getPath()).toPath()));
        } finally {
            server.stop();
        }
    }

    // picking an own song whose Uri gives no row leaves nothing selected
    @Test
    public void ownSongThatTheProviderDoesNotFindLeavesDoneDisabled() {
        // Queries on this authority now go to NoSongs.
        Robolectric.setupContentProvider(NoSongs.class, PICKED_SONGS);
        ResolveInfo musicApp = new ResolveInfo();
        musicApp.activityInfo = new ActivityInfo();
        musicApp.activityInfo.packageName = "com.example.music";
        musicApp.activityInfo.name = "com.example.music.PickActivity";
        // Registers a music app for ACTION_PICK on external audio, so the package manager reports
        // one that can handle the picker intent.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI), musicApp);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectMusicActivity.class)
                .putExtra("VIDEO_PROCESSING_SESSION", new Session());
        SelectMusicActivity activity = Robolectric.buildActivity(SelectMusicActivity.class, intent).setup().get();

        activity.findViewById(R.id.own_music).performClick();
        // Clicking own music must have started the picker for a result; its intent is reused to
        // send the answer back.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://" + PICKED_SONGS + "/audio/7")));
        // Runs anything the activity posted while handling the result before the checks.
        shadowOf(getMainLooper()).idle();

        // With no row found, the activity stays open and Done stays disabled.
        assertFalse(activity.isFinishing());
        assertFalse(activity.findViewById(R.id.music_selection_done).isEnabled());
    }

    /** Clicks the shown row of the music list whose text view rowTextId reads text. */
    private static void clickRow(Activity activity, int rowTextId, String text) {
        // Runs pending main-thread work first, so the list holds the latest rows before it is
        // searched.
        shadowOf(getMainLooper()).idle();
        View row = findRow(activity.findViewById(R.id.music_list_fragment), rowTextId, text);
        // The row text is the failure message, so a failed search names the missing row.
        assertNotNull(text, row);
        row.performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Searches depth first. The first shown RecyclerView with a matching row wins. A hidden
     * RecyclerView falls to the ViewGroup branch, so only lists nested in it are searched, and its
     * own rows never match.
     */
    private static View findRow(View view, int rowTextId, String text) {
        if (view instanceof RecyclerView && view.isShown()) {
            RecyclerView list = (RecyclerView) view;
            // Only rows that fit in the 720 by 1280 layout become children, so a row further down
            // is not found.
            MediaTestSupport.layOut(list);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView label = (TextView) list.getChildAt(i).findViewById(rowTextId);
                // The label is null for rows without that view, and contentEquals compares styled
                // text by its characters.
                if (label != null && text.contentEquals(label.getText())) {
                    return list.getChildAt(i);
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View row = findRow(((ViewGroup) view).getChildAt(i), rowTextId, text);
                if (row != null) {
                    return row;
                }
            }
        }
        // Null when neither this view nor anything under it matches.
        return null;
    }
}
