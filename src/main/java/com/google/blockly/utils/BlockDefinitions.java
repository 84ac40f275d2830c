/*
 * Builds the asset path of the block-definition JSON from the block_assets_path string resource,
 * so resource qualifiers pick the folder.
 */
package com.google.blockly.utils;

import android.content.res.Resources;

import com.google.blockly.android.R;

import java.util.Collections;
import java.util.List;

/**
 * Where the block-definition JSON lies in the assets: {@code <block_assets_path>/blocks.json},
 * so a localized block_assets_path brings its own definitions.
 */
public final class BlockDefinitions {
    private BlockDefinitions() {
    }

    public static List<String> getJsonPaths(Resources resources) {
        // Example: a block_assets_path of "blocks/en" gives "blocks/en/blocks.json". The list is
        // immutable, so callers cannot add paths to it.
        return Collections.singletonList(resources.getString(R.string.block_assets_path) + "/blocks.json");
    }
}
