/*
 * Models an editable text field whose value is a string, alongside three string options for the
 * editor: keyboardEnable, inputType and maxLength. fromJson reads these from a JSONObject and
 * fills in defaults. setText reports each real change through fireValueChanged. A click listener
 * is kept here too, and setting it fires the same change event.
 */
package com.google.blockly.model;

import android.text.TextUtils;
import android.view.View;

import com.google.blockly.utils.BlockLoadingException;

import org.json.JSONObject;

/**
 * Text edit view field model, e.g. number, text, telephone number
 */

public final class FieldInput extends Field {

    private String mText;
    /**
     * These options are stored as strings and never parsed here; the only constructor overwrites
     * these initial values, so the defaults that take effect come from fromJson.
     */
    private String keyboardEnable = "true";

    private String inputType = "textAutoComplete";
    private String maxLength = "999";

    public FieldInput(String name, String text, String keyboardEnable, String inputType, String maxLength) {
        super(name, 1);
        this.mText = text;
        this.keyboardEnable = keyboardEnable;
        this.inputType = inputType;
        this.maxLength = maxLength;
    }


    /**
     * Loads a field.
     *
     * @param field The JSONObject to load.
     * @return The newly created field.
     * @throws BlockLoadingException If the "name" attribute is empty.
     */
    public static FieldInput fromJson(JSONObject field) throws BlockLoadingException {
        String name = field.optString("name");
        // A missing "text" key gives the literal "default", not an empty string.
        String text = field.optString("text", "default");
        String keyboardEnable = field.optString("keyboardEnable", "true");
        String inputType = field.optString("inputType", "textAutoComplete");
        String maxLength = field.optString("maxLength", "999");
        if (TextUtils.isEmpty(name)) {
            throw new BlockLoadingException("field_input \"name\" attribute must not be empty.");
        }
        return new FieldInput(name, text, keyboardEnable, inputType, maxLength);
    }

    @Override
    public FieldInput clone() {
        // The click listener is not passed on, so a clone starts with none.
        return new FieldInput(getName(), mText, keyboardEnable, inputType, maxLength);
    }

    @Override
    public boolean setFromString(String value) {
        // Any string is accepted, null included, which is why this always returns true.
        setText(value);
        return true;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        // Setting the same text again fires no event.
        if (!TextUtils.equals(text, mText)) {
            String old = mText;
            mText = text;
            fireValueChanged(old, mText);
        }
    }

    @Override
    public String getSerializedValue() {
        // A null text serializes as an empty string.
        return mText == null ? "" : mText;
    }


    public String getkeyboardEnable() {
        return this.keyboardEnable;
    }

    public String getInputType() {
        return this.inputType;
    }

    public String getMaxLength() {
        return this.maxLength;
    }


    private View.OnClickListener mClickListener;

    public void setOnClickListener(View.OnClickListener l){
        mClickListener = l;
        // Passes identical old and new text, so observers get an event although the text has not
        // changed.
        fireValueChanged(mText, mText);
    }

    public View.OnClickListener getClickListener(){
        return mClickListener;
    }
}
