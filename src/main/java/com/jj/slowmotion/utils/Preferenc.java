/*
 * Thin wrapper over the private slowmotion preferences file. Each put writes one key with apply,
 * which returns at once and saves in the background, and each get reads the value back.
 */
package com.jj.slowmotion.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's shared preferences.
 */
public class Preferenc {

    private SharedPreferences preferences;

    public Preferenc(Context context) {
        preferences = context.getSharedPreferences("slowmotion", Context.MODE_PRIVATE);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key) {
        // Gives null for a key that was never stored.
        return preferences.getString(key, null);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }
}
