/*
 * Base for audio sources that keeps the lifecycle state and gain level, while subclasses supply
 * readiness, per-tick updates, PCM chunks and their sample rate. start only moves Initialized to
 * Active and stop only moves Active to Stopped, so calling either out of order does nothing; init
 * and release set their state unconditionally. initAndStart chains init, a polling wait for
 * readiness, and start.
 */
package com.calralio.graava.channels.audio;

import com.calralio.graava.channels.Channel;
import com.calralio.graava.channels.ChannelState;
import com.calralio.graava.media.audio.Chunk;

abstract public class AudioChannel implements Channel {
    protected ChannelState state = ChannelState.None;

    /**
     * A gain multiplier where 1 leaves samples unchanged; mixers multiply it by their own level.
     */
    protected float level = 1;

    @Override
    public ChannelState getState() {
        return state;
    }

    @Override
    public void init() {
        state = ChannelState.Initialized;
    }

    @Override
    public void release() {
        state = ChannelState.Released;
    }

    @Override
    public void start() {
        if (state == ChannelState.Initialized) {
            state = ChannelState.Active;
        }
    }

    @Override
    public void stop() {
        if (state == ChannelState.Active) {
            state = ChannelState.Stopped;
        }
    }

    @Override
    public boolean isValid() {
        return true;
    }

    abstract public boolean isReady();

    /**
     * Polls every 100 ms. An interrupt ends the wait early and leaves the thread's interrupt
     * status set.
     */
    public void waitForReady() {
        while (!isReady()) try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            break;
        }
    }

    @Override
    public void initAndStart() {
        init();
        waitForReady();
        // Rechecked because waitForReady also returns on interrupt; without this, start could run
        // on a channel that is not yet ready.
        if (isReady()) {
            start();
        }
    }

    @Override
    public void stopAndRelease() {
        stop();
        release();
    }

    abstract public void update();

    abstract public boolean hasNextChunk();

    abstract public Chunk extractNextChunk();

    abstract public int getSampleRate();

    public float getLevel() {
        return level;
    }

    public void setLevel(float level) {
        this.level = level;
    }

}
