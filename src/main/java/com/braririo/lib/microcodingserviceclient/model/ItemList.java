/*
 * Filled by Gson; items is null, not an empty list, when the answer lacks the key.
 */
package com.braririo.lib.microcodingserviceclient.model;

import java.util.List;

/**
 * The answer to the program lists: {@code {"items": [...]}}.
 */
public class ItemList {
    private List<ServiceTaskInfo> items;

    public List<ServiceTaskInfo> getItems() {
        return items;
    }
}
