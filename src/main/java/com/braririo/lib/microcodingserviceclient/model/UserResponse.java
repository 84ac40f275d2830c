/*
 * Filled by Gson; user is null when the answer lacks it.
 */
package com.braririo.lib.microcodingserviceclient.model;

/**
 * The answer to the user calls: {@code {"user": {...}}}.
 */
public class UserResponse {
    private User user;

    public User getUser() {
        return user;
    }
}
