package com.allevan.graava.share;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.allevan.graava.mediaTasks.vimeo.VimeoUploadService;
import com.allevan.graava.stubserver.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Vimeo upload service against the stand-in server: ticket, PUT, complete, PATCH; its broadcasts reach the
 * manifest's receiver, which shows the notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class VimeoUploadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;
    private Context context;
    private File video;
    /**
     * The seed 7 fills these 40000 bytes identically on every run, and the upload must reproduce
     * them exactly on the server.
     */
    private byte[] bytes = new byte[40000];

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(folder.newFolder("music")).start();
        context = RuntimeEnvironment.getApplication();
        new Random(7).nextBytes(bytes);
        video = folder.newFile("ride.mp4");
        Files.write(video.toPath(), bytes);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void uploadRunsFourCallsAndEndsInCompletionNotification() throws Exception {
        // addVimeoToken returns a token that the server will accept for the upload calls.
        upload(server.addVimeoToken());

        waitForNotification("Uploading completed");
        // The test expects the first upload to be stored under id 100001.
        assertArrayEquals(bytes, server.getVimeoVideoBytes("100001"));
        JSONObject stored = new JSONObject(server.getVimeoVideo("100001"));
        assertEquals("Ride", stored.getString("name"));
        assertEquals("Down the hill", stored.getString("description"));
        // The vimeoPrivacy extra is expected to end up as the privacy view setting of the stored
        // video.
        assertEquals("nobody", stored.getJSONObject("privacy").getString("view"));
    }

    @Test
    public void errorAnswerEndsInRetryNotification() throws Exception {
        upload("unknown-token");

        Notification error = waitForNotification("Uploading error");
        assertEquals("Retry", error.actions[0].title.toString());
        // getSavedIntent reads the intent held inside the action's PendingIntent, so the retry can
        // be checked without firing it.
        Intent retry = shadowOf(error.actions[0].actionIntent).getSavedIntent();
        assertEquals(VimeoUploadService.class.getName(), retry.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), retry.getStringExtra("filename"));
        assertEquals("unknown-token", retry.getStringExtra("accessToken"));
    }

    /**
     * The extra keys here must match the names the service reads; startCommand(0, 1) delivers the
     * intent with no flags and start id 1, and the tests poll afterwards instead of treating the
     * return as completion.
     */
    private void upload(String token) {
        Intent intent = new Intent(context, VimeoUploadService.class);
        intent.putExtra("filename", video.getAbsolutePath());
        intent.putExtra("id", 1);
        intent.putExtra("accessToken", token);
        intent.putExtra("vimeoName", "Ride");
        intent.putExtra("vimeoDescription", "Down the hill");
        intent.putExtra("vimeoPrivacy", "nobody");
        Robolectric.buildService(VimeoUploadService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Matching on the text lets other texts posted under the same id 1 be passed over; 1000 rounds
     * 20 ms apart allow about twenty seconds.
     */
    private Notification waitForNotification(String text) throws InterruptedException {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Notification notification = shadowOf(manager).getNotification(1);
            if (notification != null && text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return notification;
            }
            Thread.sleep(20);
        }
        fail("no notification \"" + text + "\"");
        return null;
    }
}
