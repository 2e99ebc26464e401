package com.allevan.graava.sync;

import static com.allevan.graava.login.LoginTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.allevan.graava.R;
import com.allevan.graava.billing.AndroidKeyStoreFixture;
import com.allevan.graava.database.MediaReaderHelper;
import com.allevan.graava.database.dbModel.MediaEntry;
import com.allevan.graava.database.dbModel.SyncState;
import com.allevan.graava.result.ResultTestSupport;
import com.allevan.graava.services.SyncMediaService;
import com.allevan.graava.session.Session;
import com.allevan.graava.stubserver.StandInServer;
import com.allevan.graava.views.activities.VideoResultActivity;
import com.allevan.graavaengine.services.EngineHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Semaphore;

/** Publishing an exported video on the wall: three S3 uploads with their rows, then the post on the backend. */
@RunWith(RobolectricTestRunner.class)
public class PublishOnWallTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void acceptedOfferUploadsVideoThumbnailAndCutThenPostsWhenBothAreDone() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SyncTestSupport.freshStart();
        AndroidKeyStoreFixture.install();
        ResultTestSupport.addAvcDecoder();
        // the export's result: a video in the app's movies folder, and the engine's cut of one photo
        File video = new File(EngineHelper.getMediaStorageDir(), "VID_20170127_050437.mp4");
        byte[] videoBytes = new byte[2048];
        // One nonzero byte keeps the content from being all zeros, so the S3 byte comparison below
        // means something.
        videoBytes[7] = 7;
        FileUtils.writeByteArrayToFile(video, videoBytes);
        // Width 320, height 240 and a 2000 ms duration are what the metadata shadow reports for
        // this path.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // The frame sits at 1000000 microseconds, one second into the two-second video, and is the
        // source for the thumbnail file checked later.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        File photo = new File(app.getFilesDir(), "beach.png");
        try (OutputStream out = FileUtils.openOutputStream(photo)) {
            Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File intervals = new File(app.getCacheDir(), "result.intervals");
        // One tab-separated line starting with the photo's path; the file's exact bytes are
        // expected later in the matrix bucket.
        FileUtils.writeStringToFile(intervals, photo.getPath() + "\t0\t2\t2\t0\t1\n", StandardCharsets.UTF_8);
        Session session = new Session();
        // The session carries the intervals path into the result activity through the intent
        // extra.
        session.setAnalysisResultPath(intervals.getPath());

        StandInServer server = new StandInServer(folder.newFolder()).start();
        try {
            // signUp returns the identity that the post must later carry as its video's userId.
            String identity = SyncTestSupport.signUp(server, "publisher@example.com");
            Intent intent = new Intent(app, VideoResultActivity.class).putExtra("VIDEO_PROCESSING_SESSION", session)
                    .putExtra("output_file", video.getPath());
            VideoResultActivity activity = Robolectric.buildActivity(VideoResultActivity.class, intent).setup().get();
            // the export screen came back done, not silently: the offer follows a second later
            shadowOf(activity).callOnActivityResult(2000, 100, new Intent());
            // idleFor advances the main looper's clock by one second and runs tasks posted with
            // delays up to that.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            MediaReaderHelper db = MediaReaderHelper.getInstance(app);
            // The video, its thumbnail and the intervals file make three rows.
            waitUntil(() -> db.getAllMediaOnStatus(SyncState.SYNCING).size() == 3);
            // The thumbnail is expected in the cache dir under the video's base name with a .png
            // extension.
            File thumbnail = new File(app.getCacheDir(), "VID_20170127_050437.png");
            MediaEntry videoRow = db.getMediaByFilePath(video.getPath());
            assertTrue(videoRow.getExportedToWall() && db.getMediaByFilePath(thumbnail.getPath()).getExportedToWall()
                    && db.getMediaByFilePath(intervals.getPath()).getExportedToWall());
            // No post may exist while the uploads are still pending.
            assertEquals(0, posts(server).size());

            // the uploads end together: the post is made once
            SyncTestSupport.runTransfers((android.app.Application) app);
            // Both conditions are awaited together, and the sleep gives any second post time to
            // arrive before the counts are checked.
            waitUntil(() -> db.getAllMediaOnStatus(SyncState.SYNCED).size() == 3 && posts(server).size() > 0);
            Thread.sleep(300);
            assertEquals(3, db.getAllMediaOnStatus(SyncState.SYNCED).size());
            // each upload took a permit of the sync semaphore and gave it back
            Semaphore available = ReflectionHelpers.getStaticField(SyncMediaService.class, "available");
            assertEquals("upload permits", 3, available.availablePermits());
            String wall = app.getString(R.string.wall_bucket_name);
            // S3 keys are the bucket name, a slash and the file name.
            assertArrayEquals(videoBytes, server.getS3Object(wall + "/VID_20170127_050437.mp4"));
            // The intervals file is stored under the video's base name with the .finalcuts
            // extension.
            assertArrayEquals(FileUtils.readFileToByteArray(intervals),
                    server.getS3Object(app.getString(R.string.matrix_bucket_name) + "/VID_20170127_050437.finalcuts"));

            // the post names the uploads by links that load from S3
            assertEquals(1, posts(server).size());
            JsonObject post = posts(server).get(0).getAsJsonObject();
            assertEquals(identity, post.getAsJsonObject("video").get("userId").getAsString());
            // The post's video url is the s3_url string followed by the wall bucket and the object
            // key.
            assertEquals(app.getString(R.string.s3_url) + wall + "/VID_20170127_050437.mp4", post.getAsJsonObject("video").get("url").getAsString());
            // The thumbnail link is fetched and must return exactly the bytes of the local
            // thumbnail file.
            assertArrayEquals(FileUtils.readFileToByteArray(thumbnail), IOUtils.toByteArray(new URL(post.get("thumbnail").getAsString())));
        } finally {
            server.stop();
        }
    }

    /**
     * GETs the server's /rest/post/ list and parses it as a JSON array; checked exceptions are
     * wrapped, so the method can be called inside the waitUntil lambdas.
     */
    private static JsonArray posts(StandInServer server) {
        try {
            return new JsonParser().parse(IOUtils.toString(new URL(server.getBaseUrl() + "/rest/post/"), StandardCharsets.UTF_8)).getAsJsonArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
