package com.braririo.android.microcoding_air.data.database;

import io.realm.s;
import io.realm.t;

import java.util.Date;

/**
 * Each method replaces mRealmQuery with the value returned by the call and then returns this. One
 * instance therefore builds up the whole chain, and getRealmQuery returns the latest query. If the
 * assignment were dropped, a clause would be lost whenever the call returns a different object.
 */
class ConditionImpl<R extends s> implements Condition {

    private t<R> mRealmQuery;

    /**
     * realmQuery must not be null, because every method dereferences it.
     */
    ConditionImpl(t<R> realmQuery) {
        mRealmQuery = realmQuery;
    }

    @Override
    public Condition beginGroup() {
        mRealmQuery = mRealmQuery.a();
        return this;
    }

    @Override
    public Condition endGroup() {

        mRealmQuery = mRealmQuery.b();

        return this;
    }

    @Override
    public Condition between(String fieldName, int from, int to) {

        mRealmQuery = mRealmQuery.a(fieldName, from, to);

        return this;
    }

    @Override
    public Condition between(String fieldName, long from, long to) {

        mRealmQuery = mRealmQuery.a(fieldName, from, to);

        return this;
    }

    @Override
    public Condition between(String fieldName, float from, float to) {

        mRealmQuery = mRealmQuery.a(fieldName, from, to);

        return this;
    }

    @Override
    public Condition between(String fieldName, double from, double to) {

        mRealmQuery = mRealmQuery.a(fieldName, from, to);

        return this;
    }

    @Override
    public Condition between(String fieldName, Date from, Date to) {

        // The Date overloads route to different letters than the numeric ones. For example,
        // greaterThan(Date) uses c, which the numeric lessThan also uses, and only the argument
        // type keeps them apart.
        mRealmQuery = mRealmQuery.a(fieldName, from, to);

        return this;
    }

    @Override
    public Condition equalTo(String fieldName, Boolean value) {

        // equalTo takes boxed values while greaterThan takes primitives, yet both call a. The
        // static type Integer versus int is what picks the overload. Changing a parameter type
        // here would silently build a different condition.
        mRealmQuery = mRealmQuery.a(fieldName, value);

        return this;
    }

    @Override
    public Condition equalTo(String fieldName, Byte value) {

        mRealmQuery = mRealmQuery.a(fieldName, value);

        return this;
    }

    @Override
    public Condition equalTo(String fieldName, byte[] value) {

        mRealmQuery = mRealmQuery.a(fieldName, value);

        return this;
    }

    @Override
    public Condition equalTo(String fieldName, Short value) {

        mRealmQuery = mRealmQuery.a(fieldName, value);

        return this;
    }

    @Override
    public Condition equalTo(String fieldName, Integer value) {

        mRealmQuery = mRealmQuery.a(fieldName, value);

        return this;
    }

    @Override
    public Condition equalTo(String fieldName, Long value) {

        mRealmQuery = mRealmQuery.a(fieldName, value);

        return this;
    }

    @Override
    public Condition equalTo(String fieldName, Float value) {

        mRealmQuery = mRealmQuery.a(fieldName, value);

        return this;
    }

    @Override
    public Condition equalTo(String fieldName, Double value) {

        mRealmQuery = mRealmQuery.a(fieldName, value);

        return this;
    }

    @Override
    public Condition equalTo(String fieldName, Date value) {

        mRealmQuery = mRealmQuery.a(fieldName, value);

        return this;
    }

    @Override
    public Condition equalTo(String fieldName, String value) {

        mRealmQuery = mRealmQuery.a(fieldName, value);

        return this;
    }

    @Override
    public Condition greaterThan(String fieldName, int value) {

        mRealmQuery = mRealmQuery.a(fieldName, value);

        return this;
    }

    @Override
    public Condition greaterThan(String fieldName, long value) {

        mRealmQuery = mRealmQuery.a(fieldName, value);

        return this;
    }

    @Override
    public Condition greaterThan(String fieldName, float value) {

        mRealmQuery = mRealmQuery.a(fieldName, value);

        return this;
    }

    @Override
    public Condition greaterThan(String fieldName, double value) {

        mRealmQuery = mRealmQuery.a(fieldName, value);

        return this;
    }

    @Override
    public Condition greaterThan(String fieldName, Date value) {

        mRealmQuery = mRealmQuery.c(fieldName, value);

        return this;
    }

    @Override
    public Condition greaterThanOrEqualTo(String fieldName, int value) {

        // This shares b with notEqualTo. The primitive int, rather than Integer, selects the
        // overload.
        mRealmQuery = mRealmQuery.b(fieldName, value);

        return this;
    }

    @Override
    public Condition greaterThanOrEqualTo(String fieldName, long value) {

        mRealmQuery = mRealmQuery.b(fieldName, value);

        return this;
    }

    @Override
    public Condition greaterThanOrEqualTo(String fieldName, float value) {

        mRealmQuery = mRealmQuery.b(fieldName, value);

        return this;
    }

    @Override
    public Condition greaterThanOrEqualTo(String fieldName, double value) {

        mRealmQuery = mRealmQuery.b(fieldName, value);

        return this;
    }

    @Override
    public Condition greaterThanOrEqualTo(String fieldName, Date value) {

        mRealmQuery = mRealmQuery.d(fieldName, value);

        return this;
    }

    @Override
    public Condition lessThan(String fieldName, int value) {

        mRealmQuery = mRealmQuery.c(fieldName, value);

        return this;
    }

    @Override
    public Condition lessThan(String fieldName, long value) {

        mRealmQuery = mRealmQuery.c(fieldName, value);

        return this;
    }

    @Override
    public Condition lessThan(String fieldName, float value) {

        mRealmQuery = mRealmQuery.c(fieldName, value);

        return this;
    }

    @Override
    public Condition lessThan(String fieldName, double value) {

        mRealmQuery = mRealmQuery.c(fieldName, value);

        return this;
    }

    @Override
    public Condition lessThan(String fieldName, Date value) {

        mRealmQuery = mRealmQuery.e(fieldName, value);

        return this;
    }

    @Override
    public Condition lessThanOrEqualTo(String fieldName, int value) {

        mRealmQuery = mRealmQuery.d(fieldName, value);

        return this;
    }

    @Override
    public Condition lessThanOrEqualTo(String fieldName, long value) {

        mRealmQuery = mRealmQuery.d(fieldName, value);

        return this;
    }

    @Override
    public Condition lessThanOrEqualTo(String fieldName, float value) {

        mRealmQuery = mRealmQuery.d(fieldName, value);

        return this;
    }

    @Override
    public Condition lessThanOrEqualTo(String fieldName, double value) {

        mRealmQuery = mRealmQuery.d(fieldName, value);

        return this;
    }

    @Override
    public Condition lessThanOrEqualTo(String fieldName, Date value) {

        mRealmQuery = mRealmQuery.f(fieldName, value);

        return this;
    }

    @Override
    public Condition not() {

        mRealmQuery = mRealmQuery.d();

        return this;
    }

    @Override
    public Condition notEqualTo(String fieldName, Boolean value) {

        // This shares b with greaterThanOrEqualTo. Keep the boxed parameter type so that overload
        // resolution does not change.
        mRealmQuery = mRealmQuery.b(fieldName, value);

        return this;
    }

    @Override
    public Condition notEqualTo(String fieldName, Byte value) {

        mRealmQuery = mRealmQuery.b(fieldName, value);

        return this;
    }

    @Override
    public Condition notEqualTo(String fieldName, byte[] value) {

        mRealmQuery = mRealmQuery.b(fieldName, value);

        return this;
    }

    @Override
    public Condition notEqualTo(String fieldName, Short value) {

        mRealmQuery = mRealmQuery.b(fieldName, value);

        return this;
    }

    @Override
    public Condition notEqualTo(String fieldName, Integer value) {

        mRealmQuery = mRealmQuery.b(fieldName, value);

        return this;
    }

    @Override
    public Condition notEqualTo(String fieldName, Long value) {

        mRealmQuery = mRealmQuery.b(fieldName, value);

        return this;
    }

    @Override
    public Condition notEqualTo(String fieldName, Float value) {

        mRealmQuery = mRealmQuery.b(fieldName, value);

        return this;
    }

    @Override
    public Condition notEqualTo(String fieldName, Double value) {

        mRealmQuery = mRealmQuery.b(fieldName, value);

        return this;
    }

    @Override
    public Condition notEqualTo(String fieldName, Date value) {

        mRealmQuery = mRealmQuery.b(fieldName, value);

        return this;
    }

    @Override
    public Condition notEqualTo(String fieldName, String value) {

        mRealmQuery = mRealmQuery.b(fieldName, value);

        return this;
    }


    @Override
    public Condition or() {

        mRealmQuery = mRealmQuery.c();

        return this;
    }

    /**
     * Returns the query with every clause added through this instance so far.
     */
    public t<R> getRealmQuery() {

        return mRealmQuery;
    }
}
