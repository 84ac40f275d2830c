/*
 * Filled by Gson; getId() is null when the answer has no id.
 */
package com.braririo.lib.microcodingserviceclient;

/**
 * The answer to a program upload: the new program's id.
 */
public class ItemUploadResult {
    private String id;

    public String getId() {
        return id;
    }
}
