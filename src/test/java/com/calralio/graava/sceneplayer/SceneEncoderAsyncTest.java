/*
 * Robolectric tests of exporting a Screenplay through SceneEncoderAsync. Each test writes small
 * solid-colour PNGs, builds a Scene in Encode mode and starts the export with a callback that
 * records what it is told. The test thread then polls isEncoding while idling the main looper, so
 * work posted there can run. Because the encoders registered with ShadowMediaCodec copy their
 * input to their output, the exported file can be read back as raw 16-bit PCM. The file is checked
 * for silence when there is no music, and for a bounded nonzero level when 96 kHz music is added.
 */
package com.calralio.graava.sceneplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaFormat;
import android.os.Looper;

import com.calralio.graava.screenplay.Scene;
import com.calralio.graava.screenplay.Screenplay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Export of a Screenplay: SceneEncoderAsync plays the scene's timeline and feeds MovieEncoder.
 * Robolectric's EGL and GL calls draw nothing and its surface encoder gets no input, so the file
 * holds the sound track only (the test AAC encoder passes PCM through). The library needs no
 * start-up of the app, so a plain Application is used.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SceneEncoderAsyncTest {

    @Test
    public void exportsTwoImagesWithSilenceAsLongAsThePicture() throws Exception {
        // 4096-byte buffers hold the 2048 samples MovieEncoder queues at most.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // A pass-through avc encoder is registered as well, so the surface encoder can be created
        // even though it never gets input.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));

        Context context = RuntimeEnvironment.getApplication();
        File first = writeImage(context, "first.png", Color.RED);
        File second = writeImage(context, "second.png", Color.BLUE);
        // 0.5 s and 0.45 s of pictures give the 950 ms the encoder reports as its duration.
        Screenplay screenplay = new Screenplay()
                .addImage(first, Screenplay.Transition.None, 0.5)
                .addImage(second, Screenplay.Transition.None, 0.45);
        com.calralio.graava.Config config = com.calralio.graava.Config.lowForEncode();
        // At 10 fps, frames fall at 0, 100, … 900 ms, so 0.95 s of pictures takes ten frames.
        config.fps = 10;
        Scene scene = screenplay.buildScene(context, config, Screenplay.BuildMode.Encode);

        File output = new File(context.getCacheDir(), "export.mp4");
        SceneEncoderAsync encoder = new SceneEncoderAsync(scene, config);
        List<String> events = export(encoder, output);

        // Exactly one start and one completion, with no error between them.
        assertEquals(Arrays.asList("start", "completed canceled=false"), events);
        assertEquals(950_000_000L, encoder.getDurationNanos());
        // the last tick runs to the tenth frame's 1 s; progress stops at the end
        assertEquals(encoder.getDurationNanos(), encoder.getProgressNanos());
        // ten frames, 1 s of 48 kHz stereo 16-bit silence.
        byte[] written = Files.readAllBytes(output.toPath());
        assertEquals(48000 * 2 * 2, written.length);
        // With no music set, every byte of the sound track is zero.
        for (byte b : written) assertEquals(0, b);
    }

    // music at 96 kHz comes in 1024-frame chunks, which give fewer 48 kHz frames than they hold
    @Test
    public void exportsMusicRecordedAt96kHz() throws Exception {
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // the test decoder passes PCM through: 1 s of stereo at 96 kHz, read 1024 frames at a time
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        Context context = RuntimeEnvironment.getApplication();
        File music = new File(context.getCacheDir(), "music.m4a");
        assertTrue(music.createNewFile());
        // 96,000 frames × 2 channels × 2 bytes is one second of 16-bit stereo.
        byte[] pcm = new byte[96000 * 2 * 2];
        // Odd indices are the high bytes of the little-endian samples, so every sample in both
        // channels is 0x1000 = 4096.
        for (int i = 1; i < pcm.length; i += 2) pcm[i] = 0x10;
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(music.getAbsolutePath()),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 96000, 2), pcm);

        Screenplay screenplay = new Screenplay()
                .addImage(writeImage(context, "still.png", Color.RED), Screenplay.Transition.None, 0.95)
                .setMusic(music, 0);
        com.calralio.graava.Config config = com.calralio.graava.Config.lowForEncode();
        config.fps = 10;
        File output = new File(context.getCacheDir(), "music.mp4");
        SceneEncoderAsync encoder = new SceneEncoderAsync(screenplay.buildScene(context, config, Screenplay.BuildMode.Encode), config);
        List<String> events = export(encoder, output);

        assertEquals(Arrays.asList("start", "completed canceled=false"), events);
        // the music, faded in, is in the sound track
        byte[] written = Files.readAllBytes(output.toPath());
        int loudest = 0;
        // Rebuilds each little-endian 16-bit sample; the cast to short keeps its sign, so only
        // positive peaks raise loudest.
        for (int i = 0; i + 1 < written.length; i += 2) loudest = Math.max(loudest, (short) ((written[i] & 0xff) | written[i + 1] << 8));
        // Above 0 shows the music reached the file; at most 0x1000 because the source never
        // exceeds 4096, and a fade-in or resampling should not raise it.
        assertTrue("no music in the sound track", loudest > 0 && loudest <= 0x1000);
    }

    @Test
    public void cancelStopsTheExportAndReportsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Screenplay screenplay = new Screenplay()
                .addImage(writeImage(context, "long.png", Color.GREEN), Screenplay.Transition.None, 30);
        com.calralio.graava.Config config = com.calralio.graava.Config.lowForEncode();
        SceneEncoderAsync encoder = new SceneEncoderAsync(screenplay.buildScene(context, config, Screenplay.BuildMode.Encode), config);
        List<Boolean> completions = new ArrayList<>();
        encoder.setCallback(new SceneEncoderAsync.Callback() {
            @Override
            public void onStart() {
                // Cancels from inside onStart, so the export stops right after it begins.
                encoder.cancel();
            }

            @Override
            public void onError() {
            }

            @Override
            public void onCompleted(boolean canceled) {
                completions.add(canceled);
            }
        });
        encoder.encode(new File(context.getCacheDir(), "canceled.mp4"), false);
        waitWhileEncoding(encoder);

        assertEquals(Arrays.asList(true), completions);
        // Strictly below the 30 s duration, showing the export ended early.
        assertTrue(encoder.getProgressNanos() < encoder.getDurationNanos());
    }

    /** Exports with sound to output and returns the callbacks in the order they came. */
    private static List<String> export(SceneEncoderAsync encoder, File output) throws InterruptedException {
        // The callbacks append in arrival order, so the returned list shows both which callbacks
        // came and their sequence.
        List<String> events = new ArrayList<>();
        encoder.setCallback(new SceneEncoderAsync.Callback() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onError() {
                events.add("error");
            }

            @Override
            public void onCompleted(boolean canceled) {
                events.add("completed canceled=" + canceled);
            }
        });
        encoder.encode(output, true);
        waitWhileEncoding(encoder);
        return events;
    }

    private static void waitWhileEncoding(SceneEncoderAsync encoder) throws InterruptedException {
        // The loop ends when encoding stops or after 30 s, without failing by itself; the caller's
        // assertions catch an export that did not finish.
        long deadline = System.currentTimeMillis() + 30_000;
        while (encoder.isEncoding() && System.currentTimeMillis() < deadline) {
            // Runs whatever is queued on the paused main looper, so anything the encoder posts
            // there can run while the test waits.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static File writeImage(Context context, String name, int color) throws Exception {
        // A 16×9 bitmap filled with one colour; its size and colour are all the tests need from
        // the picture.
        Bitmap bitmap = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 is ignored. The try-with-resources
            // closes the stream, so the file is complete before the Screenplay reads it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
