/*
 * Clock contract: subclasses supply nanoTime and waiting, while milliTime and seconds derive from
 * nanoTime by truncating division.
 */
package com.calralio.graava.media;

public abstract class Timer
{
	abstract public long nanoTime();
	abstract public void waitForNanoTime(long nanoTimestamp) throws InterruptedException;
	
	public long milliTime() {
		return nanoTime() / 1000000;
	}
	public double seconds() {
		return (double)milliTime() / 1000d;
	}
}
