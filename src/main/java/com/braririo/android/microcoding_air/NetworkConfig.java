package com.braririo.android.microcoding_air;

import com.braririo.lib.api.Protocol;

public final class NetworkConfig {
    /**
     * The single Protocol constant, HTTPS, shared across the app.
     */
    public static final Protocol protocol = Protocol.HTTPS;

    /**
     * The one address setting: the system property of this name holds a comma-separated list of
     * {@code name=address}. A name is a host the code names (the cloud and relay hosts, or
     * {@code 255.255.255.255} for the robot discovery destination); its address, a host or
     * {@code scheme://host:port}, takes its place; unset, the code's own addresses are used.
     */
    public static final String HOSTS_PROPERTY = "microcoding.hosts";

    /** The address set for host, or host itself when the setting names none. */
    public static String resolve(String host) {
        String hosts = System.getProperty(HOSTS_PROPERTY);
        if (hosts == null) return host;
        for (String pair : hosts.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).trim().equals(host)) return pair.substring(eq + 1).trim();
        }
        return host;
    }

    /**
     * url with its scheme, host and port replaced by the address set for its host; a plain host set for
     * it replaces the host alone.
     */
    public static String resolveUrl(String url) {
        int start = url.indexOf("://") + 3;
        int end = start;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) end++;
        String authority = url.substring(start, end);
        int colon = authority.lastIndexOf(':');
        String host = colon < 0 ? authority : authority.substring(0, colon);
        String address = resolve(host);
        if (address.equals(host)) return url;
        if (address.contains("://")) return address + url.substring(end);
        return url.substring(0, start) + address + (colon < 0 ? "" : authority.substring(colon)) + url.substring(end);
    }
}
