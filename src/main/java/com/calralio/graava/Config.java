/*
 * Holds tunable settings as plain mutable public fields: pre-initialisation lead times per media
 * kind, player and timeline switches, preview texture size, and the size, bitrates and frame rate
 * of encoded output. Each factory method builds a fresh instance from the field defaults and
 * overrides only some fields, so fps, fixFreezes, previewMaxTextureSize and
 * checkPrevDurationForPreInitOptimization always keep their defaults in every preset.
 */
package com.calralio.graava;

public class Config {
    public double preInitTimeSecondsForVideo = 1.0;
    public boolean checkPrevDurationForPreInitOptimization = false;
    public double preInitTimeSecondsForImage = 4.0;
    public double preInitTimeSecondsForAudio = 1.0;
    public boolean splitTimelineInitAndStart = true;
    public boolean useMultipleMoviePlayers = true;
    public double encodingSpeedUp = 1.0;
    public int previewMaxTextureSize = 1024;

    public int encodedVideoWidth = 1280;
    public int encodedVideoHeight = 720;
    /**
     * 4 * 1024 * 1024 gives 4194304 bits per second, while the audio bitrate uses a decimal 1000,
     * giving 128000.
     */
    public int encodedVideoBitrate = 4 * 1024 * 1024;
    public int encodedAudioBitrate = 128 * 1000;
    public int fps = 30;
    public boolean fixFreezes = false;

    /**
     * Differs from the defaults only in output: 1920x1080, 10 * 1024 * 1024 = 10485760 video bits
     * per second and 256000 audio bits per second.
     */
    public static Config high (){
        Config config = new Config();
        config.preInitTimeSecondsForVideo = 1.0;
        config.preInitTimeSecondsForImage = 4.0;
        config.preInitTimeSecondsForAudio = 1.0;
        config.useMultipleMoviePlayers = true;
        config.splitTimelineInitAndStart = true;
        config.encodingSpeedUp = 1.0;
        config.encodedVideoWidth = 1920;
        config.encodedVideoHeight = 1080;
        config.encodedVideoBitrate = 10 * 1024 * 1024;
        config.encodedAudioBitrate = 256 * 1000;
        return config;
    }

    /**
     * Identical to the defaults except that useMultipleMoviePlayers is off.
     */
    public static Config lowForPreview (){
        Config config = new Config();
        config.preInitTimeSecondsForVideo = 1.0;
        config.preInitTimeSecondsForImage = 4.0;
        config.preInitTimeSecondsForAudio = 1.0;
        config.useMultipleMoviePlayers = false;
        config.splitTimelineInitAndStart = true;
        config.encodingSpeedUp = 1.0;
        config.encodedVideoWidth = 1280;
        config.encodedVideoHeight = 720;
        config.encodedVideoBitrate = 4 * 1024 * 1024;
        config.encodedAudioBitrate = 128 * 1000;
        return config;
    }

    /**
     * Like lowForPreview but with shorter lead times: none for video and half a second for images
     * and audio.
     */
    public static Config lowForEncode (){
        Config config = new Config();
        config.preInitTimeSecondsForVideo = 0.0;
        config.preInitTimeSecondsForImage = 0.5;
        config.preInitTimeSecondsForAudio = 0.5;
        config.useMultipleMoviePlayers = false;
        config.splitTimelineInitAndStart = true;
        config.encodingSpeedUp = 1.0;
        config.encodedVideoWidth = 1280;
        config.encodedVideoHeight = 720;
        config.encodedVideoBitrate = 4 * 1024 * 1024;
        config.encodedAudioBitrate = 128 * 1000;
        return config;
    }
}
