/*
 * Immutable call target for ApiClient. getBaseUrl turns protocol, host and port into a URL and
 * passes it on for the app's address setting.
 */
package com.braririo.lib.api;

import com.braririo.android.microcoding_air.NetworkConfig;

/**
 * Where an {@link ApiClient} sends its calls: protocol, host (which may carry a path such as
 * {@code api.service.example/v1}) and port (-1 for the protocol's default), and whether calls are logged.
 */
public class ApiConfig {
    private final Protocol protocol;
    private final String host;
    private final int port;
    private final boolean debug;

    public ApiConfig(Protocol protocol, String host, int port, boolean debug) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.debug = debug;
    }

    public boolean isDebug() {
        return debug;
    }

    /** The base URL built from protocol, host and port, then the app's address setting applied. */
    public String getBaseUrl() {
        String host = this.host.endsWith("/") ? this.host : this.host + "/";
        int slash = host.indexOf('/');
        String url = protocol.getScheme() + "://" + host.substring(0, slash)
                + (port > 0 ? ":" + port : "") + host.substring(slash);
        return NetworkConfig.resolveUrl(url);
    }
}
