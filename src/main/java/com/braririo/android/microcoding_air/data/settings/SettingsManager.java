/*
 * Holds the contract that SettingsManagerImpl keeps. Values are read and written by typed key, and
 * every set reaches the listeners whose watched keys include that key.
 */
package com.braririo.android.microcoding_air.data.settings;

/**
 * Reads and writes the app's settings by typed key and tells listeners of changes.
 */
public interface SettingsManager extends AppSettings {
    /** The stored value, or the key's default when none is stored. */
    <T> T get(SettingKeys<T> key);

    /** Stores value (null removes it) and tells the listeners watching key. */
    <T> void set(SettingKeys<T> key, T value);

    /** The same as {@link #set}. */
    <T> void put(SettingKeys<T> key, T value);

    void addListener(Listener listener);

    interface Listener {
        /**
         * Read again on every set, so the array a listener returns may change over time.
         */
        SettingKeys[] getWatchedKeys();

        /**
         * Called synchronously from set, on the caller's thread, after the value is stored.
         */
        void onSettingChanged(SettingKeys key);
    }
}
