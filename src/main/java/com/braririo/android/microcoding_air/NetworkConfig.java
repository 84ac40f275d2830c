package com.braririo.android.microcoding_air;

import com.braririo.lib.api.Protocol;

public final class NetworkConfig {
    /**
     * The single Protocol constant, HTTPS, shared across the app.
     */
    public static final Protocol protocol = Protocol.HTTPS;
}
