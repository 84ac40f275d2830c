/*
 * Stand-in for Blockly for Android's com.google.blockly.model.Input (the library is not served by
 * any registry). Only the members this project calls.
 */
package com.google.blockly.model;

import java.util.List;

/**
 * A row of fields on a block; a statement input also holds a connection for a nested chain.
 */
public final class Input {
    private final String mName;
    private final List<Field> mFields;
    private final Connection mConnection;

    Input(String name, List<Field> fields, Connection connection) {
        mName = name;
        mFields = fields;
        mConnection = connection;
    }

    public String getName() {
        return mName;
    }

    public List<Field> getFields() {
        return mFields;
    }

    /**
     * @return the statement connection, or null for a plain row of fields.
     */
    public Connection getConnection() {
        return mConnection;
    }
}
