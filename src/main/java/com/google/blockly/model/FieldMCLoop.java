/*
 * Holds a loop's repeat count as text and serializes that text unchanged. fromJson and
 * setFromString both go through integer parsing, so values arriving by those paths are normalized
 * whole numbers. setLoopContent stores any string as given and fires a change only when it
 * differs.
 */
package com.google.blockly.model;

import android.text.TextUtils;

import com.google.blockly.utils.BlockLoadingException;

import org.json.JSONObject;

/**
 * Field holding how many times a loop repeats, as the text of a whole number ("1" to "10").
 */
public final class FieldMCLoop extends Field {
    private String mLoopContent;

    public FieldMCLoop(String name, String loopContent) {
        super(name, 27);
        mLoopContent = loopContent;
    }

    public static FieldMCLoop fromJson(JSONObject json) throws BlockLoadingException {
        String name = json.optString("name");
        if (TextUtils.isEmpty(name)) {
            throw new BlockLoadingException("field_mc_loop \"name\" attribute must not be empty.");
        }
        // A missing or non-numeric "value" gives "1".
        return new FieldMCLoop(name, String.valueOf(json.optInt("value", 1)));
    }

    /**
     * Anything but a whole number leaves the field unchanged.
     */
    @Override
    public boolean setFromString(String value) {
        try {
            // Parsing and then printing normalizes the text, so " 07 " becomes "7"; no range check
            // is made.
            setLoopContent(String.valueOf(Integer.parseInt(value.trim())));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public String getSerializedValue() {
        return mLoopContent;
    }

    public String getLoopContent() {
        return mLoopContent;
    }

    public void setLoopContent(String loopContent) {
        // TextUtils.equals copes with nulls, so moving from null to a value counts as a change.
        if (!TextUtils.equals(loopContent, mLoopContent)) {
            String old = mLoopContent;
            mLoopContent = loopContent;
            fireValueChanged(old, loopContent);
        }
    }
}
