/*
 * Builds the engine Config for final export and for previews. getEncodingConfig maps the saved
 * quality preference to a resolution and bitrates, while encodePreviewConfig uses a fixed low
 * setting. Both set the same pre-init times and take fixFreezes from canPreviewRealTime, which may
 * log an analytics event on its first call.
 */
package com.allevan.graava.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calralio.graava.Config;

public class EncodingHelper {
	public static Config getEncodingConfig(Context context) {
		SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);

		// When the preference is unset, the default quality's id is used; fromId turns the stored
		// int back into the enum.
		int videoQualityId = mSharedPref.getInt("SHARED_PREFERENCE_OUTPUT_VIDEO_QUALITY",
				SettingsSharedPreferences.DEFAULT_VIDEO_QUALITY.getId());
		SettingsSharedPreferences.OutputVideoQuality videoQuality = SettingsSharedPreferences.OutputVideoQuality.fromId(videoQualityId);

		Config config = new Config();
		// Video bitrates are built from 1024 × 1024 and audio from 1000. For example, HIGH gives
		// 16 × 1024 × 1024 = 16,777,216 for video and 256,000 for audio. Any other value keeps
		// Config's own size and bitrate defaults.
		switch (videoQuality) {
			case HIGH_QUALITY:
				config.encodedVideoWidth = 1920;
				config.encodedVideoHeight = 1080;
				config.encodedVideoBitrate = 16 * 1024 * 1024;
				config.encodedAudioBitrate = 256 * 1000;
				break;
			case MEDIUM_QUALITY:
				config.encodedVideoWidth = 1280;
				config.encodedVideoHeight = 720;
				config.encodedVideoBitrate = 8 * 1024 * 1024;
				config.encodedAudioBitrate = 128 * 1000;
				break;
			case LOW_QUALITY:
				config.encodedVideoWidth = 854;
				config.encodedVideoHeight = 480;
				config.encodedVideoBitrate = 4 * 1024 * 1024;
				config.encodedAudioBitrate = 128 * 1000;
				break;
			default: // use default settings
		}

		// Set for every quality, after the switch: images get 4 seconds of pre-init, video and
		// audio none.
		config.preInitTimeSecondsForVideo = 0;
		config.preInitTimeSecondsForImage = 4;
		config.preInitTimeSecondsForAudio = 0;

		config.fixFreezes = DeviceCapabilityUtil.canPreviewRealTime();

		return config;
	}

	/**
	 * Preview output is 854×480 at 15 fps, with a video bitrate of 2 × 1024 × 1024 = 2,097,152 and
	 * an audio bitrate of 64,000, whatever the user's quality setting.
	 */
	public static Config encodePreviewConfig() {
		Config config = new Config();

		config.preInitTimeSecondsForVideo = 0;
		config.preInitTimeSecondsForImage = 4;
		config.preInitTimeSecondsForAudio = 0;

		config.encodedVideoWidth = 854;
		config.encodedVideoHeight = 480;
		config.encodedVideoBitrate = 2 * 1024 * 1024;
		config.encodedAudioBitrate = 64 * 1000;
		config.fps = 15;

		config.fixFreezes = DeviceCapabilityUtil.canPreviewRealTime();

		return config;
	}
}
