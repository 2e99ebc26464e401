/*
 * Stores short arrays in order and reads them as one continuous stream. allChunksSize counts every
 * short in the stored arrays, including the already-read start of the head array. firstChunkOffset
 * marks how far the head array has been read, and getTotalSize() is the difference between the
 * two.
 */
package com.calralio.graava.media.audio;

import java.util.LinkedList;

public class ChunkQueue {

    private final LinkedList<short[]> chunks = new LinkedList<short[]>();
    private int allChunksSize = 0;
    private int firstChunkOffset = 0;

    public void append(short[] data) {
        chunks.addLast(data);
        allChunksSize += data.length;
    }

    public void clear() {
        chunks.clear();
        allChunksSize = 0;
        firstChunkOffset = 0;
    }

    public boolean has(int len) {
        return getTotalSize() >= len;
    }

    public short[] pop(int len) {
        short[] result = null;
        // If fewer than len shorts are available, it returns null and leaves the queue unchanged.
        if (has(len)) {
            result = new short[len];
            int collected = 0;
            int toCollect = len - collected;
            short[] tmpData = null;

            for (boolean isFirst = true; toCollect > 0; isFirst = false) {
                int all;
                int offset;
                tmpData = chunks.pop();
                allChunksSize -= tmpData.length;
                all = tmpData.length;
                offset = 0;
                // The read offset applies only to the head array and is cleared once that array is
                // taken.
                if (isFirst) {
                    offset += firstChunkOffset;
                    all -= firstChunkOffset;
                    firstChunkOffset = 0;
                }

                // For example, with arrays of 4 and 6 shorts, pop(5) takes all of the first array
                // and 1 short of the second. The second array goes back with offset 1, leaving 5
                // shorts available.
                if (all > toCollect) {
                    // Partially consumed chunk goes back to the head of the queue
                    System.arraycopy(tmpData, offset, result, collected, toCollect);
                    chunks.addFirst(tmpData);
                    allChunksSize += tmpData.length;
                    firstChunkOffset = offset + toCollect;
                    collected = len;
                    toCollect = 0;
                } else {
                    System.arraycopy(tmpData, offset, result, collected, all);
                    collected += all;
                    toCollect = len - collected;
                }
            }
        }

        return result;
    }

    public int getTotalSize() {
        return allChunksSize - firstChunkOffset;
    }


}
