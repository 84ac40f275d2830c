package com.google.blockly.model;

import android.text.TextUtils;

import com.google.blockly.utils.BlockLoadingException;

import org.json.JSONObject;

/**
 * Field holding the name of a function block; never null.
 */
public final class FieldFunction extends Field {
    private String mFunctionName;

    public FieldFunction(String name, String functionName) {
        super(name, 35);
        mFunctionName = functionName == null ? "" : functionName;
    }

    public static FieldFunction fromJson(JSONObject json) throws BlockLoadingException {
        String name = json.optString("name");
        if (TextUtils.isEmpty(name)) {
            throw new BlockLoadingException("field_function \"name\" attribute must not be empty.");
        }
        return new FieldFunction(name, json.optString("text"));
    }

    @Override
    public FieldFunction clone() {
        return new FieldFunction(getName(), mFunctionName);
    }

    @Override
    public boolean setFromString(String value) {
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
        String text = functionName == null ? "" : functionName;
        if (!text.equals(mFunctionName)) {
            String old = mFunctionName;
            mFunctionName = text;
            fireValueChanged(old, text);
        }
    }

    /**
     * Called when the field's view is unlinked. The field keeps no reference to a view, so there
     * is nothing to drop.
     */
    public void deleteFunctionView() {
    }
}
