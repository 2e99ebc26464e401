/*
 * Java binding for a native video engine whose library is loaded once when the class is
 * initialized. Each new instance calls the native registerCallbacks. The public progressCallback,
 * cancelCallback and completedCallback methods forward progress and completion to delegate, and
 * cancelCallback reports needCancel. Inputs are supplied through addInputVideo, addPhoto and
 * setSongTrack, and processVideo returns a String. The layout strategy crosses the native boundary
 * as an enum ordinal.
 */
package com.allevan.graavaengine.engine;

import android.util.Log;

public class GraavaEngine {
    private static final String TAG = GraavaEngine.class.getSimpleName();

    static {
        Log.i(TAG, "static initializer: LOADING ENGINE LIBRARY");
        // Runs before any instance exists; a missing library throws UnsatisfiedLinkError here.
        System.loadLibrary("GraavaEngine");
    }

    public native boolean registerCallbacks();

    public native void nativePipeSTDERRToLogcat();

    public native void addInputVideo(String filePath, String thumbnailPath, String previewPath, String ffmReadablePath, String fileExtension, float durationSeconds, long timestampMs);

    public native void addPhoto(String filePath, boolean isPortrait, long timestampMs, String[] additionalFilePaths);

    public native void setSongTrack(String songPath, float gain);

    public native String processVideo(String outputFileNamePrefix, float outFps, float targetLengthSeconds, int outputVersion);

    public native void setCacheFolder(String cacheFolder);

    public native void setLogoFilePath(String logoFilePath);

    public native String[] getFailedVideos();

    public native double motionDifference(long timestampA, long timestampB);


    protected native void setClipsLayoutStrategy(int value);

    protected native int getClipsLayoutStrategy();


    public void setLayoutStrategy(ClipsLayoutStrategy strategy) {
        // The strategy is passed as its ordinal, so Auto is 0, SortByTimestamp is 1 and Interleave
        // is 2. Reordering the enum changes the values sent to native code.
        setClipsLayoutStrategy(strategy.ordinal());
    }

    public ClipsLayoutStrategy getLayoutStrategy() {
        // Maps the native int back by ordinal; any value outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException.
        return ClipsLayoutStrategy.values()[getClipsLayoutStrategy()];
    }

    public interface GraavaEngineDelegate {
        void onGraavaEngineProgress(int stage, float completion);

        void onGraavaEngineCompleted(boolean completed, String outputFileName);
    }

    public GraavaEngine() {
        // A failed registration is only logged; the object is still constructed.
        if (registerCallbacks()) {
            Log.i(TAG, "Callbacks successfully registered");
        } else {
            Log.e(TAG, "Failed register callbacks!");
        }
    }

    /**
     * When null, progressCallback and completedCallback do nothing.
     */
    public GraavaEngineDelegate delegate;
    /**
     * Returned as is by cancelCallback and never reset in this class.
     */
    public boolean needCancel = false;

    public void progressCallback(int stage, float completed) {
        if (delegate != null) {
            delegate.onGraavaEngineProgress(stage, completed);
        }
    }

    public boolean cancelCallback() {
        return needCancel;
    }

    public void completedCallback(boolean completed, String outputFileName) {
        if (delegate != null) {
            delegate.onGraavaEngineCompleted(completed, outputFileName);
        }
    }

    public enum ClipsLayoutStrategy {
        Auto,
        SortByTimestamp,
        Interleave;
    }
}
