/*
 * Counts live audio and video codecs across the process and logs each lifecycle event, with both
 * current counts, at warning level. Only codecCreated and codecReleased change the counts, so
 * callers must pair them with the same mime; the try and failure calls only log.
 */
package com.calralio.graava.media;

import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public class MediaCodecCounter {
    /**
     * Atomic, so events from several threads update the counts without locking.
     */
    private static AtomicInteger videoCodecCount = new AtomicInteger();
    private static AtomicInteger audioCodecCount = new AtomicInteger();

    /**
     * Any mime not starting with audio, video or otherwise, is counted as video.
     */
    private static boolean isAudio(String mime) {
        return mime.startsWith("audio");
    }

    private static AtomicInteger counterFor(String mime) {
        return isAudio(mime) ? audioCodecCount : videoCodecCount;
    }

    public static void codecTryCreate(String tag, String mime) {
        Log.w("MediaCodecCounter", String.format("%s. codecTryCreate: %s; audio: %d; video: %d", tag, mime, audioCodecCount.get(), videoCodecCount.get()));
    }

    public static void codecCreateFailed1(String tag, String mime) {
        Log.w("MediaCodecCounter", String.format("%s. codecCreateFailed1: %s; audio: %d; video: %d", tag, mime, audioCodecCount.get(), videoCodecCount.get()));
    }

    public static void codecCreated(String tag, String mime) {
        counterFor(mime).incrementAndGet();
        Log.w("MediaCodecCounter", String.format("%s. codecCreated: %s; audio: %d; video: %d", tag, mime, audioCodecCount.get(), videoCodecCount.get()));
    }

    public static void codecReleased(String tag, String mime) {
        counterFor(mime).decrementAndGet();
        Log.w("MediaCodecCounter", String.format("%s. codecReleased: %s; audio: %d; video: %d", tag, mime, audioCodecCount.get(), videoCodecCount.get()));
    }
}
