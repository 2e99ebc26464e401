/*
 * Mixes the active child channels into one 48 kHz stereo stream for encoding. Each update pulls at
 * most one chunk per active child, converts it to stereo 48000 with that child's ChunkConverter,
 * and adds it to the ChunkMixer slot whose number is the child's list position. extractNextChunk
 * then joins mixed blocks into one output chunk and stamps it with a time derived from the samples
 * already emitted. Inactive children have their slot stopped and their converter dropped, and both
 * seeking and release drop all converters.
 */
package com.calralio.graava.channels.audio;

import com.calralio.graava.media.audio.Chunk;
import com.calralio.graava.media.audio.ChunkConverter;
import com.calralio.graava.media.audio.ChunkMixer;
import com.calralio.graava.timeline.TimeUtils;

import java.util.HashMap;
import java.util.Map;

public class AudioChannelEncodeMixer extends AudioChannelMixer {

    private final int mixerChunkSize = 256;

    private final ChunkMixer chunkMixer = new ChunkMixer(mixerChunkSize);

    private long presentationNanos = 0;
    private long nanosPerSample = 0;
    private long presentedSamples = 0;
    /**
     * Converters are created lazily on a child's first chunk, using the child's sample rate at
     * that moment, and are removed when the child leaves the mix.
     */
    private Map<AudioChannel, ChunkConverter> chunkConverters = new HashMap<>();

    public AudioChannelEncodeMixer() {
        super();
    }

    @Override
    public void init() {
        super.init();
    }

    @Override
    public void release() {
        super.release();
        releaseAllChunkConverters();
    }

    @Override
    public void start() {
        super.start();
        this.presentationNanos = 0;
        this.presentedSamples = 0;
        // Non-zero only once start ran; before start, timestamps do not advance.
        this.nanosPerSample = TimeUtils.oneSecondNanos() / getSampleRate();
    }

    private ChunkConverter getChunkConverterForChannel(AudioChannel channel, boolean createIfNeed) {
        ChunkConverter converter = chunkConverters.get(channel);

        if (converter == null && createIfNeed) {
            converter = new ChunkConverter();
            converter.init(channel.getSampleRate());
            chunkConverters.put(channel, converter);
        }
        return converter;
    }

    private void releaseChunkConverter(AudioChannel channel) {
        ChunkConverter converter = getChunkConverterForChannel(channel, false);

        if (converter != null) {
            converter.release();
            chunkConverters.remove(channel);
        }
    }

    private void releaseAllChunkConverters() {
        for (ChunkConverter converter : chunkConverters.values()) {
            converter.release();
        }
        chunkConverters.clear();
    }

    @Override
    public void update() {
        // The index i doubles as the ChunkMixer slot, so removing a channel from the list shifts
        // every later channel into a different slot.
        for (int i = 0; i < channels.size(); i++) {
            AudioChannel channel = channels.get(i);

            if (needUseInMix(channel)) {
                channel.update();

                // The gain is set on every update, so changes to either level reach the slot
                // without any extra call.
                float gain = getLevel() * channel.getLevel();
                chunkMixer.setLevel(i, gain);

                if (channel.hasNextChunk()) {
                    Chunk chunk = channel.extractNextChunk();

                    if (chunk != null) {
                        ChunkConverter converter = getChunkConverterForChannel(channel, true);

                        Chunk convertedChunk = converter.convertToStereo48000(chunk);

                        chunkMixer.addChunkToChannel(i, convertedChunk.data);
                    }
                }

            } else {
                // Stopped, released and not-yet-started children all arrive here on every update;
                // releaseChunkConverter does nothing when the child has no converter.
                chunkMixer.stopChannel(i);

                releaseChunkConverter(channel);
            }
        }
    }

    @Override
    public void prepareToSeek() {
        super.prepareToSeek();
        // The next chunk from each child after a seek builds a new converter.
        releaseAllChunkConverters();
    }

    @Override
    public boolean hasNextChunk() {
        return chunkMixer.canMix();
    }

    @Override
    public Chunk extractNextChunk() {
        // Starts empty: if the mixer cannot mix, an empty chunk is returned and the timestamp
        // stays unchanged.
        short [] data = new short[0];

        final int chunkSize = 10240;

        // Each mixed block is copied onto the end, so the result can exceed 10240 shorts by up to
        // one block, or fall short when the mixer runs dry.
        while (hasNextChunk() && data.length < chunkSize) {
            short [] mixedData = chunkMixer.mix();

            short [] tmp = new short[data.length + mixedData.length];

            System.arraycopy(data, 0, tmp, 0, data.length);
            System.arraycopy(mixedData, 0, tmp, data.length, mixedData.length);

            data = tmp;
        }

        Chunk chunk = new Chunk();
        chunk.data = data;
        chunk.sampleRate = getSampleRate();
        chunk.channelCount = 2;

        // The stamp is taken before this chunk's samples are counted, so it marks the chunk's
        // start time.
        chunk.presentationTimeNanos = presentationNanos;

        // Example: 10240 shorts / 2 channels = 5120 samples, about 107 ms. The time is derived
        // from the total sample count so no rounding accumulates.
        final int sampleCount = chunk.data.length / chunk.channelCount;

        if (nanosPerSample != 0) {
            presentedSamples += sampleCount;
            final long rate = getSampleRate();
            final long secondNanos = TimeUtils.oneSecondNanos();
            // Example: at 48000 Hz with 100000 samples presented, this gives 2 whole seconds plus
            // 4000 samples scaled by secondNanos / 48000, and splitting the sum this way keeps the
            // multiplication small.
            presentationNanos = (presentedSamples / rate) * secondNanos
                    + (presentedSamples % rate) * secondNanos / rate;
        }

        return chunk;
    }

    @Override
    public int getSampleRate() {
        return 48000;
    }
}
