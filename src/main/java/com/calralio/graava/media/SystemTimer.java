/*
 * Clock that runs speedUpFactor times faster than System.nanoTime, counted from construction; e.g.
 * factor 2 reports 2 s elapsed after 1 real second.
 */
package com.calralio.graava.media;

public class SystemTimer extends Timer
{
	private final long startNanos;
	private final double speedUpFactor;
	
	public SystemTimer(double speedUpFactor) {
		this.speedUpFactor = speedUpFactor;
		startNanos = System.nanoTime();
	}
	@Override
	public long nanoTime() {
		long now = System.nanoTime();
		long dt = now - startNanos;
		
		dt = (long) ((double)dt * speedUpFactor);
		
		//surprising situation can be: nanoTime() == System.nanoTime()
		long fake = startNanos + dt;

		return fake;
	}

	@Override
	public void waitForNanoTime(long ts) throws InterruptedException {
		long now = nanoTime();
		if (ts > now)
		{
			long delta = ts - now;
			if(delta >= 0) {
				// The remaining scaled time is turned back into real time, then split into whole
				// milliseconds and leftover nanoseconds for sleep; a target already reached
				// returns at once.
				delta = (long) ((double)delta / speedUpFactor);
				Thread.sleep(delta / 1000000, (int)(delta % 1000000));
			}
		}
	}
}
