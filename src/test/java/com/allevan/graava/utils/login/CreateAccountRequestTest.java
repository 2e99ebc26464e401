/*
 * Sends CreateAccountRequest through a Volley queue to a StandInServer twice with the same email.
 * The first answer must reach the success listener as a String, and the second the error listener
 * as a VolleyError with status 406. Volley delivers answers through the main looper, so register
 * idles that looper while it waits.
 */
package com.allevan.graava.utils.login;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.allevan.graava.Graava;
import com.allevan.graava.stubserver.StandInServer;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sign-up request of the first commit, sent through Volley to the stand-in backend that graava_api_url points at.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountRequestTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;
    private RequestQueue queue;

    @Before
    public void setUp() throws Exception {
        // A fresh server and queue for each test, both stopped in tearDown.
        server = new StandInServer(folder.newFolder("music")).start();
        queue = Volley.newRequestQueue(Graava.getAppContext());
    }

    @After
    public void tearDown() {
        // The queue is stopped before the server, so no request is sent to a server that is
        // already gone.
        queue.stop();
        server.stop();
    }

    @Test
    public void createsAnAccountAndRefusesTheSameEmailAgainWith406() throws InterruptedException {
        Object created = register("ann@example.com", "secret");
        assertTrue("account created: " + created, created instanceof String);

        Object refused = register("ann@example.com", "another secret");
        assertTrue("second sign-up refused: " + refused, refused instanceof VolleyError);
        // networkResponse carries the HTTP status of the refused request.
        assertEquals(406, ((VolleyError) refused).networkResponse.statusCode);
    }

    /** The listener's answer, or the error listener's VolleyError. */
    private Object register(String email, String password) throws InterruptedException {
        // Whichever listener answers first fills the slot; if neither answers within 10 s, null
        // comes back and both instanceof checks fail.
        final Object[] answer = new Object[1];
        queue.add(new CreateAccountRequest(email, password,
                response -> answer[0] = response, error -> answer[0] = error));
        long giveUpAt = System.currentTimeMillis() + 10000;
        while (answer[0] == null && System.currentTimeMillis() < giveUpAt) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answer[0];
    }
}
