/*
 * Stand-in for Blockly for Android's com.google.blockly.model.BlockTemplate (the library is not
 * served by any registry). Only the members this project calls.
 */
package com.google.blockly.model;

/**
 * Names the type and, optionally, the id of a block to obtain from a {@link BlockFactory}.
 */
public class BlockTemplate {
    String mType;
    String mId;

    public BlockTemplate ofType(String type) {
        mType = type;
        return this;
    }

    public BlockTemplate withId(String id) {
        mId = id;
        return this;
    }
}
