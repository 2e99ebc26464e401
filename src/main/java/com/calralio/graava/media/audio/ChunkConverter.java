/*
 * Converts decoded chunks to interleaved stereo and to a 48000 Hz sample rate. convertToStereo
 * needs no instance. convertTo48000 uses the resampler created in init(), and it can keep surplus
 * resampled samples in tailData until a later call. convertToStereo48000 runs the stereo step
 * first, so the resampler always receives two-channel data. release() frees the resampler.
 */
package com.calralio.graava.media.audio;

import com.allevan.graavaengine.engine.GraavaEngineResampler;

/**
 * Keeps resampled samples between calls, so use one instance per source stream. init() must run
 * before convertTo48000().
 */
public class ChunkConverter {
    private int sourceSampleRate;
    // Resampled samples that did not fit into the previous output chunk
    private short[] tailData = null;

    private GraavaEngineResampler resampler;

	public static Chunk convertToStereo(Chunk input) {
		Chunk result = input;
		if(input.channelCount != 2) {
            // Frames equal the array length divided by channelCount. Mono samples are copied to
            // both sides, and inputs with more than two channels keep only the first two of each
            // frame. For example, 600 shorts of 6-channel audio are 100 frames and become 200
            // shorts.
            int monoSamplesCount = input.data.length / input.channelCount;
            short[] tmpData = new short[monoSamplesCount * 2];
            short v1;
            short v2;
            for(int i = 0; i < monoSamplesCount; i++) {
                v1 = input.data[i * input.channelCount];
                v2 = v1;
                if(input.channelCount > 1) {
                    v2 = input.data[i * input.channelCount + 1];
                }

                tmpData[i * 2] = v1;
                tmpData[i * 2 + 1] = v2;
            }
			result = new Chunk();
            result.data = tmpData;
            result.channelCount = 2;
            result.sampleRate = input.sampleRate;
            result.timeFromLastSeekNanos = input.timeFromLastSeekNanos;
            result.presentationTimeNanos = input.presentationTimeNanos;
		}
		return result;
	}

	public Chunk convertTo48000(Chunk input) {
		Chunk result = input;
        // A chunk already at 48000 Hz is returned unchanged and tailData is left untouched. For
        // any other rate, the ratio comes from the rate passed to init(), not from
        // input.sampleRate.
        if(input.sampleRate != 48000) {
            short[] tmpOutData = resample(input.data, input.channelCount);

            result = new Chunk();
            result.data = tmpOutData;
            result.sampleRate = 48000;
            result.channelCount = input.channelCount;
            result.timeFromLastSeekNanos = input.timeFromLastSeekNanos;
            result.presentationTimeNanos = input.presentationTimeNanos;
        }
		return result;
	}

    private short[] resample(short[] inputShort, int channelCount) {
        int inDataSize = inputShort.length / channelCount;
        // For example, 1024 frames at 44100 Hz give a ratio of about 1.0884, so outDataSize is
        // 1114 frames and the buffer holds 2228 shorts for stereo.
        double coef = 48000.0 / sourceSampleRate;
        int outDataSize = (int)(inDataSize * coef);
        short[] dataOutShort = new short[outDataSize * channelCount];

        // The return value is a frame count, so it is multiplied by channelCount wherever shorts
        // are counted.
        int resampledDataSize = resampler.resample(inputShort, dataOutShort, inDataSize, outDataSize);
        // Output is sized to the input frame count, e.g. 1024 stereo frames give 2048 shorts,
        // or to the available samples when fewer are available.
        // Older tail samples go first to keep order.
        int outDataLength = inDataSize * channelCount;
        short[] outData = new short[Math.min(outDataLength, tailData.length + resampledDataSize * channelCount)];
        int tailDataUsed = Math.min(tailData.length, outData.length);
        if(tailDataUsed > 0) {
            System.arraycopy(tailData, 0, outData, 0, tailDataUsed);
        }
        int dataUsed = outData.length - tailDataUsed;
        System.arraycopy(dataOutShort, 0, outData, tailDataUsed, dataUsed);


        // Continuing the example, if the resampler reports 1114 frames, that is 2228 shorts: 2048
        // of them fill outData and the other 180 join the tail.
        if(resampledDataSize * channelCount > dataUsed) {
            int tailDataLeft = tailData.length - tailDataUsed;
            int dataLeft = (resampledDataSize * channelCount) - dataUsed;
            short[] newTailData = new short[tailDataLeft + dataLeft];
            if(tailDataLeft > 0) {
                System.arraycopy(tailData, tailDataUsed, newTailData, 0, tailDataLeft);
            }
            System.arraycopy(dataOutShort, dataUsed, newTailData, tailDataLeft, dataLeft);

            tailData = newTailData;
        }
        // Once the tail holds at least a full input-sized block, whole blocks move into the
        // output, so the tail always ends up shorter than one block.
        while(tailData.length >= outDataLength) {
            short[] newOutData = new short[outData.length + outDataLength];
            System.arraycopy(outData, 0, newOutData, 0, outData.length);
            System.arraycopy(tailData, 0, newOutData, outData.length, outDataLength);
            outData = newOutData;

            short[] newTailData = new short[tailData.length - outDataLength];
            if(newTailData.length > 0) {
                System.arraycopy(tailData, outDataLength, newTailData, 0, newTailData.length);
            }
            tailData = newTailData;
        }
        return outData;
    }

    public void init(int sourceSampleRate) {
        // Resetting the tail here means calling init() again starts with no leftover samples.
        tailData = new short[0];
        this.sourceSampleRate = sourceSampleRate;
        resampler = new GraavaEngineResampler();
		resampler.initResampler(sourceSampleRate, 48000);
    }

    public void release() {
        resampler.release();
    }

    public Chunk convertToStereo48000(Chunk input) {
        Chunk stereo = convertToStereo(input);
        return convertTo48000(stereo);
    }
}
