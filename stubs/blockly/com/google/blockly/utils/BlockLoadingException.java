/*
 * Stand-in for Blockly for Android's com.google.blockly.utils.BlockLoadingException (the library
 * is not served by any registry). Only the members this project calls.
 */
package com.google.blockly.utils;

/**
 * Thrown when a block definition, template or workspace XML can't be turned into blocks.
 */
public class BlockLoadingException extends Exception {
    public BlockLoadingException(String message) {
        super(message);
    }

    public BlockLoadingException(String message, Throwable cause) {
        super(message, cause);
    }
}
