/*
 * Stand-in for Blockly for Android's com.google.blockly.model.Block (the library is not served by
 * any registry). Only the members this project calls.
 */
package com.google.blockly.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One block: its type, id, colour, inputs with their fields, and its previous/next connections.
 */
public class Block {
    private final String mType;
    private final String mId;
    private final int mColor;
    private final List<Input> mInputs;
    private final Connection mPreviousConnection;
    private final Connection mNextConnection;
    private boolean mEditable = true;

    Block(String type, String id, int color, List<Input> inputs, boolean hasPrevious,
            boolean hasNext) {
        mType = type;
        mId = id;
        mColor = color;
        mInputs = inputs;
        mPreviousConnection = hasPrevious ? new Connection(Connection.PREVIOUS) : null;
        mNextConnection = hasNext ? new Connection(Connection.NEXT) : null;
        for (Connection c : new Connection[]{mPreviousConnection, mNextConnection}) {
            if (c != null) c.setBlock(this);
        }
        for (Input input : inputs) {
            if (input.getConnection() != null) input.getConnection().setBlock(this);
            for (Field field : input.getFields()) field.setBlock(this);
        }
    }

    public String getType() {
        return mType;
    }

    public String getId() {
        return mId;
    }

    /**
     * @return the block's opaque ARGB colour.
     */
    public int getColor() {
        return mColor;
    }

    public boolean isEditable() {
        return mEditable;
    }

    public void setEditable(boolean editable) {
        mEditable = editable;
    }

    public List<Input> getInputs() {
        return mInputs;
    }

    public Input getInputByName(String name) {
        for (Input input : mInputs) {
            if (name.equals(input.getName())) return input;
        }
        return null;
    }

    public Field getFieldByName(String name) {
        for (Input input : mInputs) {
            for (Field field : input.getFields()) {
                if (name.equals(field.getName())) return field;
            }
        }
        return null;
    }

    /**
     * The fields that take the block's tap listener: its labels and text inputs.
     */
    public List<Field> getFieldLabels() {
        List<Field> result = new ArrayList<>();
        for (Input input : mInputs) {
            for (Field field : input.getFields()) {
                if (field instanceof FieldLabel || field instanceof FieldInput) result.add(field);
            }
        }
        return result;
    }

    public Connection getPreviousConnection() {
        return mPreviousConnection;
    }

    public Connection getNextConnection() {
        return mNextConnection;
    }

    /**
     * @return the block this one hangs from (by next or statement connection), or null.
     */
    public Block getPreviousBlock() {
        return mPreviousConnection == null ? null : mPreviousConnection.getTargetBlock();
    }

    public Block getNextBlock() {
        return mNextConnection == null ? null : mNextConnection.getTargetBlock();
    }

    public Block getLastBlockInSequence() {
        Block last = this;
        while (last.getNextBlock() != null) last = last.getNextBlock();
        return last;
    }
}
