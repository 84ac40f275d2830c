/*
 * Base for the wire protocols. Each subclass supplies its compressor and decompressor through the
 * constructor and gives its own id, size limit and framing. The static helpers read and write the
 * two-byte length prefixes shared by subclasses and ProtocolFactory.
 */
package com.braririo.lib.net.protocol;

import org.json.JSONObject;

public abstract class Protocol {
    private static final String TAG = Protocol.class.getSimpleName();

    protected final Compressor compressor;
    protected final Decompressor decompressor;

    protected Protocol(Compressor compressor, Decompressor decompressor) {
        this.compressor = compressor;
        this.decompressor = decompressor;
    }

    // Reads a big-endian 16-bit length at the given offset.
    static int readLength(byte[] raw, int offset) {
        // For example, bytes 0x01, 0x2C give 256 + 44 = 300; masking with 0xFF stops negative
        // bytes from sign-extending.
        int ret = (raw[offset] & 0xFF) << 8;
        ret |= raw[offset + 1] & 0xFF;
        return ret;
    }

    // Writes a 16-bit length prefix followed by the data; returns the offset after it.
    static int appendLengthPrefixed(byte[] out, int offset, byte[] data) {
        int length = data.length;
        // The caller must have sized out to hold 2 + length bytes from offset on.
        if (length >= 65536) {
            throw new IllegalArgumentException("UnderlyingConnection cannot append data with length over 65535.");
        } else {
            // For example, length 300 is written as 0x01 then 0x2C; zero-length data writes only
            // these two bytes.
            out[offset++] = (byte) (length >> 8 & 255);
            out[offset++] = (byte) (length & 255);
            if (length > 0) {
                System.arraycopy(data, 0, out, offset, length);
                offset += length;
            }
            return offset;
        }
    }

    /**
     * ProtocolFactory.createProtocol maps this id back to an instance: 1 for plain, 2 for gzip.
     */
    public abstract int getId();

    public abstract byte[] encode(JSONObject header, byte[] message);

    public abstract byte[] decode(JSONObject headerJson, byte[] raw);

    public abstract int getMaxLength();

    public interface Compressor {
        byte[] compress(byte[] decoded);
    }

    public interface Decompressor {
        byte[] decompress(byte[] encoded);
    }
}
