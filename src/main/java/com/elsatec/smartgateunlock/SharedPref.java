/*
 * Thin wrapper over one private SharedPreferences file, with string and boolean overloads for
 * reading and writing.
 */
package com.elsatec.smartgateunlock;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and stored keys, all in one SharedPreferences file.
 */
public class SharedPref {

    private SharedPreferences sharedPreferences;

    public SharedPref(Context context) {
        sharedPreferences = context.getSharedPreferences("SmartGateUnlock", Context.MODE_PRIVATE);
    }

    public String readValue(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    public boolean readValue(String key, boolean defaultValue) {
        // A key must be read with the type it was written with; reading a string value with
        // getBoolean throws ClassCastException.
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public void writeValue(String key, String value) {
        // apply() writes to disk in the background, but the new value is visible to later reads at
        // once.
        sharedPreferences.edit().putString(key, value).apply();
    }

    public void writeValue(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }
}
