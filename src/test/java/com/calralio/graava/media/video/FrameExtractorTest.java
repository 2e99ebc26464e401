package com.calralio.graava.media.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.calralio.graava.timeline.TimelineTimer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A 3 s, 25 fps, 32x16 "video": each sample is one byte-filled block, and the test decoder turns
 * sample k into a grey frame of luma 16 + 2k, so a delivered bitmap tells which frame it is.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = FrameExtractorTest.ShadowTimedExtractor.class)
public class FrameExtractorTest {
    private static final int SAMPLE_SIZE = 16;
    private static final long FRAME_US = 40_000;
    private static final int FRAMES = 75;
    private static final long MS = 1_000_000;

    /**
     * Robolectric's extractor has no sample times or seeking; here samples are FRAME_US apart and
     * every tenth is a sync frame.
     */
    @Implements(MediaExtractor.class)
    public static class ShadowTimedExtractor extends ShadowMediaExtractor {
        @Implementation
        protected long getSampleTime() {
            int position = positions()[0];
            return position >= SAMPLE_SIZE * FRAMES ? -1 : position / SAMPLE_SIZE * FRAME_US;
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            positions()[0] = (int) (timeUs / FRAME_US) / 10 * 10 * SAMPLE_SIZE;
        }

        private int[] positions() {
            return ReflectionHelpers.getField(this, "trackSampleReadPositions");
        }
    }

    private File video;

    @Before
    public void setUp() throws Exception {
        video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        video.createNewFile();
        byte[] samples = new byte[SAMPLE_SIZE * FRAMES];
        for (int i = 0; i < samples.length; i++) samples[i] = (byte) (16 + 2 * (i / SAMPLE_SIZE));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getAbsolutePath()),
                MediaFormat.createVideoFormat("video/avc", 32, 16), samples);
        // Luma plane from the sample's byte, neutral chroma (semi-planar 4:2:0).
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(SAMPLE_SIZE, 32 * 16 * 3 / 2, (in, out) -> {
            if (!in.hasRemaining()) return;
            byte luma = in.get(0);
            for (int i = 0; i < 32 * 16; i++) out.put(luma);
            for (int i = 0; i < 32 * 8; i++) out.put((byte) 128);
        }));
    }

    @Test
    public void deliversTheFirstFrameAtOrAfterEachTimeInOrderAndStopsOnCancel() throws Exception {
        List<String> frames = new CopyOnWriteArrayList<>();
        List<Boolean> completions = new CopyOnWriteArrayList<>();
        FrameExtractor.Callback callback = new FrameExtractor.Callback() {
            @Override
            public void onFrame(FrameExtractor extractor, long requestedNanos, long realNanos, Bitmap frame) {
                // Scaled to the 16 px limit; grey level 1.164 * (luma - 16) = 2.33 per frame.
                int frameNumber = Math.round(Color.red(frame.getPixel(3, 3)) / (255f / 219f) / 2);
                frames.add(requestedNanos / MS + "->" + realNanos / MS + " #" + frameNumber + " " + frame.getWidth() + "x" + frame.getHeight());
                if (frames.size() == 5) extractor.cancel();
            }

            @Override
            public void onCompleted(FrameExtractor extractor, boolean canceled) {
                completions.add(canceled);
            }
        };

        // 100 and 150 ms are decoded through, 2000 ms is reached by a seek, 500 ms by a seek back.
        new FrameExtractor(video, callback, null).extract(Arrays.asList(0L, 100 * MS, 150 * MS, 2000 * MS, 500 * MS, 600 * MS), 16);
        waitFor(completions);

        assertEquals(Arrays.asList("0->0 #0 16x8", "100->120 #3 16x8", "150->160 #4 16x8", "2000->2000 #50 16x8",
                "500->520 #13 16x8"), frames);
        assertEquals(Arrays.asList(true), completions);
    }

    @Test
    public void asyncDecoderDropsLateFramesAndCountsFromTheLastSeek() throws Exception {
        TimelineTimer timer = new TimelineTimer();
        VideoDecoderAsync decoder = new VideoDecoderAsync(video, timer);
        decoder.open();
        decoder.prepare(null);
        decoder.start();
        assertEquals(0, awaitFrame(decoder).timeFromLastSeekNanos);

        // At 50 ms frame 1 (40 ms) is due too, so frame 0 is dropped and 1 shown; 80 ms waits.
        awaitQueueFull();
        timer.changeNanoTime(50 * MS);
        decoder.renderCurrentAndRequestNext(true);
        assertEquals(80 * MS, awaitFrame(decoder).presentationTimeNanos);

        // The seek lands on the sync frame at 800 ms; exactly, the frames before 1000 ms are dropped.
        decoder.requestSeekTo(1000 * MS, true);
        FrameInfo first = awaitFrame(decoder);
        assertEquals(1000 * MS, first.presentationTimeNanos);
        assertEquals(0, first.timeFromLastSeekNanos);
        decoder.renderCurrentAndRequestNext(true);
        assertEquals(40 * MS, awaitFrame(decoder).timeFromLastSeekNanos);
        decoder.stop();
    }

    private static FrameInfo awaitFrame(VideoDecoderAsync decoder) throws InterruptedException {
        for (int i = 0; i < 500 && decoder.getCurrentFrame() == null; i++) Thread.sleep(10);
        FrameInfo frame = decoder.getCurrentFrame();
        assertNotNull(frame);
        return frame;
    }

    /**
     * The decoding thread waits (untimed) only in put() on a full queue of two frames.
     */
    private static void awaitQueueFull() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (thread.getName().startsWith("VideoDecoderAsync") && thread.getState() == Thread.State.WAITING) return;
            Thread.sleep(10);
        }
    }

    private static void waitFor(List<?> list) throws InterruptedException {
        for (int i = 0; i < 1000 && list.isEmpty(); i++) Thread.sleep(10);
    }
}
