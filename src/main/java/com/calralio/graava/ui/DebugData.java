/*
 * Copies bundled debug media from the app's assets into a "video" folder under the cache
 * directory, then hands the files out by index or by role. Call prepare() before any getter. Until
 * then the lists are empty and the role files are null. An asset is copied only when its target
 * file does not exist yet, so later runs reuse the cached copies.
 */
package com.calralio.graava.ui;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class DebugData {
    private final Context context;
    private List<File> videoFiles = new ArrayList<>();
    private List<File> imageFiles = new ArrayList<>();
    private List<File> musicFiles = new ArrayList<>();

    private File timerVideoFile;
    private File music51File;
    private File bugVideoFile;

    public DebugData(Context context) {
        // Keeps the application context rather than the caller's, so this object does not hold on
        // to a short-lived context.
        this.context = context.getApplicationContext();
    }

    public void prepare() {
        File cache = getVideoCache();
        if (!cache.exists()) {
            cache.mkdirs();
        }

        // Expects assets video0.mp4 through video5.mp4, so list index i matches the number in the
        // file name. Images use 0–15 and music uses 0–1 in the same way.
        for (int i = 0; i < 6; i++) {
            String name = String.format("video%d.mp4", i);
            File file = prepareFileFromAssets(cache, name);
            videoFiles.add(file);
        }

        for (int i = 0; i < 16; i++) {
            String name = String.format("image%d.jpg", i);
            File file = prepareFileFromAssets(cache, name);
            imageFiles.add(file);
        }

        for (int i = 0; i < 2; i++) {
            String name = String.format("music%d.mp3", i);
            File file = prepareFileFromAssets(cache, name);
            musicFiles.add(file);
        }

        timerVideoFile = prepareFileFromAssets(cache, "timer.mp4");
        music51File = prepareFileFromAssets(cache, "music5.1.mp4");
        bugVideoFile = prepareFileFromAssets(cache, "bug_video.mp4");
    }

    private File prepareFileFromAssets(File cache, String filename) {
        File file = new File(cache, filename);
        // If the copy fails, the File is still returned, but the file has been deleted and does
        // not exist.
        if (!file.exists()) {
            try (InputStream in = context.getAssets().open(filename);
                 OutputStream out = FileUtils.openOutputStream(file)) {
                IOUtils.copy(in, out);
            } catch (IOException e) {
                e.printStackTrace();
                // A partial copy is removed so a later run copies the asset again.
                file.delete();
            }
        }
        return file;
    }

    private File getVideoCache() {
        return new File(getCacheDir(), "video");
    }

    private File getCacheDir() {
        // The external cache is null when shared storage is unavailable, so the internal cache is
        // used instead.
        File cache = context.getExternalCacheDir();
        if (cache == null) {
            cache = context.getCacheDir();
        }
        return cache;
    }

    public File getVideoFile(int number) {
        // Throws IndexOutOfBoundsException before prepare() or for a number outside 0–5. The image
        // and music getters behave the same way for their own ranges.
        return videoFiles.get(number);
    }

    public File getImageFile(int number) {
        return imageFiles.get(number);
    }

    public File getMusicFile(int number) {
        return musicFiles.get(number);
    }

    public File getTimerVideoFile() {
        return timerVideoFile;
    }

    public File getMusic51File() {
        return music51File;
    }

    public File getBugVideoFile() {
        return bugVideoFile;
    }
}
