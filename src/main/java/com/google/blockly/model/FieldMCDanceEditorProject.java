/*
 * Keeps one selected key out of a fixed option list and serializes it as that key, or as an empty
 * string when nothing is selected. The options sit in an Options holder with its own observer
 * list, so a selection change reaches two audiences: field observers through fireValueChanged and
 * option observers through notifyObservers. fromJson reads the options as [display name, key]
 * pairs and starts on the first. DanceInfo is a plain record compared field by field.
 */
package com.google.blockly.model;

import android.text.TextUtils;

import com.google.blockly.utils.BlockLoadingException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Field choosing one of a fixed set of dance slots. Each slot's key names the dance files the
 * project keeps for it ({@code <key>.fst}, {@code <key>.json}). Serialized as the selected key.
 */
public final class FieldMCDanceEditorProject extends Field {

    /**
     * Told after every selection change, with the option list it belongs to.
     */
    public interface OptionsObserver {
        void onOptionsUpdated(Options options);
    }

    public static class Option {
        public String key;
        public String displayName;

        public Option(String key, String displayName) {
            this.key = key;
            this.displayName = displayName;
        }
    }

    public static class Options {
        /**
         * The caller's list itself is stored, not a copy, so outside edits change the options.
         */
        public final List<Option> mOptionList;
        private final List<OptionsObserver> mObservers = new ArrayList<>();

        public Options(List<Option> optionList) {
            mOptionList = optionList;
        }

        /**
         * @return the index of the option with this key, or -1.
         */
        public int getIndexForValue(String key) {
            // Linear search; TextUtils.equals treats two nulls as equal, so a null key finds an
            // option whose key is null.
            for (int i = 0; i < mOptionList.size(); i++) {
                // With duplicate keys the first match wins.
                if (TextUtils.equals(mOptionList.get(i).key, key)) return i;
            }
            return -1;
        }

        public Option get(int index) {
            return mOptionList.get(index);
        }

        public void registerObserver(OptionsObserver observer) {
            if (!mObservers.contains(observer)) mObservers.add(observer);
        }

        public void unregisterObserver(OptionsObserver observer) {
            mObservers.remove(observer);
        }

        void notifyObservers() {
            // Iterates a copy so an observer may unregister itself during the callback without a
            // ConcurrentModificationException.
            for (OptionsObserver observer : new ArrayList<>(mObservers)) {
                observer.onOptionsUpdated(this);
            }
        }
    }

    /**
     * A dance as the robot lists it ({@code dance_list}) and as {@code <key>.json} stores it.
     */
    public static class DanceInfo {
        public String id;
        public String name;
        public int cellCount;
        /** Creation time in ms. */
        public long time;

        /**
         * All four fields must match; a null other gives false.
         */
        public boolean contentEquals(DanceInfo other) {
            return other != null && TextUtils.equals(id, other.id)
                    && TextUtils.equals(name, other.name) && cellCount == other.cellCount
                    && time == other.time;
        }
    }

    private final Options mOptions;
    private String mSelectedValue;

    public FieldMCDanceEditorProject(String name, List<Option> options, String selectedValue) {
        super(name, 34);
        mOptions = new Options(options);
        mSelectedValue = selectedValue;
    }

    /**
     * Reads {@code name} and {@code options}, a list of [display name, key] pairs; the first
     * option starts selected.
     */
    public static FieldMCDanceEditorProject fromJson(JSONObject json) throws BlockLoadingException {
        String name = json.optString("name");
        if (TextUtils.isEmpty(name)) {
            throw new BlockLoadingException(
                    "field_mc_dance_editor_project \"name\" attribute must not be empty.");
        }
        List<Option> options = new ArrayList<>();
        JSONArray array = json.optJSONArray("options");
        // A missing options array gives an empty list instead of an error.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONArray pair = array.optJSONArray(i);
            // Each entry must be an array of exactly two items whose second item, the key, is not
            // empty.
            if (pair == null || pair.length() != 2 || TextUtils.isEmpty(pair.optString(1))) {
                throw new BlockLoadingException("Dance options must be [name, key] pairs.");
            }
            // The pair is [display name, key], so ["Dance 1", "d1"] gives key "d1" shown as "Dance
            // 1".
            options.add(new Option(pair.optString(1), pair.optString(0)));
        }
        // With no options the field starts with a null selection, which serializes as an empty
        // string.
        return new FieldMCDanceEditorProject(name, options,
                options.isEmpty() ? null : options.get(0).key);
    }

    /**
     * A key that names no option leaves the field unchanged.
     */
    @Override
    public boolean setFromString(String value) {
        // Unknown keys are refused and return false.
        if (mOptions.getIndexForValue(value) == -1) return false;
        setSelectedValue(value);
        return true;
    }

    @Override
    public String getSerializedValue() {
        return mSelectedValue == null ? "" : mSelectedValue;
    }

    public Options getOptions() {
        return mOptions;
    }

    public String getSelectedValue() {
        return mSelectedValue;
    }

    /**
     * There is no equality check: setting the current key again still fires both notifications,
     * and the key is not checked against the options.
     */
    public void setSelectedValue(String key) {
        String old = mSelectedValue;
        mSelectedValue = key;
        fireValueChanged(old, key);
        mOptions.notifyObservers();
    }

    public String getSelectedDisplayName() {
        // Returns an empty string when the selection is null or names no option.
        int index = mOptions.getIndexForValue(mSelectedValue);
        return index == -1 ? "" : mOptions.get(index).displayName;
    }
}
