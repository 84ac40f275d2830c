/*
 * Holds a straight drive's direction, distance and speed as three ints. It round-trips them
 * through a comma string ordered distance, speed, direction, which differs from the constructor's
 * order. Every setter, and setFromString, goes through update, which compares the serialized value
 * before and after and fires a change only if it differs. The present methods turn the values into
 * display text, and getProgress maps the distance onto seek-bar steps.
 */
package com.google.blockly.model;

import android.text.TextUtils;

import com.google.blockly.utils.BlockLoadingException;

import org.json.JSONObject;

/**
 * Field holding a straight drive: direction (2 forward, 3 backward), distance in cm and speed
 * (5 slow, 10 medium, 20 fast). Serialized as "distance,speed,direction".
 */
public final class FieldMCDriveMove extends Field {
    private int mDirection;
    private int mDistance;
    private int mSpeed;

    public FieldMCDriveMove(String name, int direction, int distance, int speed) {
        super(name, 25);
        mDirection = direction;
        mDistance = distance;
        mSpeed = speed;
    }

    public static FieldMCDriveMove fromJson(JSONObject json) throws BlockLoadingException {
        String name = json.optString("name");
        if (TextUtils.isEmpty(name)) {
            throw new BlockLoadingException("field_mc_drive_move \"name\" attribute must not be empty.");
        }
        // Defaults used when keys are missing or not numeric: direction 2, distance 20, speed 10.
        return new FieldMCDriveMove(name, json.optInt("direction", 2), json.optInt("distance", 20),
                json.optInt("speed", 10));
    }

    @Override
    public boolean setFromString(String value) {
        // "30, 10, 3" parses to distance 30, speed 10, direction 3; trim allows the spaces after
        // the commas.
        String[] parts = value.split(",");
        try {
            // Any count other than three parts, or any non-integer part, returns false and leaves
            // the values unchanged.
            if (parts.length != 3) return false;
            int distance = Integer.parseInt(parts[0].trim());
            int speed = Integer.parseInt(parts[1].trim());
            int direction = Integer.parseInt(parts[2].trim());
            update(direction, distance, speed);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public String getSerializedValue() {
        return mDistance + "," + mSpeed + "," + mDirection;
    }

    private void update(int direction, int distance, int speed) {
        // Because strings are compared, setSpeed(10) while speed is already 10 fires nothing.
        String old = getSerializedValue();
        mDirection = direction;
        mDistance = distance;
        mSpeed = speed;
        if (!old.equals(getSerializedValue())) fireValueChanged(old, getSerializedValue());
    }

    public int getDirection() {
        return mDirection;
    }

    public void setDirection(int direction) {
        update(direction, mDistance, mSpeed);
    }

    public void setDistance(int distance) {
        update(mDirection, distance, mSpeed);
    }

    /** Seek bar position: one step is 5 cm. */
    public int getProgress() {
        // Integer division: 22 cm gives step 4, so distances between steps round down.
        return mDistance / 5;
    }

    public int getSpeed() {
        return mSpeed;
    }

    public void setSpeed(int speed) {
        update(mDirection, mDistance, speed);
    }

    public String getDirectionPresent() {
        // Only direction 3 shows the second glyph; 2 and any other value show the first.
        return mDirection == 3 ? "\u2193" : "\u2191";
    }

    public String getDistancePresent() {
        return mDistance + " cm";
    }

    public String getSpeedPresent() {
        return mSpeed + " cm/s";
    }
}
