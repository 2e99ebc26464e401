/*
 * Encodes AAC audio from PCM short chunks and H.264 video from frames drawn into a codec input
 * surface, and muxes both into an MPEG-4 file. Call prepare first, then feed audio through
 * encodeAndDrainAudio and render frames to getVideoInputSurface followed by encodeAndDrainVideo,
 * and finally call complete. Each drain adds its track to the muxer when its codec reports an
 * output format, and startMuxerIfCan starts the muxer only once every enabled track has an index;
 * encoded samples that arrive before that are released unwritten. complete finishes video, then
 * audio, then stops and releases the muxer.
 */
package com.calralio.graava.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import com.calralio.graava.media.audio.ChunkUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MovieEncoder {

    private final File outputFile;
    private MediaMuxer muxer;
    /**
     * Set once muxer.start runs; after that no track may be added, so a later format change
     * throws.
     */
    private boolean muxerStarted = false;

    /**
     * Which streams this recording expects; startMuxerIfCan waits for a track index only for
     * enabled streams.
     */
    private boolean hasVideo = false;
    private boolean hasAudio = false;

    /**
     * True between a stream's prepare and complete step; completeAudio and completeVideo do
     * nothing when it is false, so calling them again is a no-op.
     */
    private boolean videoPrepared = false;
    private boolean audioPrepared = false;

    // audio
    private long audioPresentationTimeNanos = 0;
    private MediaCodec audioCodec;
    private ByteBuffer[] audioInputBuffers;
    private ByteBuffer[] audioOutputBuffers;
    private MediaCodec.BufferInfo audioBufferInfo;
    /**
     * -1 until the audio codec's output format is added to the muxer.
     */
    private int audioTrackIndex = -1;

    // audio hack
    private long drainAudioPresentationTimeUsLast = 0;

    // video
    private long videoPresentationTimeNanos = 0;
    private MediaCodec videoCodec;
    private ByteBuffer[] videoInputBuffers;
    private ByteBuffer[] videoOutputBuffers;
    private MediaCodec.BufferInfo videoBufferInfo;
    private Surface videoInputSurface;
    private int videoTrackIndex = -1;

    public MovieEncoder(File outputFile) {
        this.outputFile = outputFile;
    }

    /**
     * Clears the prepared flags and records which streams are enabled, opens the muxer, then
     * creates and starts each enabled codec, audio before video.
     */
    public void prepare(boolean hasVideo, int videoWidth, int videoHeight, int videoBitrate, boolean hasAudio, int audioBitrate, int fps) throws IOException {

        videoPrepared = false;
        audioPrepared = false;
        this.hasVideo = hasVideo;
        this.hasAudio = hasAudio;

        {
            prepareMuxer(outputFile);
        }
        if (hasAudio) {
            prepareAudio(audioBitrate);
        }
        if (hasVideo) {
            prepareVideo(videoWidth, videoHeight, videoBitrate, fps);
        }
    }

    /**
     * Codecs finish before the muxer because finishing a codec drains its last samples into the
     * muxer, which must still be open.
     */
    public void complete() {
        if (hasVideo) {
            completeVideo();
        }
        if (hasAudio) {
            completeAudio();
        }
        {
            completeMuxer();
        }
    }


    // --------------------------------------------------------------------------------------------
    // Muxer Region

    private void prepareMuxer(File outputFile) throws IOException {
        // Track indices go back to -1 because a new muxer has no tracks yet.
        muxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        muxerStarted = false;
        audioTrackIndex = -1;
        videoTrackIndex = -1;
    }

    /**
     * The muxer is stopped only when it was started, and released in any case.
     */
    public void completeMuxer() {
        if (muxerStarted) {
            muxer.stop();
            muxerStarted = false;
        }
        if (muxer != null) {
            muxer.release();
            muxer = null;
        }
    }

    private void startMuxerIfCan() {
        // A disabled stream counts as ready; e.g. a video-only recording starts as soon as the
        // video track is added.
        boolean readyA = !hasAudio || (audioTrackIndex != -1);
        boolean readyV = !hasVideo || (videoTrackIndex != -1);
        if (readyA && readyV) {
            if (!muxerStarted) {
                muxerStarted = true;
                muxer.start();
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    // Audio Encoder Region

    static private final String AUDIO_MIME_TYPE = "audio/mp4a-latm";
    static private final int AUDIO_SAMPLE_RATE = 48000;
    static private final int AUDIO_CHANNEL_COUNT = 2;
    /**
     * Bounds each input or output dequeue to 10000 microseconds, i.e. 10 ms.
     */
    static private final int AUDIO_ENCODE_TIMEOUT_US = 10000;

    private void prepareAudio(int audioBitrate) throws IOException {

        MediaFormat format = MediaFormat.createAudioFormat(AUDIO_MIME_TYPE, AUDIO_SAMPLE_RATE, AUDIO_CHANNEL_COUNT);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectMain);
        format.setInteger(MediaFormat.KEY_BIT_RATE, audioBitrate);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);

        audioCodec = MediaCodec.createEncoderByType(AUDIO_MIME_TYPE);
        audioCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        audioCodec.start();

        // Buffer arrays are indexed by the ids that dequeue calls return; the output array is
        // refetched on INFO_OUTPUT_BUFFERS_CHANGED.
        audioInputBuffers = audioCodec.getInputBuffers();
        audioOutputBuffers = audioCodec.getOutputBuffers();
        audioBufferInfo = new MediaCodec.BufferInfo();

        // Timestamps reset so a reused encoder starts its monotonic check afresh.
        audioPresentationTimeNanos = 0;
        drainAudioPresentationTimeUsLast = 0;

        audioPrepared = true;
    }

    public void completeAudio() {
        if (audioPrepared) {
            // A null chunk queues an empty buffer flagged end of stream at the last timestamp,
            // then draining repeats until a dequeued buffer carries that flag.
            encodeAndDrainAudio(null, 0, 0, audioPresentationTimeNanos);
            while ((audioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                drainAudio();
            }
            audioCodec.stop();
            audioCodec.release();
            audioPrepared = false;
        }
    }

    private boolean encodeAudioChunk(short[] chunk, int chunkOffset, int chunkLength, long presentationTimeUs) {
        // Returns false on timeout so the caller can drain output and free an input buffer; any
        // other negative id is an error.
        int inputBufferId = audioCodec.dequeueInputBuffer(AUDIO_ENCODE_TIMEOUT_US);
        if (inputBufferId == MediaCodec.INFO_TRY_AGAIN_LATER) return false;
        if (inputBufferId < 0)
            throw new RuntimeException("dequeueInputBuffer = " + inputBufferId);

        ByteBuffer inputBuffer = audioInputBuffers[inputBufferId];
        inputBuffer.clear();

        if (chunk != null) {
            // The code treats each sample as two bytes, so offsets and lengths in samples are
            // doubled; e.g. offset 100 and length 1024 copy bytes 200 through 2247.
            byte[] bytes = ChunkUtils.chunkDataToBytes(chunk);
            inputBuffer.put(bytes, chunkOffset * 2, chunkLength * 2);
            audioCodec.queueInputBuffer(inputBufferId, 0, chunkLength * 2, presentationTimeUs, 0);
        } else {
            audioCodec.queueInputBuffer(inputBufferId, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }

        return true;
    }

    private boolean drainAudio() {
        // Returns true only when a real output buffer was consumed; format changes, buffer changes
        // and timeouts return false.
        int outBufferId = audioCodec.dequeueOutputBuffer(audioBufferInfo, AUDIO_ENCODE_TIMEOUT_US);
        if (outBufferId == MediaCodec.INFO_TRY_AGAIN_LATER) return false;

        // The format arrives before any data, and adding it yields the track index that
        // startMuxerIfCan waits for.
        if (outBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            if (muxerStarted)
                throw new RuntimeException("format changed twice");
            MediaFormat outputFormat = audioCodec.getOutputFormat();
            audioTrackIndex = muxer.addTrack(outputFormat);
        } else if (outBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            audioOutputBuffers = audioCodec.getOutputBuffers();
        } else if (outBufferId < 0) {
            throw new RuntimeException("dequeueOutputBuffer = " + outBufferId);
        } else {
            if ((audioBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                // The codec config data was pulled out and fed to the muxer when we got the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                audioBufferInfo.size = 0;
            }
            if (audioBufferInfo.size > 0) {
                startMuxerIfCan();
                // Samples produced before the muxer starts are released without being written.
                if (muxerStarted) {
                    // audio hack
                    if (drainAudioPresentationTimeUsLast == 0) {
                        drainAudioPresentationTimeUsLast = audioBufferInfo.presentationTimeUs;
                    } else {
                        // Keeps timestamps strictly increasing: a sample at or before the last
                        // written time is moved to last plus 1, e.g. last 21333 and current 21333
                        // give 21334.
                        if (audioBufferInfo.presentationTimeUs <= drainAudioPresentationTimeUsLast) {
                            audioBufferInfo.presentationTimeUs = drainAudioPresentationTimeUsLast + 1;
                        }
                        drainAudioPresentationTimeUsLast = audioBufferInfo.presentationTimeUs;
                    }
                    ByteBuffer outBuffer = audioOutputBuffers[outBufferId];
                    // Position and limit restrict the buffer to the encoded bytes the muxer should
                    // copy.
                    outBuffer.position(audioBufferInfo.offset);
                    outBuffer.limit(audioBufferInfo.offset + audioBufferInfo.size);
                    muxer.writeSampleData(audioTrackIndex, outBuffer, audioBufferInfo);
                }
            }
            // Every data buffer goes back to the codec, written or not, so it can be reused.
            audioCodec.releaseOutputBuffer(outBufferId, false);
            return true;
        }
        return false;
    }

    /**
     * Spins until the chunk is queued, draining output while waiting, then drains once more, so
     * encoded output may trail input.
     */
    public void encodeAndDrainAudio(short[] chunk, int chunkOffset, int chunkLength, long presentationTimeNanos) {
        // Rejected before any codec call: audio not enabled, or a chunk over 2048 samples.
        if (!hasAudio) throw new IllegalStateException("MovieEncode.hasAudio == false");
        if (chunkLength > 2048)
            throw new IllegalArgumentException("sliceLength > 2048");

        // Stored so completeAudio can stamp end of stream at the last time fed in.
        audioPresentationTimeNanos = presentationTimeNanos;

        boolean encoded = false;
        while (!encoded) {
            // Nanoseconds become microseconds here, e.g. 1500000000 ns becomes 1500000 us.
            encoded = encodeAudioChunk(chunk, chunkOffset, chunkLength, audioPresentationTimeNanos / 1000);
            // While no input buffer is free, draining output lets the codec free one.
            if (!encoded) drainAudio();
        }

        drainAudio();
    }

    // --------------------------------------------------------------------------------------------
    // Video Encoder Region

    static private final String VIDEO_MIME_TYPE = "video/avc";

    /**
     * Null until prepare enables video; frames rendered to this surface reach the encoder
     * directly, so video has no input buffers to fill.
     */
    public Surface getVideoInputSurface() {
        return videoInputSurface;
    }

    private void prepareVideo(int width, int height, int bitrate, int fps) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, width, height);
        // COLOR_FormatSurface makes the codec take frames from createInputSurface instead of from
        // byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_CAPTURE_RATE, fps);
        format.setFloat(MediaFormat.KEY_FRAME_RATE, fps);
        // A key frame interval of 1 asks for a sync frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);

        videoCodec = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE);
        videoCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec requires the input surface to be created after configure and before start.
        videoInputSurface = videoCodec.createInputSurface();
        videoCodec.start();

        videoInputBuffers = videoCodec.getInputBuffers();
        videoOutputBuffers = videoCodec.getOutputBuffers();
        videoBufferInfo = new MediaCodec.BufferInfo();

        videoPresentationTimeNanos = 0;

        videoPrepared = true;
    }

    public void completeVideo() {
        if (videoPrepared) {
            // Signals end of stream at the last timestamp, then drains until the codec reports end
            // of stream, or until it has given nothing for 50 waits of 10 ms (an encoder that got
            // no frames may never report it).
            encodeAndDrainVideo(true, videoPresentationTimeNanos, false);
            int idleDrains = 0;
            while ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0 && idleDrains < 50) {
                idleDrains = drainVideo(videoPresentationTimeNanos / 1000) ? 0 : idleDrains + 1;
            }
            // Stop then release frees the codec; videoPrepared false makes later completeVideo
            // calls no-ops.
            videoCodec.stop();
            videoCodec.release();
            videoPrepared = false;
        }
    }

    /**
     * Frames arrive through the surface, so this only passes per-call requests, an immediate sync
     * frame and end of input; it returns true every time, so the loop in encodeAndDrainVideo runs
     * once.
     */
    private boolean encodeVideo(boolean endOfStream, long presentationTimeNanos, boolean forceIFrame) {
        if (forceIFrame) {
            Bundle param = new Bundle();
            param.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            videoCodec.setParameters(param);
            Log.d("MovieEncoder", "requestSyncFrame");
        }
        if (endOfStream) {
            videoCodec.signalEndOfInputStream();
        }
        return true;
    }

    /**
     * Mirrors drainAudio, but each written sample takes the timestamp passed in, which both
     * callers give as the stored nanoseconds divided by 1000, instead of the codec's own.
     */
    private boolean drainVideo(long presentationTimeNanos) {
        int outBufferId = videoCodec.dequeueOutputBuffer(videoBufferInfo, 10000);

        if (outBufferId == MediaCodec.INFO_TRY_AGAIN_LATER) {
            return false;
        }

        if (outBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            if (muxerStarted)
                throw new RuntimeException("format changed twice");

            MediaFormat outputFormat = videoCodec.getOutputFormat();
            videoTrackIndex = muxer.addTrack(outputFormat);

        } else if (outBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {

            videoOutputBuffers = videoCodec.getOutputBuffers();

        } else if (outBufferId < 0) {
            throw new RuntimeException("dequeueOutputBuffer = " + outBufferId);
        } else {

            if ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                // The codec config data was pulled out and fed to the muxer when we got the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                videoBufferInfo.size = 0;
            }

            if (videoBufferInfo.size > 0) {
                startMuxerIfCan();
                if (muxerStarted) {

                    // All samples written by later drains carry the time of the latest
                    // encodeAndDrainVideo call.
                    videoBufferInfo.presentationTimeUs = presentationTimeNanos;

                    ByteBuffer outBuffer = videoOutputBuffers[outBufferId];
                    outBuffer.position(videoBufferInfo.offset);
                    outBuffer.limit(videoBufferInfo.offset + videoBufferInfo.size);
                    muxer.writeSampleData(videoTrackIndex, outBuffer, videoBufferInfo);
                }
            }

            videoCodec.releaseOutputBuffer(outBufferId, false);

            return true;
        }
        return false;
    }

    /**
     * The frame must already be rendered to the input surface; this stores the timestamp, passes
     * the requests, then drains at most one output buffer and returns whether one was consumed.
     */
    public boolean encodeAndDrainVideo(boolean endOfStream, long presentationTimeNanos, boolean forceIFrame) {
        if (!hasVideo) throw new IllegalStateException("MovieEncode.hasVideo == false");

        videoPresentationTimeNanos = presentationTimeNanos;

        boolean encoded = false;
        while (!encoded) {
            encoded = encodeVideo(endOfStream, videoPresentationTimeNanos / 1000, forceIFrame);
        }

        boolean drained = drainVideo(videoPresentationTimeNanos / 1000);
        return drained;
    }

}
