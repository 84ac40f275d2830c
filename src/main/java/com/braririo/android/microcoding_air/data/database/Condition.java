/*
 * Describes a fluent query filter over named fields: each comparison, grouping or logic call
 * returns a Condition, so calls chain and one filter is built by calling methods in sequence.
 * Comparisons take the field name as a String plus a typed value. Range operators exist for
 * numbers and Date, while equality also covers Boolean, String and byte arrays. Builder lets code
 * receive a Condition, add predicates to it and hand it back.
 */
package com.braririo.android.microcoding_air.data.database;

import java.util.Date;

/**
 * DB query condition wrapper
 */
public interface Condition {

    Condition between(String fieldName, int from, int to);

    Condition between(String fieldName, long from, long to);

    Condition between(String fieldName, float from, float to);

    Condition between(String fieldName, double from, double to);

    Condition between(String fieldName, Date from, Date to);

    /**
     * Equality and inequality use boxed types, so a null value can be passed; the interface itself
     * puts no rule on it.
     */
    Condition equalTo(String fieldName, Boolean value);

    Condition equalTo(String fieldName, Byte value);

    Condition equalTo(String fieldName, byte[] value);

    Condition equalTo(String fieldName, Short value);

    Condition equalTo(String fieldName, Integer value);

    Condition equalTo(String fieldName, Long value);

    Condition equalTo(String fieldName, Float value);

    Condition equalTo(String fieldName, Double value);

    Condition equalTo(String fieldName, Date value);

    Condition equalTo(String fieldName, String value);

    /**
     * Ordering comparisons have no Boolean, String or byte-array overloads, unlike equalTo.
     */
    Condition greaterThan(String fieldName, int value);

    Condition greaterThan(String fieldName, long value);

    Condition greaterThan(String fieldName, float value);

    Condition greaterThan(String fieldName, double value);

    Condition greaterThan(String fieldName, Date value);

    Condition greaterThanOrEqualTo(String fieldName, int value);

    Condition greaterThanOrEqualTo(String fieldName, long value);

    Condition greaterThanOrEqualTo(String fieldName, float value);

    Condition greaterThanOrEqualTo(String fieldName, double value);

    Condition greaterThanOrEqualTo(String fieldName, Date value);

    Condition lessThan(String fieldName, int value);

    Condition lessThan(String fieldName, long value);

    Condition lessThan(String fieldName, float value);

    Condition lessThan(String fieldName, double value);

    Condition lessThan(String fieldName, Date value);

    Condition lessThanOrEqualTo(String fieldName, int value);

    Condition lessThanOrEqualTo(String fieldName, long value);

    Condition lessThanOrEqualTo(String fieldName, float value);

    Condition lessThanOrEqualTo(String fieldName, double value);

    Condition lessThanOrEqualTo(String fieldName, Date value);

    Condition not();

    Condition notEqualTo(String fieldName, Boolean value);

    Condition notEqualTo(String fieldName, Byte value);

    Condition notEqualTo(String fieldName, byte[] value);

    Condition notEqualTo(String fieldName, Short value);

    Condition notEqualTo(String fieldName, Integer value);

    Condition notEqualTo(String fieldName, Long value);

    Condition notEqualTo(String fieldName, Float value);

    Condition notEqualTo(String fieldName, Double value);

    Condition notEqualTo(String fieldName, Date value);

    Condition notEqualTo(String fieldName, String value);

    /**
     * beginGroup and endGroup bracket the calls between them; each beginGroup needs a matching
     * endGroup later in the chain.
     */
    Condition beginGroup();

    Condition endGroup();

    Condition or();

    interface Builder {
        /**
         * setup receives a Condition, adds to it and returns the result, so the caller can
         * continue the chain on the returned value.
         */
        Condition setup(Condition condition);
    }
}
