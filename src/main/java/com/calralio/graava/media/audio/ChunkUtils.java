/*
 * Converts 16-bit PCM between little-endian byte arrays, short samples and floats on a -1 to 1
 * scale, and builds silent 48000 Hz stereo chunks.
 */
package com.calralio.graava.media.audio;

import com.calralio.graava.timeline.TimeUtils;

public class ChunkUtils {
    /**
     * Converts little-endian 16-bit PCM bytes to samples.
     * @param data PCM bytes
     * @return samples
     */
    public static short[] bytesToChunkData(byte[] data) {
        // An odd trailing byte is ignored.
        short[] result = new short[data.length / 2];

        for(int i = 0; i < result.length; i++) {
            result[i] = swapBytes(data[i * 2], data[i * 2 + 1]);
        }
        return result;
    }

    public static byte[] chunkDataToBytes(short[] data) {
        byte[] result = new byte[data.length * 2];
        for(int i = 0; i < data.length; i++) {
            result[i * 2] = lowByte(data[i]);
            result[(i * 2) + 1] = highByte(data[i]);
        }
        return result;
    }

    private static short swapBytes(byte low, byte high) {
        // Masking stops sign extension. For example, low byte 0x34 and high byte 0x12 give 0x1234,
        // and a high byte of 0xFF gives a negative sample.
        int h = (high & 0xff) << 8;
        int l = low & 0xff;
        return (short) (h | l);
    }

    private static byte lowByte(short value) {
        int i = value;
        return (byte) (i & 0xff);
    }

    private static byte highByte(short value) {
        int i = value;
        return (byte)((i & 0xff00) >> 8);
    }

    // Number ranges from -1 to +1
    public static float chunkValueToFloat(short shortValue) {
        // short ranges from -32768 to 32767
        return shortValue / 32767.0f;
    }

    public static short floatToChunkValue(float floatValue) {
        // The cast truncates toward zero. ChunkMixer passes soft-clipped values below 0.988, so
        // the product stays within the short range.
        return (short) (floatValue * 32767.0f);
    }

    public static Chunk silentChunk(long timeNanos) {
        // Both divisions are integer divisions. If oneSecondNanos() is 1_000_000_000, the step is
        // 20833 ns, so 10 ms gives 480 frames and 960 zero shorts.
        final long NANO_STEP = TimeUtils.oneSecondNanos() / 48000L;
        int samples = (int) (timeNanos / NANO_STEP);
        short[] data = new short[samples * 2];
        Chunk result = new Chunk();
        result.data = data;
        result.presentationTimeNanos = 0;
        result.timeFromLastSeekNanos = 0;
        result.sampleRate = 48000;
        result.channelCount = 2;
        return result;
    }
}
