/*
 * Holds one light colour as an ARGB int, serialized as lowercase "#rrggbb" and parsed back with
 * Color.parseColor. setColor is the single write path and fires a value change only when the int
 * differs. For a picker, getLightColor loads the palette from the light_color resource array into
 * mLightColor, and getSelectedIndex finds the current colour in it, so getLightColor must run
 * first. getTitle picks a dialog title from the owning block's type.
 */
package com.google.blockly.model;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.google.blockly.android.R;
import com.google.blockly.utils.BlockLoadingException;

import org.json.JSONObject;

/**
 * Class represents a field holding a light colour.
 */
public final class FieldMCLight extends Field {
    private static final String TAG = FieldMCLight.class.getSimpleName();

    /**
     * Opaque red, the value of R.color.blockly_mc_light_red in the light palette.
     */
    public static final int DEFAULT_COLOR = Color.RED;

    /**
     * Starts at 0 before the constructor's setColor runs.
     */
    private int mColor;

    /**
     * Null until getLightColor fills it.
     */
    private int[] mLightColor;

    public FieldMCLight(String name) {
        this(name, DEFAULT_COLOR);
    }

    /**
     * Constructor.
     *
     * @param name field name
     * @param color color
     */
    public FieldMCLight(String name, int color) {
        super(name, 23);
        // setColor compares against the initial 0, so a colour of 0 leaves mColor at 0 and fires
        // nothing.
        setColor(color);
    }

    /**
     * Builds a FieldMCLight based on the input properties.
     *
     * @param json The JSON properties blob.
     * @return A new FieldMCLight built to the parameters specified.
     * @throws BlockLoadingException if the required parameters are not present in {@code json}.
     */
    public static FieldMCLight fromJson(JSONObject json) throws BlockLoadingException {
        String name = json.optString("name");
        if (TextUtils.isEmpty(name)) {
            throw new BlockLoadingException(
                    "field_colour \"name\" attribute must not be empty.");
        }
        int colorInt = DEFAULT_COLOR;
        // "colour" is optional. Any string Color.parseColor accepts works; one it rejects lets its
        // IllegalArgumentException through instead of a BlockLoadingException.
        String colorStr = json.optString("colour");
        if (!TextUtils.isEmpty(colorStr)) {
            colorInt = Color.parseColor(colorStr);
        }
        return new FieldMCLight(name, colorInt);
    }

    /**
     * Constructs a new field with the same name and colour.
     */
    @Override
    public FieldMCLight clone() {
        return new FieldMCLight(getName(), mColor);
    }

    @Override
    public boolean setFromString(String newValue) {
        boolean successfullySet = false;
        try {
            // If parseColor rejects the text, the colour stays unchanged and false is returned.
            setColor(Color.parseColor(newValue));
            successfullySet = true;
        } catch (IllegalArgumentException e) {
            // Ignore and leave the value unset.
        }
        return successfullySet;
    }

    @Override
    public String getSerializedValue() {
        // Alpha is dropped, so Color.RED (0xFFFF0000) gives "#ff0000", and a semi-transparent
        // colour comes back opaque after setFromString.
        return String.format("#%02x%02x%02x", Color.red(mColor), Color.green(mColor),
                Color.blue(mColor));
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int newColor) {
        if (mColor != newColor) {
            // The old text is captured before the assignment so the listener sees both values.
            String oldValue = getSerializedValue();
            mColor = newColor;
            String newValue = getSerializedValue();
            fireValueChanged(oldValue, newValue);
        }
    }

    public int[] getLightColor(Context context){
        Log.d(TAG, "getLightColor mLightColor:" + mLightColor);
        // The palette is reloaded on every call, and the TypedArray is recycled once it has been
        // copied.
        TypedArray typedArray = context.getResources().obtainTypedArray(R.array.light_color);
        mLightColor = new int[typedArray.length()];
        for (int i = 0; i < typedArray.length(); i++){
            mLightColor[i] = typedArray.getColor(i,0);
        }
        typedArray.recycle();
        Log.d(TAG, "getLightColor mLightColor:" + mLightColor);
        return mLightColor;
    }

    public int getSelectedIndex() {
        for (int i = 0; i < mLightColor.length; i ++) {
            Log.d(TAG, "getSelectedIndex mLightColor[i]:" + mLightColor[i] + " mColor:" + mColor);
            // An exact int comparison including alpha; a colour outside the palette gives -1.
            if (mLightColor[i] == mColor) {
                return i;
            }
        }
        return -1;
    }

    public String getTitle(Context context) {
        String title = "";
        // Needs the field to be attached to a block; an unknown block type gives "".
        switch (this.getBlock().getType()) {
            case "light_all":
                title = context.getString(R.string.block_dialog_light_all);
                break;
            case "light_head":
                title = context.getString(R.string.block_dialog_light_head);
                break;
            case "light_hand_left":
                title = context.getString(R.string.block_dialog_light_left_hand);
                break;
            case "light_hand_right":
                title = context.getString(R.string.block_dialog_light_right_hand);
                break;
            case "light_belly":
                title = context.getString(R.string.block_dialog_light_belly);
                break;
            default:
                break;
        }
        return title;
    }
}
