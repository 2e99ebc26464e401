package com.allevan.graava.views.components.waveform.soundfile;

/**
 * WavFileException is thrown when the Wav file is
 * found to be unsuitable.
 */
public class WavFileException extends Exception {
    /**
     * The message is passed unchanged to Exception as its detail message.
     */
    public WavFileException(String logMessage) {
        super(logMessage);
    }
}
