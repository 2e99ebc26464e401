/*
 * Scales samples by a gain: float samples on a -1 to 1 scale are then soft-clipped, while short
 * samples are only rounded.
 */
package com.calralio.graava.media.audio;

public class ChunkEffects {
    private static final float C = 1.25f;

    // Soft clipping of a mixed sample value
    public static float clampValue(float value) {
        float result;

        // Between -1.25 and 1.25 the cubic rises smoothly, for example 0.5 becomes 0.525 and 1.25
        // becomes 0.984375. Outside that range the output is held at ±0.987654, so the result
        // never reaches ±1.
        if (value <= -C) {
            result = -0.987654f;
        } else if (value >= C) {
            result = 0.987654f;
        } else {
            result = 1.1f * value - 0.2f * value * value * value;
        }

        return result;
    }

    public static float[] applyGain(float[] data, float gain) {
        float v;
        for(int i = 0; i < data.length; i++) {
            v = data[i];
            v = v * gain;
            v = clampValue(v);
            data[i] = v;
        }
        return data;
    }

    public static short[] applyGain(short data[], float gain) {
        int c;
        for(int i = 0; i < data.length; i++) {
            // No clipping is applied; casting the rounded product to short keeps only its low 16
            // bits.
            c = Math.round(data[i] * gain);
            data[i] = (short) c;
        }
        return data;
    }
}
