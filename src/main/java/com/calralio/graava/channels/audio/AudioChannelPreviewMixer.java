/*
 * Plays the active children live instead of mixing them into one stream: each child gets its own
 * AudioTrackAsync, created and started on first use at that child's sample rate. Once a track's
 * queue is empty, update drains every chunk the child has due, converts it to stereo, applies the
 * combined mixer and channel gain, and queues the result for playback. Inactive children have
 * their track stopped and removed, seeking discards queued audio, and release force-stops all
 * tracks. As a channel it yields no data: hasNextChunk returns true while extractNextChunk returns
 * null.
 */
package com.calralio.graava.channels.audio;

import com.calralio.graava.media.audio.Chunk;
import com.calralio.graava.media.audio.ChunkConverter;
import com.calralio.graava.media.audio.ChunkEffects;

import java.util.HashMap;
import java.util.Map;

public class AudioChannelPreviewMixer extends AudioChannelMixer {

    private Map<AudioChannel, AudioTrackAsync> tracks = new HashMap<>();

    @Override
    public void init() {
        super.init();
    }

    @Override
    public void release() {
        super.release();
        releaseAllTracks();
    }

    private AudioTrackAsync createTrackForChannel(AudioChannel channel) {
        int sampleRate = channel.getSampleRate();

        AudioTrackAsync track = new AudioTrackAsync(sampleRate);
        track.start();

        return track;
    }

    private AudioTrackAsync getTrackForChannel(AudioChannel channel, boolean createIfNeed) {
        AudioTrackAsync track = tracks.get(channel);

        if (track == null && createIfNeed) {
            track = createTrackForChannel(channel);
            tracks.put(channel, track);
        }
        return track;
    }

    private void releaseTrack(AudioChannel channel) {
        AudioTrackAsync track = getTrackForChannel(channel, false);

        if (track != null) {
            // A stop that is not forced lets the playback thread play out what is already queued.
            track.stop(false);
        }
        tracks.remove(channel);
    }

    private void releaseAllTracks() {
        for (AudioTrackAsync track : tracks.values()) {
            // A forced stop drops whatever is still queued instead of playing it.
            track.stop(true);
        }
        tracks.clear();
    }

    @Override
    public void prepareToSeek() {
        for (AudioTrackAsync track : tracks.values()) {
            track.clear();
        }
    }

    @Override
    public void update() {
        for (int i = 0; i < channels.size(); i++) {
            AudioChannel channel = channels.get(i);

            if (needUseInMix(channel)) {
                channel.update();

                float gain = getLevel() * channel.getLevel();

                AudioTrackAsync track = getTrackForChannel(channel, true);

                // Refills only after all queued audio has been taken by the player thread, so the
                // queue holds at most one refill's chunks.
                if (track.needData()) {
                    while (channel.hasNextChunk()) {
                        Chunk chunk = channel.extractNextChunk();

                        if (chunk != null) {
                            Chunk convertedChunk = ChunkConverter.convertToStereo(chunk);

                            short[] processedData = convertedChunk.data;
                            processedData = ChunkEffects.applyGain(processedData, gain);

                            track.write(processedData);
                        }
                        // Updating inside the loop lets the child release its next due chunk, so
                        // the loop runs until nothing more is due.
                        channel.update();
                    }
                }
            } else {
                releaseTrack(channel);
            }
        }
    }

    @Override
    public boolean hasNextChunk() {
        return true;
    }

    @Override
    public Chunk extractNextChunk() {
        return null;
    }

    @Override
    public int getSampleRate() {
        return 0;
    }
}
