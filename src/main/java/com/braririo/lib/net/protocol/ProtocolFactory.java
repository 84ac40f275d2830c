/*
 * Chooses and builds Protocol instances from numeric ids. A sender advertises its ids and its
 * current choice in a header through writeNegotiation. A receiver either rebuilds the sender's
 * choice with fromBytes or picks from the advertised list through negotiate and select. The byte
 * helpers split a frame into its length-prefixed leading block and whatever follows it.
 */
package com.braririo.lib.net.protocol;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProtocolFactory {
    private static final int[] allowedProtocols;
    private static final int[] preferenceOrder;

    public static Protocol createProtocol(int protocolId) {
        Protocol p = null;
        // Ids other than 1 and 2 return null.
        switch (protocolId) {
            case 1:
                p = new PlainProtocol();
                break;
            case 2:
                p = new GzipProtocol();
        }

        return p;
    }

    public static Protocol fromBytes(byte[] b) {
        byte[] data = getPayload(b);
        String str = new String(data, 0, data.length);
        JSONObject initHeader = null;

        try {
            initHeader = new JSONObject(str);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        // A header without "protocol" falls back to plain (1).
        return createProtocol(initHeader.optInt("protocol", 1));
    }

    /**
     * Any candidate equal to the top preference returns at once; otherwise the first preferred id
     * present wins, and plain is the fallback. For example, [1, 7] skips 2, finds 1 and returns
     * PlainProtocol, while null, empty or all-unknown lists also give plain.
     */
    private static Protocol select(int[] candidates) {
        if (candidates != null && candidates.length != 0) {
            Set allowed = new HashSet();

            int i = 0;
            int p;
            for (p = candidates.length; i < p; ++i) {
                int c = candidates[i];
                if (c == preferenceOrder[0]) {
                    return createProtocol(c);
                }

                allowed.add(c);
            }

            int[] preference = preferenceOrder;
            i = preference.length;

            for (p = 0; p < i; ++p) {
                int c1 = preference[p];
                if (allowed.contains(c1)) {
                    return createProtocol(c1);
                }
            }

            return createProtocol(1);
        } else {
            return createProtocol(1);
        }
    }

    public static Protocol negotiate(JSONObject header) {
        JSONArray offeredJson = header.optJSONArray("allow-protocols");
        int[] offered = new int[0];
        if (offeredJson != null) {
            offered = new int[offeredJson.length()];
            for (int i = 0; i < offeredJson.length(); ++i) {
                // Entries that are not numbers count as 1.
                offered[i] = offeredJson.optInt(i, 1);
            }
        }

        return select(offered);
    }

    public static boolean isTextMessage(byte[] b) {
        int len = Protocol.readLength(b, 0);
        // True when nothing follows the prefixed block; for example, a 5-byte array with prefix 3
        // is text.
        return b.length <= len + 2;
    }

    public static byte[] getPayload(byte[] b) {
        int len = Protocol.readLength(b, 0);
        // If the prefix overstates the size, copyOfRange pads the copy with zeros.
        return Arrays.copyOfRange(b, 2, 2 + len);
    }

    public static byte[] getTrailing(byte[] b) {
        int len = Protocol.readLength(b, 0);
        // If the prefix claims more than b holds, len + 2 exceeds b.length and copyOfRange throws.
        return Arrays.copyOfRange(b, len + 2, b.length);
    }

    public static void writeNegotiation(JSONObject header, Protocol protocol) {
        JSONArray protocolArray = new JSONArray();
        int[] allowed = allowedProtocols;
        int count = allowed.length;

        for (int index = 0; index < count; ++index) {
            int i = allowed[index];
            protocolArray.put(i);
        }

        try {
            header.putOpt("allow-protocols", protocolArray);
            // Both keys are written into the caller's header object.
            header.putOpt("protocol", protocol.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    static {
        // allowedProtocols is what writeNegotiation advertises; preferenceOrder ranks gzip above
        // plain for select.
        allowedProtocols = new int[]{1, 2};
        preferenceOrder = new int[]{2, 1};
    }
}
