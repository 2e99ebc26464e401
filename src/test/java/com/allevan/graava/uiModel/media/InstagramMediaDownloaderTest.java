/*
 * Fetches an InstagramMediaItem through the InstagramMediaDownloader singleton from a JDK
 * HttpServer on a free loopback port, which serves 200 KiB of seeded random bytes. The test polls
 * for up to 10 s, idling the main looper every 10 ms so listener callbacks posted there can run,
 * until onDownloadFinished has recorded a result. It then checks the last progress value, the
 * cache path, the file's bytes, that the item counts as local, and that the downloader no longer
 * reports progress for the item.
 */
package com.allevan.graava.uiModel.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.allevan.graava.Graava;
import com.allevan.graava.model.media.InstagramMediaItem;
import com.allevan.graava.utils.FileUtils;
import com.allevan.graavaengine.model.EngineMedia;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

/**
 * Picking Instagram media: InstagramMediaDownloader fetches the item through ThinDownloadManager (the stand-in)
 * from a local server into the Instagram cache, where the item then counts as local.
 */
@RunWith(RobolectricTestRunner.class)
public class InstagramMediaDownloaderTest {
    /**
     * 200 * 1024 = 204800 bytes.
     */
    private final byte[] video = new byte[200 * 1024];
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Seed 3 gives the same bytes on every run; they are filled in before the server can serve
        // them.
        new Random(3).nextBytes(video);
        // Port 0 lets the system pick a free port, read back in the test; backlog 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/media/clip.mp4", exchange -> {
            // The declared length matches the body exactly, so the client sees a complete
            // response.
            exchange.sendResponseHeaders(200, video.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(video);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void downloadFinishesIntoInstagramCache() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/media/clip.mp4";
        // The id "1234" decides the cached file's name, instagram_1234.mp4.
        InstagramMediaItem item = new InstagramMediaItem("1234", url, null, EngineMedia.MediaType.Video, 0L);
        // One-slot arrays let the listener write results; -1 means no progress was reported and
        // null means the download has not finished.
        final float[] lastProgress = {-1};
        final Boolean[] finished = {null};

        InstagramMediaDownloader.getInstance().startDownload(item,
                new InstagramMediaDownloader.InstagramMediaDownloadListener() {
                    @Override
                    public void onDownloadProgress(String mediaUID, float progress) {
                        lastProgress[0] = progress;
                    }

                    @Override
                    public void onDownloadFinished(String mediaUID, boolean success) {
                        finished[0] = success;
                    }
                });
        // The loop ends when a result arrives or after 10 s; on timeout finished stays null and
        // the first assertion fails.
        for (long end = System.currentTimeMillis() + 10000; finished[0] == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(Boolean.TRUE, finished[0]);
        assertEquals(100f, lastProgress[0], 0f);
        File cached = new File(item.getFilePath());
        assertEquals(new File(FileUtils.getInstaCache(Graava.getAppContext()), "instagram_1234.mp4"), cached);
        assertArrayEquals(video, Files.readAllBytes(cached.toPath()));
        assertTrue(item.isLocal());
        // Once the download has finished, the downloader must hold no progress entry for the id.
        assertNull(InstagramMediaDownloader.getInstance().progressForMedia(item.getId()));
    }
}
