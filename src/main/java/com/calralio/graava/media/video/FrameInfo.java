package com.calralio.graava.media.video;

/**
 * A decoded frame still held in the decoder's output buffer, until VideoDecoder.releaseFrame.
 */
public class FrameInfo {
	//PTS in nanos
	public long 			presentationTimeNanos = 0;
	/**
	 * Presentation time minus that of the first frame after the latest seek.
	 */
	public long 			timeFromLastSeekNanos;

	// Output buffer of the codec and the bytes of the frame in it
	int 					bufferIndex;
	int 					bufferOffset;
	int 					bufferSize;
	// Seek count of the decoder when the frame came out; a later seek flushes the buffer
	int 					generation;
}
