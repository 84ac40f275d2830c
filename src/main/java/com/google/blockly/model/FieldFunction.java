/*
 * Holds a function name as the field's value and serializes that name unchanged. fromJson builds
 * the field from a JSON description, while setFromString and setFunctionName change the name.
 * Observers hear of a change only when the new name differs from the old one.
 */
package com.google.blockly.model;

import android.text.TextUtils;

import com.google.blockly.utils.BlockLoadingException;

import org.json.JSONObject;

/**
 * Field holding the name of a function block.
 */
public final class FieldFunction extends Field {
    private String mFunctionName;

    public FieldFunction(String name, String functionName) {
        super(name, 35);
        mFunctionName = functionName;
    }

    public static FieldFunction fromJson(JSONObject json) throws BlockLoadingException {
        // optString gives an empty string for a missing key, so a missing name fails here too.
        String name = json.optString("name");
        if (TextUtils.isEmpty(name)) {
            throw new BlockLoadingException("field_function \"name\" attribute must not be empty.");
        }
        // A missing "text" leaves the function name empty.
        return new FieldFunction(name, json.optString("text"));
    }

    @Override
    public boolean setFromString(String value) {
        // Every string is accepted, so this always reports success.
        setFunctionName(value);
        return true;
    }

    @Override
    public String getSerializedValue() {
        return mFunctionName;
    }

    public String getFunctionName() {
        return mFunctionName;
    }

    public void setFunctionName(String functionName) {
        // A null argument throws NullPointerException here; a null current name with a non-null
        // new one counts as a change.
        if (!functionName.equals(mFunctionName)) {
            String old = mFunctionName;
            mFunctionName = functionName;
            fireValueChanged(old, functionName);
        }
    }

    /**
     * Called when the field's view is unlinked. The field keeps no reference to a view, so there
     * is nothing to drop.
     */
    public void deleteFunctionView() {
    }
}
