/*
 * Streams logcat output into Crashlytics from one background thread. startCollectingLogs starts a
 * logcat process once and hands its output to the thread, which forwards each line until the
 * stream ends.
 */
package com.allevan.graava.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Utility class for retrieving Logs from logcat
 */

public final class LogRetriever {
	private static final String TAG = LogRetriever.class.getCanonicalName();
	private static Thread thread;
	private static Handler handler;
	private static BufferedReader bufferedReader;
	/**
	 * Runs on the background thread: it prepares a Looper and Handler, then forwards each line to
	 * Crashlytics.log. The read loop blocks until logcat's output ends, and only then does
	 * Looper.loop start.
	 */
	private static Runnable looperWrapper = new Runnable() {
		@Override
		public void run() {
			Looper.prepare();
			handler = new Handler();
			String line;

			try {
				while ((line = bufferedReader.readLine()) != null) {
					Crashlytics.log(line);
				}
				Looper.loop();
			} catch (IOException ex) {
				Log.e(TAG, "getCurrentProcessLog failed", ex);
			}
		}
	};

	/**
	 * Initiates new thread for logging
	 */
	public static void startCollectingLogs() {
		// thread is assigned only when exec succeeds, so after a failure a later call tries again;
		// once the thread has started, further calls do nothing.
		if (thread == null) {
			// "-v threadtime" prefixes each line with date, time, process id and thread id.
			String[] inputCommand = {"logcat", "-v", "threadtime"};
			java.lang.Process logcatProcess;

			try {
				logcatProcess = Runtime.getRuntime().exec(inputCommand);
				bufferedReader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()));
				thread = new Thread(looperWrapper, "Background LogRetriever thread");
				thread.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
