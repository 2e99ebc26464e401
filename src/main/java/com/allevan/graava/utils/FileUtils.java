/*
 * File helpers for the app's cache and storage folders. They copy a stream to a file, give the
 * paths of the previews, insta_cache and music folders, and delete those cache folders.
 * cleanCacheIfNeeded compares a saved marker with the cache_compatible resource string. When they
 * differ, it deletes engine cache files and both stored sessions, then saves the new marker.
 */
package com.allevan.graava.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.allevan.graava.R;
import com.allevan.graava.session.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class FileUtils {
	private static final String TAG = FileUtils.class.getSimpleName();

	/**
	 * Copies in 1 KB chunks until read returns 0 or -1, closes both streams and returns the file;
	 * on IOException it returns null. The finally block closes both streams again quietly, so the
	 * caller's input stream ends up closed on every path.
	 */
	public static File createFileFromInputStream(InputStream inputStream, String outputFileUri) {
		OutputStream outputStream = null;
		try {
			File f = new File(outputFileUri);
			outputStream = new FileOutputStream(f);
			byte buffer[] = new byte[1024];
			int length = 0;
			while ((length = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, length);
			}
			outputStream.close();
			inputStream.close();
			return f;
		} catch (IOException e) {
			Log.d(TAG, e.getLocalizedMessage());
			return null;
		} finally {
			IOUtils.closeQuietly(outputStream);
			IOUtils.closeQuietly(inputStream);
		}
	}

	/**
	 * A missing marker reads as an empty string, so it counts as different from any non-empty
	 * resource value.
	 */
	public static void cleanCacheIfNeeded(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		String cacheCompVersionSaved = sharedPreferences.getString("CACHE_COMPATIBILITY_VERSION", "");
		String currentCacheCompatible = context.getString(R.string.cache_compatible);

		if (!cacheCompVersionSaved.equals(currentCacheCompatible)) {
			// Remove all engine cache files
			List<String> engineExt = new ArrayList<String>() {{
				add("peaks");
				add("audio");
				add("motion");
				add("faces");
				add("features");
			}};

			// Only top-level files of the cache dir whose extension is one of the five engine
			// extensions are removed. Folders such as previews/ have no extension and stay.
			for (File cacheFile : context.getCacheDir().listFiles()) {
				if (FilenameUtils.isExtension(cacheFile.getAbsolutePath(), engineExt)) {
					Log.d(TAG, "Delete cache file: " + cacheFile.getAbsolutePath());
					cacheFile.delete();
				}
			}

			// Both stored sessions, one for each value of the boolean argument, are deleted as
			// well.
			Session.deleteSession(context, true);
			Session.deleteSession(context, false);

			// The new marker is saved only after the cleanup, so the cleanup runs once per change
			// of the resource value.
			sharedPreferences.edit().putString("CACHE_COMPATIBILITY_VERSION", currentCacheCompatible).apply();
		}
	}

	public static String getInstaCache(Context context) {
		return context.getCacheDir() + "/insta_cache/";
	}

	public static void cleanInstaCache(Context context) {
		String dirPath = getInstaCache(context);

		File dir = new File(dirPath);

		if (dir.exists()) {
			// Deletion runs an external rm -r process; exec does not wait for it, so the folder
			// may still exist right after this method returns.
			String deleteCmd = "rm -r " + dirPath;
			Runtime runtime = Runtime.getRuntime();
			try {
				runtime.exec(deleteCmd);
			} catch (IOException e) {
			}
		}
	}

	public static String getPreviewsFolder(Context context) {
		return context.getCacheDir() + "/previews/";
	}

	/**
	 * Ends with a separator so callers can append a file name directly, as MusicFromApp.getPath
	 * does.
	 */
	public static String getMusicFolderPath(Context context) {
		return context.getFilesDir() + File.separator + "music" + File.separator;
	}

	public static void cleanPreviews(Context context) {
		String dirPath = getPreviewsFolder(context);

		File dir = new File(dirPath);

		if (dir.exists()) {
			String deleteCmd = "rm -r " + dirPath;
			Runtime runtime = Runtime.getRuntime();
			try {
				runtime.exec(deleteCmd);
			} catch (IOException e) {
			}
		}
	}
}
