/*
 * A field whose value and serialized form are the same free text. fromJson requires a non-empty
 * name and defaults the text to an empty string. Changes go through setSpeakContent, which fires
 * fireValueChanged only when the text differs.
 */
package com.google.blockly.model;

import android.text.TextUtils;

import com.google.blockly.utils.BlockLoadingException;

import org.json.JSONObject;

/**
 * Field holding the text the robot speaks.
 */
public final class FieldMCSpeak extends Field {
    private String mSpeakContent;

    public FieldMCSpeak(String name, String speakContent) {
        super(name, 29);
        mSpeakContent = speakContent;
    }

    public static FieldMCSpeak fromJson(JSONObject json) throws BlockLoadingException {
        String name = json.optString("name");
        if (TextUtils.isEmpty(name)) {
            throw new BlockLoadingException("field_mc_speak \"name\" attribute must not be empty.");
        }
        // optString gives "" when "text" is absent, so content built here is never null.
        return new FieldMCSpeak(name, json.optString("text"));
    }

    @Override
    public boolean setFromString(String value) {
        // Any text is accepted, so this always reports success.
        setSpeakContent(value);
        return true;
    }

    @Override
    public String getSerializedValue() {
        return mSpeakContent;
    }

    public String getSpeakContent() {
        return mSpeakContent;
    }

    public void setSpeakContent(String speakContent) {
        // equals is called on the argument, so speakContent must be non-null. Setting the same
        // text fires no event.
        if (!speakContent.equals(mSpeakContent)) {
            String old = mSpeakContent;
            mSpeakContent = speakContent;
            fireValueChanged(old, speakContent);
        }
    }
}
