package com.allevan.graava.utils;

import android.content.Context;

import com.allevan.graava.R;

/**
 * This Class was built to manage the shared preferences
 * used by the settings components
 */

public class SettingsSharedPreferences {

    // Shared preference keys
    public static final String CGM_REGISTRATION_COMPLETE = "CGM_REGISTRATION_COMPLETE";
    /**
     * These strings are the names values are stored under, so renaming one leaves values saved
     * under the old name unread.
     */
    public static final String SHARED_PREFERENCE_HD_QUALITY = "SHARED_PREFERENCE_HD_QUALITY";
    public static final String SHARED_PREFERENCE_NOTIFICATIONS = "SHARED_PREFERENCE_NOTIFICATIONS";
    public static final String SHARED_PREFERENCE_AUTO_UPLOAD = "SHARED_PREFERENCE_AUTO_UPLOAD";
    public static final String SHARED_PREFERENCE_AUTO_UPLOAD_WIFI_ONLY = "SHARED_PREFERENCE_AUTO_UPLOAD_WIFI_ONLY";
    public static final String SHARED_PREFERENCE_GRID = "SHARED_PREFERENCE_GRID";
    //Tracking flag to enable sending user token to CGM server
    public static final String CGM_TOKEN_SENT_TO_SERVER = "CGM_TOKEN_SENT_TO_SERVER";
    //Used for saving user token
    public static final String CGM_TOKEN = "CGM_TOKEN";
    // User is logged in with google account
    public static final String LOGGED_IN_WITH_GOOGLE = "LOGGED_IN_WITH_GOOGLE";

    public static final String NEXT_SUGGESTION_SCHEDULED_DATE = "NEXT_SUGGESTION_SCHEDULED_DATE";
    public static final String LAST_SUGGESTION_DATE = "LAST_SUGGESTION_DATE";
    public static final String LAST_USED_SUGGESTION_MUSIC = "LAST_USED_SUGGESTION_MUSIC";
    public static final String LAST_MEDIA_LIBRARY_OPEN_DATE = "LAST_MEDIA_LIBRARY_OPEN_DATE";
    public static final String IS_LOGIN_SKIPPED = "IS_LOGIN_SKIPPED";

    // default value for video quality
    public static final OutputVideoQuality DEFAULT_VIDEO_QUALITY = OutputVideoQuality.MEDIUM_QUALITY;

    //The most recent music tracks used
    public static final String SHARED_PREFERENCE_RECENT_MUSIC = "SHARED_PREFERENCE_RECENT_MUSIC";
    //Version of the cache structure
    public static final String CACHE_COMPATIBILITY_VERSION = "CACHE_COMPATIBILITY_VERSION";

    /**
     * Enum to store the available output video quality
     */
    public enum OutputVideoQuality {
        /**
         * The ids are what fromId maps back to a constant, so changing or reordering them changes
         * how stored ids are read.
         */
        LOW_QUALITY(0, R.string.settings_low_quality, "480p"),
        MEDIUM_QUALITY(1, R.string.settings_medium_quality, "720p"),
        HIGH_QUALITY(2, R.string.settings_high_quality, "1080p");

        private final int stringId;
        private final int id;
        private final String resolution;

        /**
         * The argument order is id then string resource, unlike the field order above.
         */
        private OutputVideoQuality(final int id, final int stringId, final String resolution) {
            this.stringId = stringId;
            this.id = id;
            this.resolution = resolution;
        }

        /**
         * Combines the localized label with the resolution, e.g. the low quality label followed by
         * " (480p)".
         */
        public String getDescription(final Context context) {
            return context.getString(this.getStringId()) + " (" + this.getResolution() + ")";
        }

        public String getResolution() {
            return this.resolution;
        }

        public int getStringId() {
            return this.stringId;
        }

        public int getId() {
            return this.id;
        }

        /**
         * Any id other than 0 or 1, e.g. -1 or 7, yields HIGH_QUALITY, not DEFAULT_VIDEO_QUALITY.
         */
        public static OutputVideoQuality fromId(int id) {
            switch (id) {
                case 0:
                    return LOW_QUALITY;
                case 1:
                    return MEDIUM_QUALITY;
                default:
                case 2:
                    return HIGH_QUALITY;
            }
        }
    }

}
