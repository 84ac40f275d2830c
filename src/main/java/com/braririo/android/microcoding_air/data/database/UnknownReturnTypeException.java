/*
 * Checked exception that carries only a message, which goes unchanged to Exception.
 */
package com.braririo.android.microcoding_air.data.database;

public class UnknownReturnTypeException extends Exception {

    public UnknownReturnTypeException(String message) {
        super(message);
    }
}
