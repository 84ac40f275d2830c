/*
 * Holds a turn's direction, degree and speed, and round-trips them through a comma string ordered
 * degree, speed, direction. All setters and setFromString pass through update, which fires a
 * change only when the serialized text differs. Speed has no setter of its own and changes only
 * through setFromString.
 */
package com.google.blockly.model;

import android.text.TextUtils;

import com.google.blockly.utils.BlockLoadingException;

import org.json.JSONObject;

/**
 * Field holding a turn on the spot: direction (0 left, 1 right), degree (0 to 360) and speed.
 * Serialized as "degree,speed,direction".
 */
public final class FieldMCDriveTurn extends Field {
    private int mDirection;
    private int mDegree;
    private int mSpeed;

    public FieldMCDriveTurn(String name, int direction, int degree, int speed) {
        super(name, 26);
        mDirection = direction;
        mDegree = degree;
        mSpeed = speed;
    }

    public static FieldMCDriveTurn fromJson(JSONObject json) throws BlockLoadingException {
        String name = json.optString("name");
        if (TextUtils.isEmpty(name)) {
            throw new BlockLoadingException("field_mc_drive_turn \"name\" attribute must not be empty.");
        }
        // Missing or non-numeric keys default to direction 1, degree 90, speed 10.
        return new FieldMCDriveTurn(name, json.optInt("direction", 1), json.optInt("degree", 90),
                json.optInt("speed", 10));
    }

    @Override
    public boolean setFromString(String value) {
        // "180,5,0" parses to degree 180, speed 5, direction 0; a wrong part count or a
        // non-integer part returns false.
        String[] parts = value.split(",");
        try {
            if (parts.length != 3) return false;
            int degree = Integer.parseInt(parts[0].trim());
            int speed = Integer.parseInt(parts[1].trim());
            int direction = Integer.parseInt(parts[2].trim());
            // The parsed values are stored without any range check.
            update(direction, degree, speed);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public String getSerializedValue() {
        return mDegree + "," + mSpeed + "," + mDirection;
    }

    private void update(int direction, int degree, int speed) {
        // setDegree(90) while degree is already 90 fires nothing, since the before and after
        // strings match.
        String old = getSerializedValue();
        mDirection = direction;
        mDegree = degree;
        mSpeed = speed;
        if (!old.equals(getSerializedValue())) fireValueChanged(old, getSerializedValue());
    }

    public int getDirection() {
        return mDirection;
    }

    public void setDirection(int direction) {
        update(direction, mDegree, mSpeed);
    }

    public int getDegree() {
        return mDegree;
    }

    public void setDegree(int degree) {
        update(mDirection, degree, mSpeed);
    }

    /** A right turn runs clockwise. */
    public boolean isClockwise() {
        // Any nonzero direction, not just 1, counts as clockwise.
        return mDirection != 0;
    }

    public String getDegreePresenterUnit() {
        return mDegree + "\u00b0";
    }

    public String getDirectionPresent() {
        // Direction 0 shows the first glyph and every other value shows the second, matching
        // isClockwise.
        return mDirection == 0 ? "\u21ba" : "\u21bb";
    }
}
