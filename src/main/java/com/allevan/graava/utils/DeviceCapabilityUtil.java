/*
 * Decides whether the device can do real-time preview. It combines a fixed list of device
 * identifiers with the number of concurrent AVC decoder instances the platform reports from API
 * 23. canPreviewRealTime calls isProblemDevice and getAvailableCodecCount, logs the outcome once
 * per process as an analytics event, and returns true only for unlisted devices with at least 8
 * instances or an unknown count. EncodingHelper uses the answer as the fixFreezes flag of its
 * configs.
 */
package com.allevan.graava.utils;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeviceCapabilityUtil {

	/**
	 * Each entry is matched against both Build.DEVICE and Build.MODEL, so it may be either kind of
	 * identifier. List.contains makes the match exact and case-sensitive.
	 */
	private static List<String> problemDevices = new ArrayList<String>() {
		{
			add("Z00A");
			add("ZE551ML");
			add("jfvelte");
			add("jflte");
			add("jfltevzw");
			add("ja3g");
			add("fortuna3g");
			add("a5lte");
			add("victara");
			add("j5lte");
			add("a5xelte");
			add("kmini3g");
			add("j5xnlte");
			add("titan_umtsds");
			add("titan_udstv");
			add("j7elte");
			add("a7xelte");
			add("a7xeltelgt");
			add("a7lteskt");
			add("a7ltechn");
			add("a7xeltecmc");
			add("a7xelteskt");
			add("a7ltelgt");
			add("a7xeltektt");
			add("a7xltechn");
			add("a7ltectc");
			add("a7alte");
			add("a7lte");
			add("a73g");
			add("a7ltektt");
			add("a7xeltextc");
			add("ASUS_Z00VD");
			add("ASUS_Z010D");
			add("j13gtfnvzw");
			add("j1mini3g");
			add("j1xqltespr");
			add("j1acelteltn");
			add("j1xlteaio");
			add("j1minilte");
			add("j1mini3gdx");
			add("j1mini3gxw");
			add("j1xlte");
			add("j1x3g");
			add("j1nlte");
			add("j1acevelte");
			add("j1xqltetfnvzw");
			add("j1pop3g");
			add("j1xltecan");
			add("j1acelte");
			add("j13g");
			add("j1lte");
			add("j1qltevzw");
			add("j1minivelte");
			add("j1xlteatt");
			add("j1minive3g");
		}
	};

	/**
	 * Process-wide flag, so the capability event is logged only on the first canPreviewRealTime
	 * call of a process.
	 */
	private static boolean statisticsReported = false;

	/**
	 * In case problem devices fail recording due to this limit
	 *
	 * @return numbers of available codecs
	 */
	@RequiresApi(api = Build.VERSION_CODES.M)
	public static int getAvailableCodecCount() {
		String mediaType = MediaFormat.MIMETYPE_VIDEO_AVC; // "video/avc"

		// Stays 0 if the decoder cannot be created, so a failure counts as "too few instances"
		// rather than "unknown" (-1).
		int possibleCount = 0;
		try {
			// A decoder is created only to reach its MediaCodecInfo. The value read is the maximum
			// number of concurrent instances supported for this type.
			MediaCodec codec = MediaCodec.createDecoderByType(mediaType);
			try {
				MediaCodecInfo info = codec.getCodecInfo();
				MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(mediaType);

				possibleCount = capabilities.getMaxSupportedInstances();
			} finally {
				// Released in finally, so the codec is freed even if querying its capabilities
				// throws.
				codec.release();
			}
		} catch (IOException ignore) {
		}

		return possibleCount;
	}

	/**
	 * Check for a lot of hardcoded values where this is not working
	 *
	 * @return true for most devices, false for problem devices
	 */
	public static boolean canPreviewRealTime() {
		final boolean isProblemDevice = isProblemDevice();

		// -1 marks "not measured" on API levels below 23, where getAvailableCodecCount is not
		// called.
		int encodersCount = -1;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			encodersCount = getAvailableCodecCount();
		}

		if (!statisticsReported) {
			// Copied to a final local because encodersCount is reassigned, and the anonymous map
			// initializer can only capture final or effectively final values.
			final int finalEncodersCount = encodersCount;
			FlurryAgent.logEvent("DeviceCapability",
					new HashMap<String, String>() {{
						put("ProblemDevice", isProblemDevice ? "True" : "False");
						put("Model", Build.MODEL);
						put("CodecCount", "" + finalEncodersCount);
					}});

			statisticsReported = true;
		}

		boolean hasGoodHardware = false;

		// real time preview needs at least 8 codec instances
		if (!isProblemDevice) {
			// For an unlisted device: 16 instances gives true, 4 gives false, -1 (API below 23)
			// gives true, and 0 (decoder creation failed) gives false. A listed device always gets
			// false, whatever the count.
			if (encodersCount >= 8) {
				hasGoodHardware = true;
			} else if (encodersCount < 0) { // codec count unknown below API 23
				hasGoodHardware = true;
			}
		}

		return hasGoodHardware;
	}

	/**
	 * Included devices with "hardcoded" bugs
	 *
	 * @return true if this is a known problem device
	 */
	public static boolean isProblemDevice() {
		// Dumps the Build identifiers at debug level; only DEVICE and MODEL are used in the check
		// below.
		Log.d("DeviceCapabilityUtil", "Build.BOARD = " + Build.BOARD + "\n"
				+ "Build.BOOTLOADER = " + Build.BOOTLOADER + "\n"
				+ "Build.BRAND = " + Build.BRAND + "\n"
				+ "Build.DEVICE = " + Build.DEVICE + "\n"
				+ "Build.DISPLAY = " + Build.DISPLAY + "\n"
				+ "Build.FINGERPRINT = " + Build.FINGERPRINT + "\n"
				+ "Build.HARDWARE = " + Build.HARDWARE + "\n"
				+ "Build.HOST = " + Build.HOST + "\n"
				+ "Build.ID = " + Build.ID + "\n"
				+ "Build.MANUFACTURER = " + Build.MANUFACTURER + "\n"
				+ "Build.MODEL = " + Build.MODEL + "\n"
				+ "Build.PRODUCT = " + Build.PRODUCT + "\n"
				+ "Build.SERIAL = " + Build.SERIAL + "\n"
				+ "Build.TYPE = " + Build.TYPE + "\n");

		return problemDevices.contains(Build.DEVICE) || problemDevices.contains(Build.MODEL);
	}
}
