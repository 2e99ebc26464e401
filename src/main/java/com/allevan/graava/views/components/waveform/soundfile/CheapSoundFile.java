package com.allevan.graava.views.components.waveform.soundfile;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.calralio.graava.media.audio.AudioDecoder;
import com.calralio.graava.media.audio.Chunk;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 * Reads a sound file into the loudness of each of its frames, which the waveform draws. A frame is
 * SAMPLES_PER_FRAME samples of every channel; its gain is the square root of its loudest sample, so
 * 16-bit audio gives gains from 0 to 181. WAV files (16-bit PCM) are read directly; any other format
 * is decoded to PCM by AudioDecoder.
 */
public class CheapSoundFile {
    private static final String TAG = CheapSoundFile.class.getSimpleName();

    private static final int SAMPLES_PER_FRAME = 1024;

    /**
     * Told how much of the file has been read, from 0 to 1. Returning false stops the reading, and
     * create then returns null.
     */
    public interface ProgressListener {
        boolean reportProgress(double fractionComplete);
    }

    private final ProgressListener mProgressListener;
    private int mSampleRate;
    private int mChannels;
    private int mNumFrames;
    private int[] mFrameGains = new int[64];

    // The frame being filled: its loudest sample so far, and how many samples (of all channels) it holds.
    private int mFramePeak;
    private int mFrameSamples;

    private CheapSoundFile(ProgressListener progressListener) {
        mProgressListener = progressListener;
    }

    public static CheapSoundFile create(String fileName, ProgressListener progressListener)
            throws IOException, WavFileException {
        File file = new File(fileName);
        if (!file.isFile()) {
            throw new FileNotFoundException(fileName);
        }
        CheapSoundFile soundFile = new CheapSoundFile(progressListener);
        boolean complete;
        if (fileName.toLowerCase(Locale.US).endsWith(".wav")) {
            complete = soundFile.readWav(file);
        } else {
            complete = soundFile.readDecoded(file);
        }
        if (!complete) {
            Log.d(TAG, "Reading stopped: " + fileName);
            return null;
        }
        soundFile.finishFrame();
        soundFile.mFrameGains = Arrays.copyOf(soundFile.mFrameGains, soundFile.mNumFrames);
        return soundFile;
    }

    public int getNumFrames() {
        return mNumFrames;
    }

    public int[] getFrameGains() {
        return mFrameGains;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getSamplesPerFrame() {
        return SAMPLES_PER_FRAME;
    }

    /**
     * No frame of these files starts a byte range that plays on its own (a WAV range lacks the header,
     * compressed audio lacks its container), so this is always -1 and the player seeks instead.
     */
    public int getSeekableFrameOffset(int frame) {
        return -1;
    }

    /**
     * RIFF/WAVE: the "fmt " chunk must describe 16-bit PCM; the samples of the "data" chunk are read
     * as they come. Other chunks are skipped.
     */
    private boolean readWav(File file) throws IOException, WavFileException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            if (!"RIFF".equals(readTag(in))) {
                throw new WavFileException("Not a RIFF file: " + file);
            }
            readIntLE(in);
            if (!"WAVE".equals(readTag(in))) {
                throw new WavFileException("Not a WAVE file: " + file);
            }
            boolean formatRead = false;
            while (true) {
                String chunkId;
                try {
                    chunkId = readTag(in);
                } catch (EOFException e) {
                    throw new WavFileException("No data chunk in " + file);
                }
                long chunkSize = readIntLE(in) & 0xFFFFFFFFL;
                if (chunkId.equals("fmt ")) {
                    int format = readShortLE(in);
                    mChannels = readShortLE(in);
                    mSampleRate = readIntLE(in);
                    readIntLE(in); // byte rate
                    readShortLE(in); // block align
                    int bitsPerSample = readShortLE(in);
                    // 0xFFFE is the extensible header, whose samples are plain PCM here too.
                    if ((format != 1 && format != 0xFFFE) || bitsPerSample != 16 || mChannels < 1 || mSampleRate < 1) {
                        throw new WavFileException("Only 16-bit PCM is read, not format " + format + " with "
                                + bitsPerSample + " bits, " + mChannels + " channels, " + mSampleRate + " Hz");
                    }
                    skipFully(in, chunkSize - 16 + (chunkSize & 1));
                    formatRead = true;
                } else if (chunkId.equals("data")) {
                    if (!formatRead) {
                        throw new WavFileException("Data before format in " + file);
                    }
                    return readPcm(in, chunkSize);
                } else {
                    skipFully(in, chunkSize + (chunkSize & 1));
                }
            }
        } finally {
            in.close();
        }
    }

    private boolean readPcm(DataInputStream in, long dataSize) throws IOException {
        byte[] buffer = new byte[16384];
        long done = 0;
        // A file cut short ends at its last whole sample.
        while (done + 1 < dataSize) {
            int wanted = (int) Math.min(buffer.length, (dataSize - done) & ~1L);
            int read = in.read(buffer, 0, wanted);
            if (read <= 0) {
                break;
            }
            if ((read & 1) != 0) {
                int next = in.read();
                if (next < 0) {
                    read--;
                } else {
                    buffer[read++] = (byte) next;
                }
            }
            for (int i = 0; i < read; i += 2) {
                addSample((short) ((buffer[i] & 0xFF) | (buffer[i + 1] << 8)));
            }
            done += read;
            if (!mProgressListener.reportProgress((double) done / dataSize)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Any other format: AudioDecoder gives the interleaved 16-bit samples chunk by chunk. Progress
     * is the decoded time over the file's duration.
     */
    private boolean readDecoded(File file) throws IOException {
        AudioDecoder decoder = new AudioDecoder(file);
        if (!decoder.isHasAudio()) {
            throw new IOException("No audio track in " + file);
        }
        mSampleRate = decoder.getSampleRate();
        mChannels = decoder.getChannelCount();
        long durationNanos = readDurationMillis(file) * 1000000L;
        decoder.open();
        try {
            while (decoder.getState() == AudioDecoder.State.Active) {
                Chunk chunk = decoder.extractNextChunk();
                if (chunk == null) {
                    continue;
                }
                for (short sample : chunk.data) {
                    addSample(sample);
                }
                if (durationNanos > 0 && !mProgressListener.reportProgress(
                        Math.min(1.0, (double) chunk.presentationTimeNanos / durationNanos))) {
                    return false;
                }
            }
        } finally {
            decoder.close();
        }
        return mProgressListener.reportProgress(1.0);
    }

    private static long readDurationMillis(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            Log.d(TAG, "No duration for " + file + ": " + e.getMessage());
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                Log.d(TAG, "Could not release the retriever", e);
            }
        }
    }

    private void addSample(short sample) {
        int level = Math.abs((int) sample);
        if (level > mFramePeak) {
            mFramePeak = level;
        }
        mFrameSamples++;
        if (mFrameSamples == SAMPLES_PER_FRAME * mChannels) {
            finishFrame();
        }
    }

    /**
     * Stores the frame being filled, if it holds any sample; the last frame of a file may be short.
     */
    private void finishFrame() {
        if (mFrameSamples == 0) {
            return;
        }
        if (mNumFrames == mFrameGains.length) {
            mFrameGains = Arrays.copyOf(mFrameGains, mFrameGains.length * 2);
        }
        mFrameGains[mNumFrames++] = (int) Math.sqrt(mFramePeak);
        mFramePeak = 0;
        mFrameSamples = 0;
    }

    private static String readTag(DataInputStream in) throws IOException {
        byte[] tag = new byte[4];
        in.readFully(tag);
        return new String(tag, "US-ASCII");
    }

    private static int readIntLE(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    private static int readShortLE(DataInputStream in) throws IOException {
        return Short.reverseBytes(in.readShort()) & 0xFFFF;
    }

    private static void skipFully(DataInputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                in.readByte();
                skipped = 1;
            }
            count -= skipped;
        }
    }
}
