/*
 * Keeps a list field's options as two parallel lists, display names and values, built from the
 * JSON "options" pairs, along with the selected index and an optional showing time.
 * getSerializedValue writes the selected value followed by ",seconds", and setFromString parses
 * that same form back, so the two must change together. Every mutator captures the old serialized
 * string before it changes state and then calls fireValueChanged with the old and new strings. The
 * icon array is looked up by name in R.array through reflection each time it is asked for.
 */
package com.google.blockly.model;

import android.text.TextUtils;

import com.google.blockly.android.R;
import com.google.blockly.utils.BlockLoadingException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared part of the list fields (list, record, picture, video): named options with one selected,
 * an optional icon array and, for picture and image lists, a showing time in seconds. Serialized
 * as the selected value, followed by ",seconds" when a time is set.
 */
public abstract class FieldMCOptionList extends Field {
    /**
     * Parallel to mValues: index i of both lists describes the same option.
     */
    private final List<String> mDisplayNames;
    private final List<String> mValues;
    private final String mIconArrayName;
    /**
     * Never set by the constructor, so a new field selects option 0. It is only ever assigned an
     * index found by indexOf in non-empty lists, so the get calls below stay in range.
     */
    private int mSelectedIndex;
    /**
     * Zero or less means no time, and it is then left out of the serialized value.
     */
    private int mPlaySec;

    FieldMCOptionList(String name, int type, JSONObject json) throws BlockLoadingException {
        super(name, type);
        if (TextUtils.isEmpty(name)) {
            throw new BlockLoadingException("list field \"name\" attribute must not be empty.");
        }
        mDisplayNames = new ArrayList<>();
        mValues = new ArrayList<>();
        JSONArray options = json.optJSONArray("options");
        for (int i = 0; options != null && i < options.length(); i++) {
            JSONArray pair = options.optJSONArray(i);
            // Each entry must be a two-element array with a non-empty value; the display name may
            // be empty. A missing "options" array adds nothing, and the empty check below rejects
            // the field.
            if (pair == null || pair.length() != 2 || TextUtils.isEmpty(pair.optString(1))) {
                throw new BlockLoadingException("List options must be [name, value] pairs.");
            }
            mDisplayNames.add(pair.optString(0));
            mValues.add(pair.optString(1));
        }
        if (mValues.isEmpty()) throw new BlockLoadingException("A list field needs options.");
        // The null fallback marks a field without icons, which getDrawableIdArray turns into 0.
        mIconArrayName = json.optString("icons", null);
        mPlaySec = json.optInt("sec", 0);
    }

    @Override
    public boolean setFromString(String value) {
        // Example: "smile,3" splits into ["smile", "3"], selecting "smile" with 3 seconds. "smile"
        // alone keeps the current seconds. "a,b,c" and unknown values return false without any
        // change.
        String[] parts = value.split(",");
        int index = mValues.indexOf(parts[0]);
        if (index == -1 || parts.length > 2) return false;
        int sec = mPlaySec;
        if (parts.length == 2) {
            try {
                sec = Integer.parseInt(parts[1].trim());
            } catch (NumberFormatException e) {
                return false;
            }
        }
        // Captured before mutation so listeners get the before and after strings; the event fires
        // even when the same value is set again.
        String old = getSerializedValue();
        mSelectedIndex = index;
        mPlaySec = sec;
        fireValueChanged(old, getSerializedValue());
        return true;
    }

    @Override
    public String getSerializedValue() {
        // Example: value "smile" with mPlaySec 3 gives "smile,3"; with 0 it gives "smile".
        return getSelectedValue() + (mPlaySec > 0 ? "," + mPlaySec : "");
    }

    public List<String> getDisplayNames() {
        // Returns the field's own list, so a caller that edits it changes the options.
        return mDisplayNames;
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    public String getSelectedDisplayName() {
        return mDisplayNames.get(mSelectedIndex);
    }

    /**
     * A name that is not in the list leaves the selection unchanged.
     */
    public void setSelectedDisplayName(String displayName) {
        // indexOf matches the first equal name, so a duplicate display name always selects its
        // first occurrence. Choosing the current option fires nothing.
        int index = mDisplayNames.indexOf(displayName);
        if (index != -1 && index != mSelectedIndex) {
            String old = getSerializedValue();
            mSelectedIndex = index;
            fireValueChanged(old, getSerializedValue());
        }
    }

    public String getSelectedValue() {
        return mValues.get(mSelectedIndex);
    }

    /**
     * @return the array resource of the options' icons, or 0 when the field names none.
     */
    public int getDrawableIdArray() {
        if (mIconArrayName == null) return 0;
        try {
            // Reads the static int field of R.array whose name is mIconArrayName; an unknown name
            // throws, which is caught and mapped to 0.
            return R.array.class.getField(mIconArrayName).getInt(null);
        } catch (ReflectiveOperationException e) {
            return 0;
        }
    }

    public int getPlaySec() {
        return mPlaySec;
    }

    public void setPlaySec(int playSec) {
        // No range check: a value of zero or less drops the time from the serialized form.
        if (playSec != mPlaySec) {
            String old = getSerializedValue();
            mPlaySec = playSec;
            fireValueChanged(old, getSerializedValue());
        }
    }
}
