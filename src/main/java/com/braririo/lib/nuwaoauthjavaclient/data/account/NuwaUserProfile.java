/*
 * Wrapper that Gson fills; data is null when the answer has no data key.
 */
package com.braririo.lib.nuwaoauthjavaclient.data.account;

/**
 * The account API's answer for a user: {@code {"data": {...}}}.
 */
public class NuwaUserProfile {
    private NuwaData data;

    public NuwaData getData() {
        return data;
    }
}
