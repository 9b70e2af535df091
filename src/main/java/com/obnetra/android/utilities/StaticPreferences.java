/*
 * Wraps a private SharedPreferences file named "static_prefs" with typed getters and setters, plus
 * a stage-mode flag kept under one key. Each call fetches the file again through the stored
 * Context, and every write goes through QikUtil.commit.
 */
package com.obnetra.android.utilities;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static preferences for Qik
 */
public class StaticPreferences {

    private static final String IN_STAGE_MODE_KEY = "in_stage_mode";

    private Context context;

    public StaticPreferences(Context context) {
        this.context = context;
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("static_prefs", Context.MODE_PRIVATE);
    }

    /** @return true if Qik is in STAGE mode, false otherwise. */
    public boolean isInStageMode() {
        // Reads false until switchMode has stored a value.
        return getBoolean(IN_STAGE_MODE_KEY);
    }

    /** Set STAGE mode status. */
    public void switchMode(boolean mode) {
        setBoolean(IN_STAGE_MODE_KEY, mode);
    }

    public void setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(key, value);
        QikUtil.commit(editor);
    }

    public boolean getBoolean(String key) {
        // A missing key reads as false, so an unset flag looks the same as a stored false.
        return getPreferences().getBoolean(key, false);
    }

    public void setString(String key, String value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(key, value);
        QikUtil.commit(editor);
    }

    public String getString(String key) {
        return getPreferences().getString(key, null);
    }

    public void setInt(String key, int value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(key, value);
        QikUtil.commit(editor);
    }

    public int getInt(String key) {
        // A missing key reads as -1, so a stored -1 cannot be told apart from an absent key.
        return getPreferences().getInt(key, -1);
    }
}
