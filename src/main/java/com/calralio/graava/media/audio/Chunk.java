package com.calralio.graava.media.audio;

public class Chunk {
	public short[] 			data = null;
	//PTS in nanos
	public long 			presentationTimeNanos = 0;
	/**
	 * Presentation time minus that of the first chunk after the latest seek or loop rewind.
	 */
	public long 			timeFromLastSeekNanos;
	// (Optional) Sample rate in Hz
	public int 				sampleRate;
	// (Optional) Count of channels
	public int 				channelCount;

}
