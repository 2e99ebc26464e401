package com.allevan.graava.media;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** What the media tests share: the rows a list shows, and music files. */
final class MediaTestSupport {
    private MediaTestSupport() {
    }

    /** Lays the list out at a phone's size, so that its rows exist as views. */
    static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
    }

    /** Writes a mono RIFF/WAVE file at 8192 Hz; its samples are written as 16-bit PCM whatever bitsPerSample claims. */
    static File writeWav(File file, short[] samples, int bitsPerSample) throws Exception {
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes("US-ASCII")).putInt(36 + 2 * samples.length).put("WAVEfmt ".getBytes("US-ASCII"));
        wav.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8192).putInt(2 * 8192)
                .putShort((short) 2).putShort((short) bitsPerSample);
        wav.put("data".getBytes("US-ASCII")).putInt(2 * samples.length);
        for (short sample : samples) {
            wav.putShort(sample);
        }
        Files.write(file.toPath(), wav.array());
        return file;
    }
}
