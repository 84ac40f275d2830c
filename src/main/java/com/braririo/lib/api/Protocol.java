/*
 * Maps each protocol to the URL scheme that ApiConfig puts before "://".
 */
package com.braririo.lib.api;

/**
 * The scheme an {@link ApiClient} speaks to its host.
 */
public enum Protocol {
    HTTPS("https");

    private final String scheme;

    Protocol(String scheme) {
        this.scheme = scheme;
    }

    public String getScheme() {
        return scheme;
    }
}
