/*
 * Stores and reads boolean, String and long values in one private SharedPreferences file through a
 * lazily created single instance. init must run first: it fills the context and cached preferences
 * that the reads and writes use, so calling any other method before it fails with a
 * NullPointerException. Reads look the file up again through the stored application context.
 * Writes are queued with apply, so later reads in this process see the value at once while the
 * disk write finishes in the background.
 */
package com.fenrelio.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;

public class FenrelioPreferenceManager {

    /**
     * Every read and write uses this one file name, so all keys share a single namespace.
     */
    private static final String SHARED_PREFERENCES_NAME = "fenrelio-sdk-prefs";

    private static FenrelioPreferenceManager INSTANCE;

    private Context context;
    private SharedPreferences sharedPreferences;

    private FenrelioPreferenceManager() {
        // empty private constructor to prevent instantiation
    }

    public static FenrelioPreferenceManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FenrelioPreferenceManager();
        }
        return INSTANCE;
    }

    /**
     * Package-private, so only code in this package can set up the manager.
     */
    void init(Context context) {
        this.context = context.getApplicationContext();
        sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean getPreference(String key, boolean defaultValue) {
        return this.context
                .getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getBoolean(key, defaultValue);
    }

    /**
     * This write goes through the cached preferences from init, while the other methods fetch the
     * file through the context.
     */
    public void writePreference(String key, boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Returns defaultValue when the key is absent; a key stored with another type makes getString
     * throw ClassCastException.
     */
    public String getPreference(String key, String defaultValue) {
        return this.context
                .getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(key, defaultValue);
    }

    public void writePreference(String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public long getPreference(String key, long defaultValue) {
        return this.context
                .getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getLong(key, defaultValue);
    }

    public void writePreference(String key, long value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        editor.apply();
    }

}
