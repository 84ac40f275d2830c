/*
 * Stand-in for Blockly for Android's com.google.blockly.android.BlocklyActivityHelper (the library
 * is not served by any registry). Only the members this project calls.
 */
package com.google.blockly.android;

import com.google.blockly.android.control.BlocklyController;

/**
 * The editor's controller as the activity's mBlockly holds it.
 */
public class BlocklyActivityHelper {
    private final BlocklyController mController;

    /**
     * The library's helper builds the controller itself from the activity, but this stub only
     * wraps one passed in.
     */
    public BlocklyActivityHelper(BlocklyController controller) {
        mController = controller;
    }

    public BlocklyController getController() {
        return mController;
    }

    /**
     * The stand-in's toolbox is always shown, so there is no flyout to close.
     *
     * @return false: back was not used up.
     */
    public boolean onBackToCloseFlyouts() {
        return false;
    }
}
