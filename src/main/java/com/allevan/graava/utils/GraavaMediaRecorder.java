/*
 * A MediaRecorder that also runs SensorService while recording and tells the media scanner about
 * the finished file. setOutputFile must be called with a path before start, because start passes
 * that file's base name to the service and stop scans that file. isRecording is an atomic flag
 * that other threads can read.
 */
package com.allevan.graava.utils;

import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;

import com.allevan.graavaengine.services.SensorService;

import java.io.File;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FilenameUtils;

public class GraavaMediaRecorder extends MediaRecorder {
	private final Context mContext;
	private String mFileOutput;

	private Date recordingStart;
	private final AtomicBoolean isRecording = new AtomicBoolean();

	public GraavaMediaRecorder(Context context) {
		mContext = context;
	}

	/**
	 * The flag is set only after super.start returns, so a start that throws leaves isRecording
	 * false. The service receives the output's base name, e.g. "clip" for a path ending in
	 * "clip.mp4".
	 */
	public void start() {
		super.start();
		isRecording.set(true);
		Intent startIntent = new Intent(mContext, SensorService.class);
		startIntent.putExtra("BROADCAST_MEDIA_FILE_NAME", FilenameUtils.getBaseName(mFileOutput));
		mContext.startService(startIntent);
		recordingStart = new Date();
	}

	public void stop() {
		// The flag is cleared and the sensor service stopped, then the recorder itself stops, and
		// only then, with the file complete, is the media scanner notified.
		isRecording.set(false);

		Intent stopIntent = new Intent(mContext, SensorService.class);
		mContext.stopService(stopIntent);

		super.stop();
		mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(mFileOutput))));
	}

	public boolean isRecording() {
		return isRecording.get();
	}

	public String getOutputFile() {
		return mFileOutput;
	}

	public void setOutputFile(String path) {
		super.setOutputFile(path);
		mFileOutput = path;
	}
}
