/*
 * Stand-in for Blockly for Android's com.google.blockly.model.Field (the library is not served by
 * any registry). Only the members this project calls.
 */
package com.google.blockly.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A named, typed value on a block. Subclasses parse and write their value as a string, which is
 * what the workspace XML holds.
 */
public abstract class Field {

    public interface Observer {
        void onValueChanged(Field field, String oldValue, String newValue);
    }

    private final String mName;
    private Block mBlock;
    private final List<Observer> mObservers = new ArrayList<>();

    /**
     * The type argument is dropped in this stub; Blockly's Field keeps it and returns it from
     * getType().
     */
    public Field(String name, int type) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public Block getBlock() {
        return mBlock;
    }

    void setBlock(Block block) {
        mBlock = block;
    }

    public void registerObserver(Observer observer) {
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public void unregisterObserver(Observer observer) {
        mObservers.remove(observer);
    }

    /**
     * Notifies every observer, also when the two values are equal.
     */
    protected void fireValueChanged(String oldValue, String newValue) {
        for (Observer observer : new ArrayList<>(mObservers)) {
            observer.onValueChanged(this, oldValue, newValue);
        }
    }

    /**
     * @return true if the value was parsed and set; false leaves the field unchanged.
     */
    public abstract boolean setFromString(String value);

    public abstract String getSerializedValue();
}
