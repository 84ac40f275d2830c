/*
 * A field that stores a wait time as the decimal text of an integer. fromJson falls back to 1, and
 * setFromString normalizes its input by parsing it and printing it back before storing it through
 * setWaitContent, which fires fireValueChanged only on a real change.
 */
package com.google.blockly.model;

import android.text.TextUtils;

import com.google.blockly.utils.BlockLoadingException;

import org.json.JSONObject;

/**
 * Field holding how many seconds to wait, as the text of a whole number ("1" to "10").
 */
public final class FieldMCWait extends Field {
    private String mWaitContent;

    public FieldMCWait(String name, String waitContent) {
        super(name, 28);
        mWaitContent = waitContent;
    }

    public static FieldMCWait fromJson(JSONObject json) throws BlockLoadingException {
        String name = json.optString("name");
        if (TextUtils.isEmpty(name)) {
            throw new BlockLoadingException("field_mc_wait \"name\" attribute must not be empty.");
        }
        // optInt returns 1 when "value" is missing or not numeric; {"value":3} gives "3".
        return new FieldMCWait(name, String.valueOf(json.optInt("value", 1)));
    }

    /**
     * Anything but a whole number leaves the field unchanged.
     */
    @Override
    public boolean setFromString(String value) {
        try {
            // Parsing and printing back normalizes the text, so " 07 " becomes "7", while "2.5" or
            // "" throw and return false. Only int parsing is checked here; no bounds are applied.
            setWaitContent(String.valueOf(Integer.parseInt(value.trim())));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public String getSerializedValue() {
        return mWaitContent;
    }

    public String getWaitContent() {
        return mWaitContent;
    }

    public void setWaitContent(String waitContent) {
        // TextUtils.equals treats two nulls as equal and tolerates either side being null.
        if (!TextUtils.equals(waitContent, mWaitContent)) {
            String old = mWaitContent;
            mWaitContent = waitContent;
            fireValueChanged(old, waitContent);
        }
    }
}
