package com.allevan.graava;

/**
 * Build configuration of the app (what the Android build would generate), with the app's own flags.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.allevan.graava";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    /** Debug timings and thresholds (SuggestionService). */
    public static final boolean DEBUG_MODE = false;
    /** Purchases gate the watermark, HD output, long videos and the pack. */
    public static final boolean IAP_ENABLED = true;
}
