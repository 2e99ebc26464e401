package com.allevan.graavaengine.services;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where the app keeps the media it makes: videos in the public movies folder, pictures in the
 * public pictures folder, each under a "Graava" folder.
 */
public class EngineHelper {
    private static final String TAG = EngineHelper.class.getSimpleName();

    private static final String GRAAVA_FOLDER = "Graava";
    private static final int MEDIA_TYPE_IMAGE = 1;
    private static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * The folder of the videos made by the app, e.g. "/sdcard/Movies/Graava". It is created when
     * missing; a failure is only logged.
     */
    public static File getMediaStorageDir() {
        return makeStorageDir(Environment.DIRECTORY_MOVIES);
    }

    /**
     * The folder of the pictures taken by the app, e.g. "/sdcard/Pictures/Graava".
     */
    public static File getAlbumStorageDir() {
        return makeStorageDir(Environment.DIRECTORY_PICTURES);
    }

    /**
     * A new, time-named file: type 1 gives "IMG_20170127_050437.jpg" in the album folder, type 2
     * "VID_20170127_050437.mp4" in the media folder; a name already taken gets "_1", "_2"... Returns
     * null for another type or when the folder can't be made.
     */
    public static File getOutputMediaFile(int type) {
        File storageDir;
        String prefix;
        String extension;
        if (type == MEDIA_TYPE_IMAGE) {
            storageDir = getAlbumStorageDir();
            prefix = "IMG_";
            extension = ".jpg";
        } else if (type == MEDIA_TYPE_VIDEO) {
            storageDir = getMediaStorageDir();
            prefix = "VID_";
            extension = ".mp4";
        } else {
            Log.e(TAG, "getOutputMediaFile: unknown media type " + type);
            return null;
        }
        if (!storageDir.isDirectory()) {
            return null;
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(storageDir, prefix + timeStamp + extension);
        for (int i = 1; file.exists(); i++) {
            file = new File(storageDir, prefix + timeStamp + "_" + i + extension);
        }
        return file;
    }

    private static File makeStorageDir(String publicDirectoryType) {
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(publicDirectoryType), GRAAVA_FOLDER);
        if (!storageDir.exists() && !storageDir.mkdirs()) {
            Log.d(TAG, "failed to create directory " + storageDir);
        }
        return storageDir;
    }
}
