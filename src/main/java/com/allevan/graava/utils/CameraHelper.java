package com.allevan.graava.utils;

import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;

import com.allevan.graavaengine.services.EngineHelper;

import java.io.File;

/**
 * Camera and media-file helpers of the capture screen.
 */
public class CameraHelper {
	private static final String TAG = CameraHelper.class.getSimpleName();

	/**
	 * The folders that recorded videos and taken pictures go to (EngineHelper's media and album
	 * folders), as the ends of their paths, e.g. "Movies/Graava": the media filters look for them
	 * within a file's path.
	 */
	public static final String GRAAVA_MOVIE_FOLDER = Environment.DIRECTORY_MOVIES + File.separator + "Graava";
	public static final String GRAAVA_PICTURE_FOLDER = Environment.DIRECTORY_PICTURES + File.separator + "Graava";

	/**
	 * Returns null when the camera is missing or in use.
	 */
	public static Camera getCameraInstance(int cameraId) {
		Camera camera = null;
		try {
			camera = Camera.open(cameraId);
		} catch (Exception e) {
			Log.e(TAG, "getCameraInstance: camera " + cameraId + " is not available", e);
		}
		return camera;
	}

	/**
	 * A new file for a picture (type 1) or a video (type 2), or null; the engine's output files
	 * are made by the same code.
	 */
	public static File getOutputMediaFile(int type) {
		return EngineHelper.getOutputMediaFile(type);
	}

	/**
	 * Clockwise rotation that turns a recording or picture upright. deviceOrientation is in
	 * degrees, in the sense of the display's rotation (the device turned a quarter clockwise gives
	 * 270). For example, a back camera mounted at 90 gives 90 when upright and 180 with 270.
	 */
	public static int getSavingOrientation(int cameraId, int deviceOrientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			return (info.orientation + deviceOrientation) % 360;
		}
		return (info.orientation - deviceOrientation + 360) % 360;
	}
}
