package com.allevan.graava.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Tips Manager class, stores globally which tips
 * has a flag saying if they should be shown or not.
 * Once its learned the tip should not be shown anymore
 */
public class TipsManager {
    private static TipsManager instance;

    /**
     * These names are the stored preference keys. Renaming one shows its tip again to every user.
     */
    private static final String SHOW_WAVEFORM_TIP = "SHOW_WAVEFORM_TIP";
    private static final String SHOW_WALL_TIP = "SHOW_WALL_TIP";

    /**
     * The instance holds no state of its own. All flags live in the default shared preferences.
     */
    public static TipsManager getInstance() {
        if (instance == null) {
            instance = new TipsManager();
        }
        return instance;
    }

    private TipsManager() {
    }

    /**
     * Returns if should be shown or not
     * @param context Context used to read the default shared preferences
     * @return true if the waveform tip should be shown
     */
    public boolean shouldShowWaveformTip(Context context) {
        // A missing key counts as true, so the tip shows until it is marked learned.
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(SHOW_WAVEFORM_TIP, true);
    }

    /**
     * Flag the tip to not be shown again from now on
     * @param context Context used to write the default shared preferences
     */
    public void waveformTipLearned(Context context) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SHOW_WAVEFORM_TIP, false);
        // apply() updates the in-memory preferences at once, so shouldShowWaveformTip returns
        // false right away even before the disk write ends.
        editor.apply();
    }

    public boolean shouldShowWallTip(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(SHOW_WALL_TIP, true);
    }

    public void wallTipLearned(Context context) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SHOW_WALL_TIP, false);
        editor.apply();
    }
}
