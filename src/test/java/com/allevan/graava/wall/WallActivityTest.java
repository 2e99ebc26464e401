/*
 * Checks WallActivity against a StandInServer whose base URL is graava_api_url. Posts are created
 * with raw HttpURLConnection calls to "rest/post", and the activity's preferences cache is seeded
 * before the activity starts. idleUntil then idles the main looper until the list shows what is
 * expected. The first test checks the merge of backend posts and cached posts, and the clean-up of
 * the cache. The second checks that watching the same post twice raises its counter by one, both
 * locally and on the backend.
 */
package com.allevan.graava.wall;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.allevan.graava.R;
import com.allevan.graava.model.Post;
import com.allevan.graava.stubserver.StandInServer;
import com.allevan.graava.views.activities.WallActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The public wall against the stand-in backend that graava_api_url points at. */
@RunWith(RobolectricTestRunner.class)
public class WallActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;
    private String api;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(folder.newFolder("music")).start();
        // Every request path is appended to this base URL.
        api = RuntimeEnvironment.getApplication().getString(R.string.graava_api_url);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showsBackendPostsNewestFirstAndDropsDeletedOnesFromTheCache() throws Exception {
        send("POST", "rest/post", post("a", false));  // id 1
        send("POST", "rest/post", post("b", true));   // id 2, deleted on the backend
        send("POST", "rest/post", post("c", false));  // id 3
        // an earlier visit cached post 2 and post 9, which the backend no longer lists
        // (Activity.getPreferences names the file after the activity's class relative to the package)
        RuntimeEnvironment.getApplication().getSharedPreferences("views.activities.WallActivity", Context.MODE_PRIVATE).edit()
                .putString("post_json", "[" + cached("2") + "," + cached("9") + "]").commit();

        // setup() takes the activity through create, start and resume, which starts its load.
        WallActivity activity = Robolectric.buildActivity(WallActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        // Read by reflection: the list behind the RecyclerView's adapter.
        List<Post> posts = ReflectionHelpers.getField(activity, "mPostArrayList");
        idleUntil(() -> list.getAdapter().getItemCount() == 3);

        List<String> ids = new ArrayList<>();
        for (Post post : posts) {
            ids.add(post.getId());
        }
        // 3 and 1 come from the backend, newest first; 9 exists only in the cache and is kept
        // after them; 2 is dropped because the backend marks it deleted.
        assertEquals("[3, 1, 9]", ids.toString());
        assertEquals(3, list.getAdapter().getItemCount());
        // The rewritten cache must no longer hold post 2.
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getString("post_json", "").contains("\"id\":\"2\""));
    }

    @Test
    public void watchingAPostCountsOneViewOnTheBackendOnlyOnce() throws Exception {
        send("POST", "rest/post", post("a", false));
        WallActivity activity = Robolectric.buildActivity(WallActivity.class).setup().get();
        List<Post> posts = ReflectionHelpers.getField(activity, "mPostArrayList");
        idleUntil(() -> posts.size() == 1);

        Post post = posts.get(0);
        activity.onWatchingPost(post);
        // The second call with the same post must not count again.
        activity.onWatchingPost(post);
        idleUntil(() -> post.getCounter() == 1L);
        // The extra wait and idle give a second increment time to land before the counter is
        // checked.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();

        assertEquals(Long.valueOf(1), post.getCounter());
        // The backend's own list must show the counter at 1 too.
        assertTrue(send("GET", "rest/post/?count=1", null).contains("\"counter\":1"));
    }

    /**
     * A minimal cached post: id, timestamp, createdDate and a video URL under the API base.
     */
    private String cached(String id) {
        return "{\"id\":\"" + id + "\",\"timestamp\":1,\"createdDate\":\"2016-05-04T10:15:30.000Z\","
                + "\"video\":{\"url\":\"" + api + id + ".mp4\"}}";
    }

    /**
     * The body the backend takes for a new post, with the counter at 0 and the deleted flag as
     * given.
     */
    private String post(String name, boolean deleted) {
        return "{\"video\":{\"url\":\"" + api + name + ".mp4\",\"userId\":\"ann\"},\"thumbnail\":\"" + api + name
                + ".png\",\"counter\":0,\"deleted\":" + deleted + "}";
    }

    private String send(String method, String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(api + path).openConnection();
        connection.setRequestMethod(method);
        // A body is written only when one is given; GET passes null.
        if (json != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // The delimiter \A matches only at the start of input, so one token is the whole response;
        // an empty body returns "".
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return in.hasNext() ? in.next() : "";
        }
    }

    /**
     * At most 500 rounds of 10 ms, about 5 s; on timeout it returns quietly and the caller's
     * assertions fail.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }
}
