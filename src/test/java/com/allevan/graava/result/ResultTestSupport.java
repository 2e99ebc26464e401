package com.allevan.graava.result;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Looper;

import com.allevan.graava.billing.AndroidKeyStoreFixture;
import com.allevan.graava.model.media.LibraryMediaItem;
import com.allevan.graava.session.Session;
import com.allevan.graavaengine.model.EngineMedia;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A finished session of two photos (red, then blue), as the engine leaves it, on a phone with an AVC decoder. */
public final class ResultTestSupport {

    static Session finishedSession(Context context) throws Exception {
        AndroidKeyStoreFixture.install();
        addAvcDecoder();
        Session.setSkipTutorial(true);

        Session session = new Session();
        File intervals = new File(context.getCacheDir(), "result.intervals");
        try (FileWriter out = new FileWriter(intervals)) {
            int i = 0;
            for (int color : new int[]{Color.RED, Color.BLUE}) {
                File photo = writePhoto(context, "photo" + i + ".png", color);
                session.getSelectedMediaItems().add(new LibraryMediaItem("id" + i, photo.getAbsolutePath(), EngineMedia.MediaType.Image, (long) i));
                out.write(photo.getAbsolutePath() + "\t0\t2\t2\t0\t" + i++ + "\n");
            }
        }
        session.setAnalysisResultPath(intervals.getAbsolutePath());
        return session;
    }

    /** Session writes its files through AsyncTask's serial executor: a task queued after it runs once they are written. */
    static void awaitSerialTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** Lets worker threads (face detection, image loading, encoding) post their results to the main thread. */
    /** The phone's AVC decoder, which DeviceCapabilityUtil asks for its instance count. */
    public static void addAvcDecoder() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
    }

    static void idleFor(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static File writePhoto(Context context, String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
