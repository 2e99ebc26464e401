/*
 * Decodes the first audio track of a file into Chunks of 16-bit PCM samples, using MediaExtractor
 * to read compressed samples and MediaCodec to decode them. The constructor probes the sample rate
 * and channel count with a throwaway extractor, and open() then builds the extractor and codec
 * used for decoding. Each extractNextChunk() call pumps input and output buffers until one chunk
 * is ready, and close() releases both objects. Seek and loop requests are only stored as flags
 * here; extractNextChunk() applies them. The seek flag is volatile, so requestSeekTo() can be
 * called from another thread.
 */
package com.calralio.graava.media.audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.calralio.graava.media.MediaCodecCounter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Decoder from audio file.
 */
public class AudioDecoder {
    private static final boolean VERBOSE = false;
    private static final String TAG = "AudioDecoder";

    /**
     * open() acts only in None, and close() acts only in Active or Completed. Completed means a
     * non-looping end of stream was reached or the file has no audio track.
     */
    public enum State {
        None, Active, Completed, Closed
    }

    private boolean loop;
    /**
     * Stored in microseconds and paired with the volatile flag below, which the decoding loop
     * checks on every pass.
     */
    private long requestedSeekTimeUs;
    private volatile boolean seekRequested;

    private int sampleRate;
    private int channelCount;

    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Presentation time of the chunk returned after the latest seek or loop rewind;
     * extractNextChunk() subtracts it from each chunk's time to get timeFromLastSeekNanos.
     */
    private long lastSeekPresentationNanos = 0;

    private State state = State.None;

	private boolean hasAudio = false;
	
    private File sourceFile;

    private MediaExtractor extractor = null;
	private MediaCodec decoder = null;	
	private String instanceName = null;
	private String mime = null;
    private ByteBuffer[] decoderInputBuffers = null;
    private ByteBuffer[] decoderOutputBuffers = null;
    private int inputChunkNumber  = 0;
    /**
     * -1 means no input has been queued since open(), and 0 means the startup lag was already
     * logged; any other value is the System.nanoTime() of the first queued input.
     */
    private long firstInputTimeNsec  = -1;
    private int trackIndex = -1;
    /**
     * Set when the end-of-stream buffer arrives in loop mode, and kept across calls so the next
     * extractNextChunk() rewinds before it decodes anything.
     */
    private boolean doLoop = false;
    
    /**
     * Set once the codec reports its output format; seek requests made earlier wait until then.
     */
    private boolean outputFormatReached = false;

    public void setLoopMode(boolean loopMode) {
        this.loop = loopMode;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public boolean isHasAudio() {
        return hasAudio;
    }

    public State getState() {
        return state;
    }

    public String getInstanceName() {
        return instanceName;
    }

    /**
     * Constructs an AudioDecoder that reads from the file at path.
     */
    public AudioDecoder(File path) throws IOException {
        sourceFile = path;
        instanceName = path.getName();

        // The extractor is released in finally, even when setDataSource throws. If there is no
        // audio track, hasAudio stays false and the rate and channel count stay 0.
        MediaExtractor tmpExtractor = null;
        try {
            tmpExtractor = new MediaExtractor();
            tmpExtractor.setDataSource(path.toString());
			
			int tmpTrackIndex = selectTrack(tmpExtractor);

			if (tmpTrackIndex >= 0) 
			{
				tmpExtractor.selectTrack(tmpTrackIndex);
				MediaFormat tmpFormat = tmpExtractor.getTrackFormat(tmpTrackIndex);				
				sampleRate = tmpFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
				channelCount = tmpFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
				hasAudio = true;
			}
        } finally {
            if (tmpExtractor != null) {
                tmpExtractor.release();
            }
        }
    }

    public void requestSeekTo(long timeNanos) {
        // For example, 2_500_000_000 ns becomes 2_500_000 µs, the unit that MediaExtractor.seekTo
        // expects.
        requestedSeekTimeUs = timeNanos / 1000;
        seekRequested = true;
    }
    
    public void open() throws IOException {
        // Repeated calls, or calls after close(), do nothing.
        if(state == State.None) {
        	if(!sourceFile.canRead())
        	{
        		throw new FileNotFoundException("Unable to read " + sourceFile);
        	}else
    		{
        		extractor = new MediaExtractor();
        		extractor.setDataSource(sourceFile.toString());
        	}
        	
            trackIndex = selectTrack(extractor);
            // Without an audio track no codec is created, so extractNextChunk() returns null and
            // close() only marks the decoder Closed.
            if (trackIndex < 0) {
                state = State.Completed;
            } else {
                extractor.selectTrack(trackIndex);
                MediaFormat format = extractor.getTrackFormat(trackIndex);

                mime = format.getString(MediaFormat.KEY_MIME);
                decoder = MediaCodec.createDecoderByType(mime);
                MediaCodecCounter.codecTryCreate(instanceName, mime);
                
                try
                {
                	// An IllegalStateException here gets one retry, with a fresh codec created
                	// after a 2 s wait.
                	decoder.configure(format, null, null, 0);
                } catch(IllegalStateException e) 
                {
                	decoder.release();
                	decoder = null;

                	MediaCodecCounter.codecCreateFailed1(instanceName, mime);
                	
                	// Give the codec some time before a second attempt
                	try
                	{
			          Thread.sleep(2000);
			        }catch(InterruptedException e2)
			        {
                    	// If interrupted during the wait, the decoder returns with no exception, a
                    	// null decoder and a released extractor, and the state stays None.
                    	extractor.release();
                    	extractor = null;
                    	return;
			        }
                	
                	decoder = MediaCodec.createDecoderByType(mime);
                    MediaCodecCounter.codecTryCreate(instanceName, mime);

		            try
		            {
		                decoder.configure(format, null, null, 0);
		            } catch(RuntimeException e3)
		            {
		                decoder.release();
		                decoder = null;
		                extractor.release();
		                extractor = null;
		                throw e3;
		            }
				}
                    
                MediaCodecCounter.codecCreated(instanceName, mime);
                
	            decoder.start();
	            // These are the array-style buffers. Indices from dequeueInputBuffer and
	            // dequeueOutputBuffer point into them, so the output array must be refreshed on
	            // INFO_OUTPUT_BUFFERS_CHANGED.
	            decoderInputBuffers = decoder.getInputBuffers();
	            decoderOutputBuffers = decoder.getOutputBuffers();
	            
	            // Resetting these makes the startup-lag log and timeFromLastSeekNanos count from
	            // this open().
	            inputChunkNumber = 0;
	            firstInputTimeNsec = -1;
	            lastSeekPresentationNanos = 0;
	            state = State.Active;
	
	            outputFormatReached = false;
            }
        }
    }

    public void close() {
        // The codec is stopped before it is released.
        if(state == State.Active || state == State.Completed) {
            if(decoder != null) {
                decoder.stop();
                decoder.release();
                MediaCodecCounter.codecReleased(instanceName, mime);
                decoder = null;
            }
            if(extractor != null) {
                extractor.release();
                extractor = null;
            }
            state = State.Closed;
        }
    }

    /**
     * Attempts to decode the next chunk of audio.
     * @return Returns Chunk or null.
     */
	public Chunk extractNextChunk() throws IOException 
	{
		// Each pass of the loop queues at most one input sample and takes at most one output
		// buffer, waiting up to 10 ms for each. It returns the first non-skipped chunk. It returns
		// null when the state isn't Active, or at a non-looping end of stream, which also sets
		// Completed.
		Chunk result = null;		
		
		if(state != State.Active) {
            return result;
        }
		
		// Selected time position during seeking
		long requestedTime = 0;
		
		// LOOP MODE
        // Initial seeking on finishing last loop iteration
        boolean doSeeking = false;
        // The previous call returned the end-of-stream chunk in loop mode. Rewinding to 0 and
        // flushing drops queued input and output, and doSeeking makes the start be treated like a
        // seek to 0.
        if(doLoop)
        {
			Log.d(TAG, "Reached EOS, looping");
			requestedTime = 0;
			extractor.seekTo(requestedTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
			decoder.flush();
			
			doSeeking = true;
		}
        
        boolean inputDone = false;
        boolean eof = false;

        while (result == null && !eof) 
        {
        	// SEEKING
	        if (seekRequested && outputFormatReached)
	        { 
	            // A seek can happen in the middle of a call. inputDone is cleared because the
	            // end-of-stream input may already have been queued before the seek.
	            requestedTime = requestedSeekTimeUs;
	           	seekRequested = false;
	           	
	           	extractor.seekTo(requestedTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
	     		decoder.flush();
	     		inputDone = false;
	     		
	     		doSeeking = true;
	        }
			
            // Feed more data to the decoder.
            if (!inputDone) 
            {
                // If no input buffer frees up within 10 ms, the loop moves on to draining output,
                // which is what frees input buffers.
                int inputBufIndex = decoder.dequeueInputBuffer(10000);
                if (inputBufIndex >= 0) 
                {
                	if (firstInputTimeNsec == -1) 
                	{
                		firstInputTimeNsec = System.nanoTime();
                	}
                	
                	ByteBuffer inputBuf = decoderInputBuffers[inputBufIndex];
                	int chunkSize = extractor.readSampleData(inputBuf, 0);
                	    			
                	// A negative size means the extractor has no more samples, so a single
                	// end-of-stream flag is queued and feeding stops.
                	if (chunkSize < 0) 
                	{
                	    // End of stream -- send empty frame with EOS flag set.
                	    decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    	inputDone = true;
                	} else 
                	{
                	    if (extractor.getSampleTrackIndex() != trackIndex) 
                	    {	
                	    	Log.w(TAG, "WEIRD: got sample from track " + extractor.getSampleTrackIndex() + ", expected " + trackIndex);
                	    }
                	    long presentationTimeUs = extractor.getSampleTime();

                	    decoder.queueInputBuffer(inputBufIndex, 0, chunkSize, presentationTimeUs, 0);

                	    inputChunkNumber++;
                	    // The extractor advances only after the sample is queued, so each sample
                	    // goes to the codec once.
                	    extractor.advance();
                	}
                }
            }

            // INFO_TRY_AGAIN_LATER simply leads to another pass of the loop.
            int decoderStatus = decoder.dequeueOutputBuffer(bufferInfo, 10000);
            if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) 
            {
            } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) 
            {
            	decoderOutputBuffers = decoder.getOutputBuffers();
            } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) 
            {
				// The returned format is not kept; only the flag set below is used.
				decoder.getOutputFormat();
			
				outputFormatReached = true;
            } else if (decoderStatus < 0) 
            {
            	throw new RuntimeException("unexpected result from decoder.dequeueOutputBuffer: " + decoderStatus);
            } else 
            { // decoderStatus >= 0
                // After the first output the field is set to 0, so the lag is logged once per
                // open().
                if (firstInputTimeNsec != 0) 
                {
                	long nowNsec = System.nanoTime();
                			
                	Log.d(TAG, "startup lag " + ((nowNsec-firstInputTimeNsec) / 1000000.0) + " ms");
                	firstInputTimeNsec = 0;
                }
                
                // Cleared for every output buffer, so only an end-of-stream buffer in loop mode
                // leaves it set.
                doLoop = false;
                
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) 
                {
                	if(loop) {
                		doLoop = true;
                	}else {
                		eof = true;
                	}
                }

                // Zero-size buffers, such as an empty end-of-stream buffer, make no chunk but are
                // still given back to the codec below.
                boolean doRender = (bufferInfo.size != 0);

				ByteBuffer buf = decoderOutputBuffers[decoderStatus];
				
                if (doRender) 
                {
                	// Skip chunks after seeking not to present(consume) old PCM.
                	boolean skip = false;
                	if(doSeeking) {
                		// For example, a seek to 5 s may land on a sync sample at 4.8 s; buffers
                		// with a presentation time below 5_000_000 µs are then dropped. Data in
                		// the end-of-stream buffer is never dropped.
                		skip = (bufferInfo.presentationTimeUs < requestedTime);
                		if(doLoop || eof) {
                			skip = false;
                		}
                	}
                	if(!skip) {
                		long presentationNanos = bufferInfo.presentationTimeUs * 1000;
                		if(doSeeking) {
                			// Since a call returns its first kept chunk, that chunk gets
                			// timeFromLastSeekNanos 0. Later chunks count up from it: a seek chunk
                			// at 5.01 s followed by a chunk at 5.5 s gives 490 ms.
                			lastSeekPresentationNanos = presentationNanos;
                		}
                		byte[] tmpData = new byte[bufferInfo.size];
                		// get() reads from the buffer's current position. clear() resets the
                		// position and limit before the buffer goes back to the codec.
                		buf.get(tmpData);
                		((Buffer) buf).clear();

                		// Treats the decoder output as interleaved little-endian 16-bit PCM.
                		short[] chunkData = ChunkUtils.bytesToChunkData(tmpData);
                		result = new Chunk();
                		result.data = chunkData;
                		result.presentationTimeNanos = presentationNanos;
                		result.timeFromLastSeekNanos = presentationNanos - lastSeekPresentationNanos;
                		result.sampleRate = sampleRate;
                		result.channelCount = channelCount;
                	}
                } 
                // Without an output surface the render flag has no visible effect; the call hands
                // the buffer back to the codec.
                decoder.releaseOutputBuffer(decoderStatus, doRender);
                if (doLoop && result == null) {
                    // An empty end-of-stream buffer: the codec gives nothing more until rewound,
                    // and a null result would end AudioDecoderAsync's thread, so rewind here.
                    requestedTime = 0;
                    extractor.seekTo(requestedTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    decoder.flush();
                    doSeeking = true;
                    inputDone = false;
                    doLoop = false;
                }
            }
        }
        
        // After Completed, further calls return null at once.
        if(eof) {
            state = State.Completed;
        }

        return result;
    }
	
    /**
     * Selects the audio track, if any.
     * 
     * @return the track index, or -1 if no audio track is found.
     */
    private static int selectTrack(MediaExtractor extractor) 
    {
        // Returns the index of the first track whose MIME type starts with "audio/" and does not
        // select it; both callers select the track themselves.
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio/")) {
                return i;
            }
        }

        return -1;
    }
}
