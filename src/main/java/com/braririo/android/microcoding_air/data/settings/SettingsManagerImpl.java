/*
 * Stores each setting as a JSON string, under the key's name, in a private preferences file. get
 * parses that string with the key's Type, and set writes it. set then calls every listener that
 * watches the key, on the same thread.
 */
package com.braririo.android.microcoding_air.data.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps each setting as JSON in the app's preferences, so values survive a restart.
 */
public class SettingsManagerImpl implements SettingsManager {
    private static final String PREFS_NAME = "settings";

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();
    /**
     * A copy-on-write list, so a listener added while set is looping does not break the iteration.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public SettingsManagerImpl(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public <T> T get(SettingKeys<T> key) {
        // A missing entry returns the key's default; defaults are never written to the file.
        String json = preferences.getString(key.getName(), null);
        return json == null ? key.getDefaultValue() : gson.<T>fromJson(json, key.getType());
    }

    @Override
    public <T> void set(SettingKeys<T> key, T value) {
        if (value == null) {
            // apply writes to disk in the background, but the in-memory preferences change at
            // once, so a get right after already sees the new value.
            preferences.edit().remove(key.getName()).apply();
        } else {
            preferences.edit().putString(key.getName(), gson.toJson(value, key.getType())).apply();
        }
        for (Listener listener : listeners) {
            for (SettingKeys watched : listener.getWatchedKeys()) {
                // Comparing by identity works because every key is one of the constants in
                // SettingKeys.
                if (watched == key) {
                    // A listener that lists the same key twice is called twice.
                    listener.onSettingChanged(key);
                }
            }
        }
    }

    @Override
    public <T> void put(SettingKeys<T> key, T value) {
        set(key, value);
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }
}
