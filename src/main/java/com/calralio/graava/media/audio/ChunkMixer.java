/*
 * Mixes several sample streams, keyed by channel number, into fixed blocks of CHUNK_SIZE shorts.
 * Producers append data with addChunkToChannel and use needNewChunkForChannel to decide when to
 * add more. A caller checks canMix(), then mix() takes one block from every queue, scales each by
 * its level (0.5 unless set), sums the samples and soft-clips them. stopChannel() removes a queue
 * together with its unread data.
 */
package com.calralio.graava.media.audio;

import android.util.Log;
import android.util.SparseArray;

public class ChunkMixer {
    private SparseArray<ChunkQueue> queues = new SparseArray<ChunkQueue>();
    private SparseArray<Float> levels = new SparseArray<Float>();
    private final int CHUNK_SIZE;

    public ChunkMixer(int chunkSize) {
        this.CHUNK_SIZE = chunkSize;
    }

    private ChunkQueue queueFor(int channelNumber, boolean createIfNeed) {
        ChunkQueue result = queues.get(channelNumber);

        if (result == null && createIfNeed) {
            result = new ChunkQueue();
            queues.put(channelNumber, result);
        }
        return result;
    }

    public void addChunkToChannel(int channelNumber, short[] chunkData) {
        queueFor(channelNumber, true).append(chunkData);
    }

    public void stopChannel(int channelNumber) {
        queues.delete(channelNumber);
    }

    public float getLevel(int channelNumber) {
        Float result = levels.get(channelNumber);
        if (result == null) {
            result = 0.5f;
        }

        return result;
    }

    public void setLevel(int channelNumber, float level) {
        levels.put(channelNumber, level);
    }

    public boolean needNewChunkForChannel(int channelNumber) {
        ChunkQueue queue = queueFor(channelNumber, false);

        // Returns true while the channel has no queue or holds fewer than CHUNK_SIZE * 512 shorts.
        return queue == null || !queue.has(CHUNK_SIZE * 512);
    }

    public void dumpInfo(String tag) {
        for (int i = 0; i < queues.size(); i++) {
            Log.d("ChunkMixer", String.format("%s. %d size: %d", tag, queues.keyAt(i), queues.valueAt(i).getTotalSize()));
        }
    }

    public boolean canMix() {
        boolean result = false;

        // Returns false when there are no channels, or when any channel lacks a full block, so one
        // starved channel holds back all of them.
        if(queues.size() != 0) {
            result = true;
            for (int i = 0; i < queues.size(); i++) {
                if (!queues.valueAt(i).has(CHUNK_SIZE)) {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }

    public short[] mix() {
        // Call this only after canMix() returns true; otherwise pop() returns null for a short
        // queue.
        int size = queues.size();
        short[][] data = new short[size][];
        float[] levelsToMix = new float[size];
        for (int i = 0; i < queues.size(); i++) {
            data[i] = queues.valueAt(i).pop(CHUNK_SIZE);
            levelsToMix[i] = getLevel(queues.keyAt(i));
        }

        short[] result = new short[CHUNK_SIZE];
        for(int i = 0; i < CHUNK_SIZE; i++) {
            result[i] = mixValue(levelsToMix, data, i);
        }
        return result;
    }

    private short mixValue(float[] levels, short[][] data, int number) {
        float result = 0;
        float l;

        for(int i = 0; i < data.length; i++) {
            l = levels[i];
            // For example, two channels at level 0.5 each carrying 16384 give about 0.25 each. The
            // sum of about 0.5 soft-clips to 0.525, which converts back to 17202.
            float f = ChunkUtils.chunkValueToFloat(data[i][number]) * l;

            result += f;
        }

        // Apply a soft clipping function after the summation
        // to get the loudness without distortion.
        result = ChunkEffects.clampValue(result);

        // convert back to short
        return ChunkUtils.floatToChunkValue(result);
    }
}
