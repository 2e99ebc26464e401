/*
 * Robolectric tests of the Instagram picker against a StandInServer holding seeded media. The
 * first test adds the fragment, which shows a login fragment. It fetches that login WebView's
 * authorize URL itself and hands the redirect to the WebView client as the page would. It then
 * checks the user's own media, then a tag search, by clicking every grid cell and reading back the
 * selected items' URLs. The second test calls InstagramAPI directly to check that a search flagged
 * as cancelled never reaches its listener. selectAll lays out the RecyclerView through
 * MediaTestSupport so that it has children to click.
 */
package com.allevan.graava.media;

import static android.os.Looper.getMainLooper;
import static com.allevan.graava.login.LoginTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.allevan.graava.R;
import com.allevan.graava.instagram.InstagramAPI;
import com.allevan.graava.instagram.InstagramApp;
import com.allevan.graava.instagram.InstagramSearch;
import com.allevan.graava.model.media.InstagramMediaItem;
import com.allevan.graava.model.media.MediaItem;
import com.allevan.graava.stubserver.StandInServer;
import com.allevan.graava.views.components.TagsCompletionView;
import com.allevan.graava.views.fragments.InstagramLoginFragment;
import com.allevan.graava.views.fragments.InstagramMediaFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Picking from Instagram: after login (the token from the authorize page's redirect) the user's own media, then a
 * #tag search of the public pages, each parsed from what the stand-in server serves into items to select.
 */
@RunWith(RobolectricTestRunner.class)
public class InstagramMediaFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void ownMediaAfterLoginThenTagSearch() throws Exception {
        File picture = folder.newFile("picture.jpg");
        // A four-byte file is written here as the picture file for all three media items.
        Files.write(picture.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        StandInServer server = new StandInServer(folder.newFolder()).start();
        try {
            // The assertions expect the server to name these files 5000, 5001 and 5002, in the
            // order they are added.
            server.addInstagramMedia("ann", "Morning #beach", picture, null, 640, 640);
            server.addInstagramMedia("ann", "Lunch", picture, null, 640, 640);
            // The second user's item also carries the tag, so the tag search finds items from both
            // users, while own media stays with the first user.
            server.addInstagramMedia("bob", "Waves #beach", picture, null, 640, 480);
            String media = server.getBaseUrl() + "/instagram/media/";

            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            InstagramMediaFragment fragment = new InstagramMediaFragment();
            // commitNow adds the fragment synchronously, and idle then runs what it posted,
            // including showing the login fragment.
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
            shadowOf(getMainLooper()).idle();

            InstagramLoginFragment login = (InstagramLoginFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag(InstagramLoginFragment.class.getSimpleName());
            WebView page = (WebView) login.getView().findViewById(R.id.instagram_login_view);
            // The WebView must have loaded the authorize path under the app's API URL resource.
            assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(activity.getString(R.string.instagram_api_url) + "/oauth/authorize/"));
            // ann, whom the stand-in holds first, approves at once: the page redirects with her token
            HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
            // Redirects are not followed, so the Location header, which carries the token, can be
            // read and handed over.
            authorize.setInstanceFollowRedirects(false);
            assertEquals(302, authorize.getResponseCode());
            // The client's URL override is called with the redirect as if the WebView had
            // navigated there, which is where the token is taken.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, authorize.getHeaderField("Location"));

            View root = fragment.getView();
            // A hidden progress bar marks the end of the load; hasAccessToken on a new
            // InstagramApp then shows the token was kept beyond this fragment.
            waitUntil(() -> root.findViewById(R.id.background_progress_bar).getVisibility() == View.GONE);
            assertTrue(new InstagramApp(activity).hasAccessToken());
            assertEquals("Searching for @ann…", ((TextView) root.findViewById(R.id.progress_text)).getText().toString());
            // Own media: only the first user's two items, whatever their tags.
            assertEquals(new HashSet<>(Arrays.asList(media + "5000.jpg", media + "5001.jpg")), selectAll(fragment));

            // Cleared so that the set selected for the tag search is not mixed with the previous
            // one.
            fragment.clearSelection();
            ((TagsCompletionView) root.findViewById(R.id.search_view)).addObject("#beach");
            // Idling lets the search that was started by adding the tag run before the wait on the
            // progress bar.
            shadowOf(getMainLooper()).idle();
            waitUntil(() -> root.findViewById(R.id.background_progress_bar).getVisibility() == View.GONE);
            // Items 5000 and 5002 carry the tag; the one without it (5001) is left out.
            assertEquals(new HashSet<>(Arrays.asList(media + "5000.jpg", media + "5002.jpg")), selectAll(fragment));
        } finally {
            server.stop();
        }
    }

    // a search of the user's own media that is cancelled before its answer comes tells the listener nothing
    @Test
    public void cancelledSearchOfOwnMediaTellsTheListenerNothing() throws Exception {
        StandInServer server = new StandInServer(folder.newFolder()).start();
        try {
            InstagramAPI api = new InstagramAPI(RuntimeEnvironment.getApplication(), "token");
            List<InstagramSearch> answered = new ArrayList<>();
            InstagramSearch cancelled = api.getUserMedia(null, (media, search) -> answered.add(search));
            // The flag is set only after getUserMedia returns, while that request is still
            // running.
            cancelled.cancelled = true;
            InstagramSearch kept = api.getUserMedia(null, (media, search) -> answered.add(search));

            // After the kept search is answered, a 300 ms sleep and another idle give a late
            // answer for the cancelled search time to arrive too.
            waitUntil(() -> answered.contains(kept));
            Thread.sleep(300);
            shadowOf(getMainLooper()).idle();
            // A singleton list: the kept search was answered exactly once and the cancelled one
            // never.
            assertEquals(Collections.singletonList(kept), answered);
        } finally {
            server.stop();
        }
    }

    /** Selects every item the grid shows; returns the addresses of the selected items. */
    private static Set<String> selectAll(InstagramMediaFragment fragment) {
        RecyclerView grid = (RecyclerView) fragment.getView().findViewById(R.id.recyclerview);
        // Laid out first so that the grid has child views for the loop to click.
        MediaTestSupport.layOut(grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Only children the grid has laid out are clicked; the few items in these tests all
            // fit.
            grid.getChildAt(i).performClick();
        }
        Set<String> urls = new HashSet<>();
        for (MediaItem item : fragment.getSelectedItems()) {
            // The cast holds only while every selected item comes from this fragment's Instagram
            // results.
            urls.add(((InstagramMediaItem) item).getItemURL());
        }
        return urls;
    }
}
