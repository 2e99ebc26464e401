package com.allevan.graava.login;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.allevan.graava.stubserver.StandInServer;
import com.allevan.graava.utils.login.CognitoSyncClientManager;

import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.BindException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** What the login tests share: a fresh Cognito client, waiting on the main looper, the backend's accounts and port. */
public final class LoginTestSupport {
    private LoginTestSupport() {
    }

    /**
     * The app's start makes the Cognito client once per process and keeps it in a static, which would outlive the
     * test that made it: each test makes it afresh for its own application, as the start does.
     */
    static void freshCognitoClient() throws Exception {
        Field syncClient = CognitoSyncClientManager.class.getDeclaredField("syncClient");
        syncClient.setAccessible(true);
        syncClient.set(null, null);
        CognitoSyncClientManager.init(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until done holds, for at most 20 s. */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long giveUpAt = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < giveUpAt) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(getMainLooper()).idle();
    }

    /** An account on the stand-in backend, made as the app's sign-up makes it. */
    public static void register(String baseUrl, String email, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/registeruser").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("username=" + email + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != 200) {
            throw new IllegalStateException("registeruser answered " + connection.getResponseCode());
        }
    }

    /** Takes the backend's port, where connections are dropped before any answer: close it when done. */
    static ServerSocket droppingBackend() throws Exception {
        ServerSocket socket = new ServerSocket();
        long giveUpAt = System.currentTimeMillis() + 120000;
        while (true) {
            try {
                socket.bind(new InetSocketAddress("127.0.0.1", StandInServer.DEFAULT_PORT));
                break;
            } catch (BindException e) {
                // another run's stand-in server holds it for now
                if (System.currentTimeMillis() > giveUpAt) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        new Thread(() -> {
            while (true) {
                try (Socket s = socket.accept()) {
                    s.getInputStream().read();
                } catch (Exception e) {
                    return;
                }
            }
        }).start();
        return socket;
    }
}
