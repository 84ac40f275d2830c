/*
 * Static checks on scanned codes; isValidCode accepts only a non-null string exactly 11 characters
 * long.
 */
package com.braririo.android.microcoding_air.microcoding.scanqr;

/**
 * Utility class to validate scanqr code.
 */

public class ScanQRUtils {
    public static boolean isValidCode(String code) {
        if (code == null || code.length() != 11) {
            return false;
        }
        return true;
    }

    public static boolean isAllowed(String code) {
        return true;
    }
}
