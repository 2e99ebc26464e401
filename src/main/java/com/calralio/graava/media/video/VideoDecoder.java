package com.calralio.graava.media.video;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.view.Surface;

import com.calralio.graava.media.MediaCodecCounter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Decoder of the video track of a file, one frame per extractNextFrame. Frames go to the Surface
 * given to prepare, or stay readable in ByteBuffers when it is null. Codecs of closed decoders
 * can be kept in a static pool and configured again by the next decoder of the same type.
 */
public class VideoDecoder {
    private static final String TAG = "VideoDecoder";

    /**
     * Timeout of the dequeue calls in microseconds: 10 ms.
     */
    private static final int TIMEOUT_US = 10000;

    /**
     * None becomes Opened in open(), Active in prepare(); close() moves any state to Closed, and a
     * closed decoder is never reopened.
     */
    public enum State {
        None, Opened, Active, Closed
    }

    // --------------------------------------------------------------------------------------------
    // Codec pool

    private static boolean allowCodecPool = false;
    /**
     * Stopped codecs by mime type. A stopped codec can be configured again for another stream.
     */
    private static final Map<String, List<MediaCodec>> codecPool = new HashMap<>();

    /**
     * Disallowing also empties the pool.
     */
    public static synchronized void setAllowCodecPool(boolean allow) {
        allowCodecPool = allow;
        if (!allow) {
            cleanupPool();
        }
    }

    public static synchronized void cleanupPool() {
        for (Map.Entry<String, List<MediaCodec>> entry : codecPool.entrySet()) {
            for (MediaCodec codec : entry.getValue()) {
                codec.release();
                MediaCodecCounter.codecReleased(TAG + " pool", entry.getKey());
            }
        }
        codecPool.clear();
    }

    private static synchronized MediaCodec takeFromPool(String mime) {
        List<MediaCodec> codecs = codecPool.get(mime);
        if (codecs == null || codecs.isEmpty()) {
            return null;
        }
        return codecs.remove(codecs.size() - 1);
    }

    /**
     * Returns false when the pool is not allowed; the caller then releases the codec.
     */
    private static synchronized boolean returnToPool(String mime, MediaCodec codec) {
        if (!allowCodecPool) {
            return false;
        }
        List<MediaCodec> codecs = codecPool.get(mime);
        if (codecs == null) {
            codecs = new ArrayList<>();
            codecPool.put(mime, codecs);
        }
        codecs.add(codec);
        return true;
    }

    // --------------------------------------------------------------------------------------------
    // Decoder

    private final File sourceFile;
    private final String instanceName;

    private State state = State.None;

    private MediaExtractor extractor = null;
    private MediaCodec decoder = null;
    private int trackIndex = -1;
    private MediaFormat format = null;
    private MediaFormat outputFormat = null;
    private String mime = null;
    private ByteBuffer[] decoderInputBuffers = null;
    private ByteBuffer[] decoderOutputBuffers = null;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    private int videoWidth = -1;
    private int videoHeight = -1;
    private int videoRotationByFormat = 0;
    private int videoRotationByMetadata = 0;

    private boolean inputDone = false;
    /**
     * Volatile: isEndOfStream() reads it from the consumer's thread.
     */
    private volatile boolean outputDone = false;

    /**
     * Written by requestSeekTo(), which can run on another thread than extractNextFrame().
     */
    private boolean seekRequested = false;
    private long requestedSeekTimeUs = 0;
    private boolean requestedSeekExactly = false;

    /**
     * Set by a seek until its first frame is delivered. An exact seek drops the frames before
     * seekTimeUs, which decoding from the previous sync frame gives first.
     */
    private boolean seeking = false;
    private long seekTimeUs = 0;
    private boolean seekExactly = false;
    private int generation = 0;
    /**
     * Presentation time of the first frame delivered after the latest seek, the base of
     * FrameInfo.timeFromLastSeekNanos.
     */
    private long lastSeekPresentationNanos = 0;

    public VideoDecoder(File file) {
        sourceFile = file;
        instanceName = file.getName();
    }

    public String getInstanceName() {
        return instanceName;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * The rotation the codec applies when it renders to a Surface.
     */
    public int getVideoRotationByFormat() {
        return videoRotationByFormat;
    }

    /**
     * The rotation the file asks players to show the picture with.
     */
    public int getVideoRotationByMetadata() {
        return videoRotationByMetadata;
    }

    /**
     * The format of the frames in the output buffers; before the codec reports it, the track's.
     */
    public MediaFormat getOutputFormat() {
        return outputFormat != null ? outputFormat : format;
    }

    /**
     * Reads the track's format; no codec yet.
     */
    public void open() throws IOException {
        if (state != State.None) {
            return;
        }
        if (!sourceFile.canRead()) {
            throw new FileNotFoundException("Unable to read " + sourceFile);
        }
        extractor = new MediaExtractor();
        extractor.setDataSource(sourceFile.toString());

        trackIndex = selectTrack(extractor);
        if (trackIndex < 0) {
            extractor.release();
            extractor = null;
            throw new IOException("No video track in " + sourceFile);
        }
        extractor.selectTrack(trackIndex);
        format = extractor.getTrackFormat(trackIndex);
        mime = format.getString(MediaFormat.KEY_MIME);
        videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
        videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
        if (format.containsKey(MediaFormat.KEY_ROTATION)) {
            videoRotationByFormat = format.getInteger(MediaFormat.KEY_ROTATION);
        }
        videoRotationByMetadata = loadRotationMetadata(sourceFile);

        state = State.Opened;
    }

    /**
     * Starts a codec for the track, from the pool when one of the type is there. A null surface
     * keeps the frames in ByteBuffers (getFrameData).
     */
    public synchronized void prepare(Surface surface) throws IOException {
        if (state != State.Opened) {
            return;
        }
        MediaCodec codec = takeFromPool(mime);
        if (codec != null) {
            try {
                codec.configure(format, surface, null, 0);
            } catch (RuntimeException e) {
                // A pooled codec that does not take the new stream is dropped for a fresh one.
                Log.w(TAG, "pooled codec refused " + instanceName, e);
                codec.release();
                MediaCodecCounter.codecReleased(instanceName, mime);
                codec = null;
            }
        }
        if (codec == null) {
            codec = MediaCodec.createDecoderByType(mime);
            MediaCodecCounter.codecTryCreate(instanceName, mime);
            MediaCodecCounter.codecCreated(instanceName, mime);
            try {
                codec.configure(format, surface, null, 0);
            } catch (RuntimeException e) {
                codec.release();
                MediaCodecCounter.codecReleased(instanceName, mime);
                throw e;
            }
        }
        try {
            codec.start();
        } catch (RuntimeException e) {
            codec.release();
            MediaCodecCounter.codecReleased(instanceName, mime);
            throw e;
        }
        decoder = codec;
        decoderInputBuffers = decoder.getInputBuffers();
        decoderOutputBuffers = decoder.getOutputBuffers();

        inputDone = false;
        outputDone = false;
        lastSeekPresentationNanos = 0;
        state = State.Active;
    }

    public void close() {
        synchronized (this) {
            if (decoder != null) {
                boolean pooled = false;
                try {
                    decoder.stop();
                    pooled = returnToPool(mime, decoder);
                } catch (IllegalStateException e) {
                    // A codec in the error state cannot be stopped; it is only released.
                    Log.w(TAG, "stop failed " + instanceName, e);
                }
                if (!pooled) {
                    decoder.release();
                    MediaCodecCounter.codecReleased(instanceName, mime);
                }
                decoder = null;
            }
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            state = State.Closed;
        }
    }

    /**
     * Applied by the next extractNextFrame(). Frames still held are given back by its flush.
     */
    public synchronized void requestSeekTo(long timeNanos, boolean exactly) {
        requestedSeekTimeUs = timeNanos / 1000;
        requestedSeekExactly = exactly;
        seekRequested = true;
    }

    /**
     * True when all frames up to the end of the stream have been delivered. A seek resets it.
     */
    public synchronized boolean isEndOfStream() {
        return outputDone && !seekRequested;
    }

    /**
     * False for a frame delivered before a seek that was requested since.
     */
    public synchronized boolean isCurrent(FrameInfo frame) {
        return !seekRequested && frame.generation == generation && state == State.Active;
    }

    /**
     * Feeds one sample and waits up to 10 ms for output.
     * @return the next frame, held until releaseFrame; null when none came out this time or the
     * stream has ended (isEndOfStream).
     */
    public FrameInfo extractNextFrame() {
        synchronized (this) {
            if (state != State.Active) {
                return null;
            }
            if (seekRequested) {
                seekRequested = false;
                seekTimeUs = requestedSeekTimeUs;
                seekExactly = requestedSeekExactly;
                extractor.seekTo(seekTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                // flush() gives back every output buffer, so frames handed out before are void.
                decoder.flush();
                generation++;
                inputDone = false;
                outputDone = false;
                seeking = true;
            }
        }
        if (outputDone) {
            return null;
        }

        if (!inputDone) {
            int inputBufIndex = decoder.dequeueInputBuffer(TIMEOUT_US);
            if (inputBufIndex >= 0) {
                ByteBuffer inputBuf = decoderInputBuffers[inputBufIndex];
                inputBuf.clear();
                int chunkSize = extractor.readSampleData(inputBuf, 0);
                if (chunkSize < 0) {
                    // End of stream -- send empty frame with EOS flag set.
                    decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputDone = true;
                } else {
                    long presentationTimeUs = extractor.getSampleTime();
                    decoder.queueInputBuffer(inputBufIndex, 0, chunkSize, presentationTimeUs, 0);
                    extractor.advance();
                }
            }
        }

        int decoderStatus = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
        if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
            return null;
        } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            decoderOutputBuffers = decoder.getOutputBuffers();
            return null;
        } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            outputFormat = decoder.getOutputFormat();
            return null;
        } else if (decoderStatus < 0) {
            throw new RuntimeException("unexpected result from decoder.dequeueOutputBuffer: " + decoderStatus);
        }

        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            outputDone = true;
        }
        // An exact seek drops what lies before the target, except the last frame of the stream.
        boolean skip = bufferInfo.size == 0
                || (seeking && seekExactly && bufferInfo.presentationTimeUs < seekTimeUs && !outputDone);
        if (skip) {
            decoder.releaseOutputBuffer(decoderStatus, false);
            return null;
        }

        long presentationNanos = bufferInfo.presentationTimeUs * 1000;
        if (seeking) {
            lastSeekPresentationNanos = presentationNanos;
            seeking = false;
        }
        FrameInfo frame = new FrameInfo();
        frame.presentationTimeNanos = presentationNanos;
        frame.timeFromLastSeekNanos = presentationNanos - lastSeekPresentationNanos;
        frame.bufferIndex = decoderStatus;
        frame.bufferOffset = bufferInfo.offset;
        frame.bufferSize = bufferInfo.size;
        frame.generation = generation;
        return frame;
    }

    /**
     * The frame's bytes, positioned at its start. Only for decoders prepared without a Surface.
     */
    public ByteBuffer getFrameData(FrameInfo frame) {
        ByteBuffer buffer = decoderOutputBuffers[frame.bufferIndex].duplicate();
        buffer.limit(frame.bufferOffset + frame.bufferSize);
        buffer.position(frame.bufferOffset);
        return buffer;
    }

    /**
     * Gives the frame's buffer back to the codec, drawing it to the Surface when render is set.
     * Frames voided by a seek are left to the seek's flush.
     */
    public synchronized void releaseFrame(FrameInfo frame, boolean render) {
        if (state == State.Active && frame.generation == generation) {
            decoder.releaseOutputBuffer(frame.bufferIndex, render);
        }
    }

    /**
     * Returns 0 when the file has no rotation tag or cannot be read for metadata.
     */
    private static int loadRotationMetadata(File file) {
        int rotation = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if (value != null) {
                rotation = Integer.parseInt(value);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "no rotation metadata for " + file, e);
        } finally {
            try {
                retriever.release();
            } catch (IOException ignore) {
            }
        }
        return rotation;
    }

    /**
     * Selects the video track, if any.
     *
     * @return the track index, or -1 if no video track is found.
     */
    private static int selectTrack(MediaExtractor extractor) {
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                return i;
            }
        }
        return -1;
    }
}
