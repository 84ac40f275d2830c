/*
 * Wraps a string-to-string HashMap so option sets for scans and connections can travel through
 * Android Parcels; writeToParcel writes the whole map with writeMap and the Parcel constructor
 * reads it back with readHashMap into a fresh map.
 */
package com.braririo.lib.net;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class ParcelableStringMap implements Parcelable {

    private final Map<String, String> entries = new HashMap<>();

    public ParcelableStringMap() {
    }

    protected ParcelableStringMap(Parcel in) {
        entries.putAll(in.readHashMap(HashMap.class.getClassLoader()));
    }

    public void putValue(String key, String value) {
        entries.put(key, value);
    }

    public String getValue(String key) {
        return entries.get(key);
    }

    /**
     * Returns defaultValue both when the key is absent and when it maps to null.
     */
    public String getValueOrDefault(String key, String defaultValue) {
        if (entries.get(key) != null) {
            return entries.get(key);
        }
        return defaultValue;
    }

    public void removeValue(String key) {
        entries.remove(key);
    }

    public Map<String, String> getEntries() {
        // Returns the live map, so changes made through it change this object and what it later
        // parcels.
        return entries;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ParcelableStringMap> CREATOR = new Creator<ParcelableStringMap>() {
        @Override
        public ParcelableStringMap createFromParcel(Parcel in) {
            return new ParcelableStringMap(in);
        }

        @Override
        public ParcelableStringMap[] newArray(int size) {
            return new ParcelableStringMap[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(entries);
    }
}
