/*
 * A single-choice list field whose option handling is all inherited; it adds only a dialog title
 * chosen by the type of the block that owns it.
 */
package com.google.blockly.model;

import android.content.Context;

import com.google.blockly.android.R;
import com.google.blockly.utils.BlockLoadingException;

import org.json.JSONObject;

/**
 * Field choosing one item of a list, e.g. the image the robot shows and for how many seconds.
 */
public final class FieldMCRvList extends FieldMCOptionList {

    private FieldMCRvList(String name, JSONObject json) throws BlockLoadingException {
        super(name, 30, json);
    }

    public static FieldMCRvList fromJson(JSONObject json) throws BlockLoadingException {
        return new FieldMCRvList(json.optString("name"), json);
    }

    public String getListTitle(Context context) {
        // The field must belong to a block before this is called. Block types other than the two
        // listed get an empty title.
        switch (getBlock().getType()) {
            case "motion_special_image":
                return context.getString(R.string.block_dialog_list_special_image);
            case "motion_item_image":
                return context.getString(R.string.block_dialog_list_item_image);
            default:
                return "";
        }
    }
}
