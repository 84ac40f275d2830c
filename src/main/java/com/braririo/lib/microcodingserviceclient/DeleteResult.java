/*
 * Read by Gson from the delete answer; result stays false when the key is absent.
 */
package com.braririo.lib.microcodingserviceclient;

/**
 * The answer to a program delete: {@code {"result": true}}.
 */
public class DeleteResult {
    private boolean result;

    public boolean getResult() {
        return result;
    }
}
