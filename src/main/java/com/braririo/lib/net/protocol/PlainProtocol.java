/*
 * Frames a JSON header and an uncompressed payload as two consecutive blocks, each with its own
 * two-byte length prefix. The pass-through codecs return their input unchanged.
 */
package com.braririo.lib.net.protocol;

import java.util.Arrays;

import org.json.JSONObject;

public class PlainProtocol extends Protocol {
    PlainProtocol() {
        super(new PlainProtocol.PassThroughCompressor(), new PassThroughDecompressor());
    }

    @Override
    public int getMaxLength() {
        return '\uffff';
    }

    @Override
    public int getId() {
        return 1;
    }

    @Override
    public byte[] encode(JSONObject header, byte[] payload) {
        byte[] b = header.toString().getBytes();
        // Reserves room for two prefixes; a payload of 65536 bytes or more makes
        // appendLengthPrefixed throw IllegalArgumentException.
        byte[] ret = new byte[payload.length + b.length + 2 + 2];
        int offset = 0;
        offset = appendLengthPrefixed(ret, offset, b);
        appendLengthPrefixed(ret, offset, payload);
        return ret;
    }

    @Override
    public byte[] decode(JSONObject headerJson, byte[] raw) {
        int len = readLength(raw, 0);
        // The header argument is unused, and raw must start at the payload's own prefix. For
        // example, {0,3,'a','b','c'} yields "abc"; if the prefix claims more bytes than exist,
        // copyOfRange pads the result with zeros.
        return Arrays.copyOfRange(raw, 2, 2 + len);
    }

    public static class PassThroughDecompressor implements Decompressor {
        public PassThroughDecompressor() {
        }

        @Override
        public byte[] decompress(byte[] encoded) {
            return encoded;
        }
    }

    public static class PassThroughCompressor implements Compressor {
        public PassThroughCompressor() {
        }

        @Override
        public byte[] compress(byte[] decoded) {
            return decoded;
        }
    }
}
