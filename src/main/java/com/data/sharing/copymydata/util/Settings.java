/*
 * Reads the user's settings from the default SharedPreferences, using each Key's enum name as the
 * preference key.
 */
package com.data.sharing.copymydata.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

/**
 * The user's settings, kept in the default SharedPreferences.
 */
public class Settings {

    public enum Key {
        DEVICE_NAME,
        DEVICE_IMAGE,
        DEVICE_IMAGE_CUSTOM
    }

    private final SharedPreferences mPreferences;

    public Settings(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getString(Key key) {
        // A missing DEVICE_NAME falls back to Build.MODEL; any other missing string key reads as
        // "1".
        return mPreferences.getString(key.name(), key == Key.DEVICE_NAME ? Build.MODEL : "1");
    }

    public boolean getBoolean(Key key) {
        // Flags that were never stored read as false.
        return mPreferences.getBoolean(key.name(), false);
    }
}
