/*
 * Stand-in for Blockly for Android's com.google.blockly.model.FieldLabel (the library is not
 * served by any registry). Only the members this project calls.
 */
package com.google.blockly.model;

import android.view.View;

import org.json.JSONObject;

/**
 * Fixed text on a block. Its value is not saved; field views hand it their click listener.
 */
public final class FieldLabel extends Field {
    private final String mText;
    private View.OnClickListener mClickListener;

    public FieldLabel(String name, String text) {
        super(name, 0);
        mText = text;
    }

    public static FieldLabel fromJson(JSONObject json) {
        return new FieldLabel(json.optString("name", null), json.optString("text"));
    }

    public String getText() {
        return mText;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mClickListener = listener;
        fireValueChanged(mText, mText);
    }

    public View.OnClickListener getClickListener() {
        return mClickListener;
    }

    @Override
    public boolean setFromString(String value) {
        return false;
    }

    @Override
    public String getSerializedValue() {
        return mText;
    }
}
