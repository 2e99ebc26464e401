package com.allevan.graava.share;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.allevan.graava.R;
import com.allevan.graava.stubserver.StandInServer;
import com.allevan.graava.utils.SocialMediaType;
import com.allevan.graava.views.activities.ShareMediaActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sharing to Vine from the share screen against the stand-in server: the login dialog, the video and thumbnail
 * uploads and the post, ending in the completion notification and toast.
 */
@RunWith(RobolectricTestRunner.class)
public class VineUploadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(folder.newFolder("music")).start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loginTwoUploadsAndPostEndInCompletionNotification() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // These credentials must match what the login form is given below.
        server.addVineUser("rider@example.com", "secret");
        File video = folder.newFile("ride.mp4");
        // The content need not be a real video, since only the raw bytes are compared with the
        // server's copy.
        byte[] bytes = "not much of a video".getBytes("UTF-8");
        Files.write(video.toPath(), bytes);
        // Registers a 640x360 frame for this path at time -1, so the thumbnail step has a bitmap
        // to read when it asks at that time.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), -1, Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));

        Intent start = new Intent(app, ShareMediaActivity.class)
                .setAction(ShareMediaActivity.PERFORM_SHARE_ACTION)
                .putExtra(ShareMediaActivity.EXTRA_VIDEO_PATH, video.getPath())
                .putExtra(ShareMediaActivity.EXTRA_SOCIAL_MEDIA_TYPE, SocialMediaType.Vine);
        final Activity activity = Robolectric.buildActivity(ShareMediaActivity.class, start).setup().get();

        // The dialog fragment is found by its tag, and waitFor is needed because it can appear
        // only after posted work runs.
        DialogFragment login = waitFor(new Callable<DialogFragment>() {
            public DialogFragment call() {
                return (DialogFragment) activity.getFragmentManager().findFragmentByTag("loginDialog");
            }
        });
        View form = login.getView();
        ((EditText) form.findViewById(R.id.username)).setText("rider@example.com");
        ((EditText) form.findViewById(R.id.password)).setText("secret");
        // Clicking login with these values is what starts the login, the two uploads and the post.
        form.findViewById(R.id.login).performClick();

        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(new Callable<Object>() {
            public Object call() {
                Notification notification = shadowOf(manager).getNotification(15);
                // Returning null keeps waitFor polling; the notification is returned only once its
                // text reads "Upload complete".
                return notification != null && "Upload complete".equals(
                        String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT))) ? notification : null;
            }
        });
        assertEquals("Shared on Vine.", ShadowToast.getTextOfLatestToast());
        List<Map<String, String>> posts = server.getVinePosts();
        assertEquals(1, posts.size());
        assertEquals("rider@example.com", posts.get(0).get("username"));
        // The post's videoUrl is the key under which the server stored the upload, and its bytes
        // must equal the file's.
        assertArrayEquals(bytes, server.getVineUpload(posts.get(0).get("videoUrl")));
        // Only the thumbnail's presence is checked, not its content.
        assertNotNull(server.getVineUpload(posts.get(0).get("thumbnailUrl")));
    }

    /**
     * Idles the main looper and calls the condition up to 1000 times 20 ms apart; a non-null
     * result ends the wait, and an exception from the condition propagates to the test.
     */
    private static <T> T waitFor(Callable<T> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = condition.call();
            if (result != null) {
                return result;
            }
            Thread.sleep(20);
        }
        fail("timed out");
        return null;
    }
}
