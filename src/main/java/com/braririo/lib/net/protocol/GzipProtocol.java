/*
 * Frames a JSON header followed by a gzip-compressed payload, and inflates such a payload back
 * with a cap on its size. encode compresses the payload through the nested compressor and stores
 * the compressed size in the header as "content-length". It then writes the header with a two-byte
 * length prefix and appends the compressed bytes without a prefix. decode depends on that
 * "content-length" value to know how many of the given bytes to inflate. Both nested codecs are
 * handed to the Protocol constructor, and their failures surface as empty arrays rather than
 * exceptions.
 */
package com.braririo.lib.net.protocol;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class GzipProtocol extends Protocol {
    /**
     * 204800 is 200 × 1024 bytes; it caps the inflated output in GzipDecompressor and is also what
     * getMaxLength reports.
     */
    private static final int MAX_LENGTH = 204800;

    /**
     * Package-private, so the shown code obtains instances through
     * ProtocolFactory.createProtocol(2).
     */
    GzipProtocol() {
        super(new GzipProtocol.GzipCompressor(), new GzipProtocol.GzipDecompressor());
    }

    @Override
    public int getMaxLength() {
        return MAX_LENGTH;
    }

    @Override
    public int getId() {
        // Matches case 2 in ProtocolFactory.createProtocol and is the value writeNegotiation
        // stores under "protocol".
        return 2;
    }

    @Override
    public byte[] encode(JSONObject header, byte[] payload) {
        byte[] encoded = this.compressor.compress(payload);
        Log.v("aaaa", "encodeData:　" + encoded.length);

        try {
            // The compressed bytes carry no length prefix of their own, so this header field is
            // the only record of where they end. Note that it changes the caller's header object.
            header.put("content-length", encoded.length);
        } catch (JSONException e) {
            e.printStackTrace();
            // Callers receive null rather than a frame when the header cannot be updated.
            return null;
        }

        byte[] b = header.toString().getBytes();
        // The buffer holds a two-byte prefix, then the header, then the compressed data; for
        // example a 30-byte header and 100 compressed bytes give 132. Only the header is bound by
        // the 65535 limit of appendLengthPrefixed.
        byte[] ret = new byte[encoded.length + 2 + b.length];
        int offset = 0;
        // The returned offset, 2 + b.length, is where the compressed bytes start.
        offset = appendLengthPrefixed(ret, 0, b);
        System.arraycopy(encoded, 0, ret, offset, encoded.length);
        return ret;
    }

    @Override
    public byte[] decode(JSONObject headerJson, byte[] raw) {
        int len = headerJson.optInt("content-length");
        // raw must begin at the compressed bytes, such as getTrailing returns for a frame built by
        // encode. A missing field reads as 0 through optInt and gives an empty result, as does a
        // length larger than what arrived.
        if (len <= 0 || len > raw.length) {
            return new byte[0];
        }
        // Any bytes after the first len are ignored.
        return this.decompressor.decompress(Arrays.copyOfRange(raw, 0, len));
    }

    public static class GzipDecompressor implements Decompressor {
        public GzipDecompressor() {
        }

        @Override
        public byte[] decompress(byte[] encoded) {
            // Each nested try/finally closes one stream, innermost first. If the body failed, a
            // failure from close is attached to it as suppressed instead of replacing it.
            try {
                ByteArrayInputStream i = new ByteArrayInputStream(encoded);
                Throwable result1 = null;

                byte[] decompressed;
                try {
                    ByteArrayOutputStream o = new ByteArrayOutputStream();
                    Throwable result = null;

                    try {
                        GZIPInputStream gz = new GZIPInputStream(i);
                        Throwable result2 = null;

                        try {
                            byte[] buffer = new byte[1024];

                            int n;
                            while ((n = gz.read(buffer)) != -1) {
                                // Comparing against the remaining room avoids adding the sizes,
                                // and output of exactly MAX_LENGTH is still accepted. For example,
                                // with 204000 bytes already written a 1024-byte read exceeds the
                                // remaining 800 and stops decoding.
                                if (n > MAX_LENGTH - o.size()) {
                                    throw new IOException("Decompressed data exceeds " + MAX_LENGTH + " bytes.");
                                }
                                o.write(buffer, 0, n);
                            }

                            decompressed = o.toByteArray();
                        } catch (Throwable t) {
                            result2 = t;
                            throw t;
                        } finally {
                            if (gz != null) {
                                if (result2 != null) {
                                    try {
                                        gz.close();
                                    } catch (Throwable closeError) {
                                        result2.addSuppressed(closeError);
                                    }
                                } else {
                                    gz.close();
                                }
                            }

                        }
                    } catch (Throwable t) {
                        result = t;
                        throw t;
                    } finally {
                        if (o != null) {
                            if (result != null) {
                                try {
                                    o.close();
                                } catch (Throwable closeError) {
                                    result.addSuppressed(closeError);
                                }
                            } else {
                                o.close();
                            }
                        }

                    }
                } catch (Throwable t) {
                    result1 = t;
                    throw t;
                } finally {
                    if (i != null) {
                        if (result1 != null) {
                            try {
                                i.close();
                            } catch (Throwable closeError) {
                                result1.addSuppressed(closeError);
                            }
                        } else {
                            i.close();
                        }
                    }

                }

                return decompressed;
            } catch (IOException e) {
                e.printStackTrace();
                // Corrupt gzip data and oversized output both end here, so callers see the same
                // empty array as for empty input.
                return new byte[0];
            }
        }
    }

    public static class GzipCompressor implements Compressor {
        public GzipCompressor() {
        }

        @Override
        public byte[] compress(byte[] decoded) {
            Log.v("aaaa", "decoded:　" + decoded.length);

            try {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                Throwable result1 = null;

                byte[] compressed;
                try {
                    GZIPOutputStream out = new GZIPOutputStream(b);
                    Throwable result = null;

                    try {
                        out.write(decoded);
                        out.finish();
                        out.close();
                        // Closing a ByteArrayOutputStream has no effect, so toByteArray still
                        // returns every byte, including the gzip trailer written by finish.
                        b.close();
                        compressed = b.toByteArray();
                    } catch (Throwable t) {
                        result = t;
                        throw t;
                    } finally {
                        if (out != null) {
                            if (result != null) {
                                try {
                                    out.close();
                                } catch (Throwable closeError) {
                                    result.addSuppressed(closeError);
                                }
                            } else {
                                out.close();
                            }
                        }

                    }
                } catch (Throwable t) {
                    result1 = t;
                    throw t;
                } finally {
                    if (b != null) {
                        if (result1 != null) {
                            try {
                                b.close();
                            } catch (Throwable closeError) {
                                result1.addSuppressed(closeError);
                            }
                        } else {
                            b.close();
                        }
                    }

                }

                return compressed;
            } catch (IOException e) {
                e.printStackTrace();
                // On failure the result is an empty array, so encode writes content-length 0,
                // which decode turns back into an empty array.
                return new byte[0];
            }
        }
    }
}
