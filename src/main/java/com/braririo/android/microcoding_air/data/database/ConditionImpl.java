/*
 * Implements Condition by forwarding every call to a wrapped Realm query method of the same name
 * and storing the returned query back into its one field. Each method returns this, so a chain of
 * Condition calls keeps adding predicates to that single query. getRealmQuery hands the finished
 * query back to code in this package that knows the model type. Predicates chain with AND unless
 * or() sits between them, and beginGroup/endGroup act as parentheses, following RealmQuery's own
 * rules.
 */
package com.braririo.android.microcoding_air.data.database;

import io.realm.RealmModel;
import io.realm.RealmQuery;

import java.util.Date;

/**
 * The model type R appears only in the field, the constructor and getRealmQuery; callers holding
 * just the Condition interface never see a Realm type.
 */
class ConditionImpl<R extends RealmModel> implements Condition {

    /**
     * Mutable and reassigned by every builder method; as the only state, it makes each instance
     * describe one query, and every call on the instance keeps adding to it.
     */
    private RealmQuery<R> mRealmQuery;

    /**
     * Package-private, so only code in this package can wrap a query; the given query is used as
     * is, and any predicates it already holds stay in front of those added here.
     */
    ConditionImpl(RealmQuery<R> realmQuery) {
        mRealmQuery = realmQuery;
    }

    @Override
    public Condition beginGroup() {
        // Storing the return value rather than ignoring it keeps this wrapper pointing at whatever
        // query object the call yields, so later calls build on it; the same pattern repeats in
        // every method below.
        mRealmQuery = mRealmQuery.beginGroup();
        return this;
    }

    @Override
    public Condition endGroup() {

        // Closes the group opened by the latest unmatched beginGroup; for example
        // beginGroup().equalTo(a,1).or().equalTo(b,2).endGroup().equalTo(c,3) filters on (a == 1
        // OR b == 2) AND c == 3.
        mRealmQuery = mRealmQuery.endGroup();

        return this;
    }

    @Override
    public Condition between(String fieldName, int from, int to) {

        // The int, long, float, double and Date overloads differ only in the value type handed to
        // RealmQuery; checking that fieldName exists and matches that type is left to RealmQuery.
        mRealmQuery = mRealmQuery.between(fieldName, from, to);

        return this;
    }

    @Override
    public Condition between(String fieldName, long from, long to) {

        mRealmQuery = mRealmQuery.between(fieldName, from, to);

        return this;
    }

    @Override
    public Condition between(String fieldName, float from, float to) {

        mRealmQuery = mRealmQuery.between(fieldName, from, to);

        return this;
    }

    @Override
    public Condition between(String fieldName, double from, double to) {

        mRealmQuery = mRealmQuery.between(fieldName, from, to);

        return this;
    }

    @Override
    public Condition between(String fieldName, Date from, Date to) {

        mRealmQuery = mRealmQuery.between(fieldName, from, to);

        return this;
    }

    @Override
    public Condition equalTo(String fieldName, Boolean value) {

        // Boxed values such as this Boolean are passed on unchanged, null included, so how a null
        // compares is decided by RealmQuery.
        mRealmQuery = mRealmQuery.equalTo(fieldName, value);

        return this;
    }

    @Override
    public Condition equalTo(String fieldName, Byte value) {

        mRealmQuery = mRealmQuery.equalTo(fieldName, value);

        return this;
    }

    @Override
    public Condition equalTo(String fieldName, byte[] value) {

        mRealmQuery = mRealmQuery.equalTo(fieldName, value);

        return this;
    }

    @Override
    public Condition equalTo(String fieldName, Short value) {

        mRealmQuery = mRealmQuery.equalTo(fieldName, value);

        return this;
    }

    @Override
    public Condition equalTo(String fieldName, Integer value) {

        mRealmQuery = mRealmQuery.equalTo(fieldName, value);

        return this;
    }

    @Override
    public Condition equalTo(String fieldName, Long value) {

        mRealmQuery = mRealmQuery.equalTo(fieldName, value);

        return this;
    }

    @Override
    public Condition equalTo(String fieldName, Float value) {

        mRealmQuery = mRealmQuery.equalTo(fieldName, value);

        return this;
    }

    @Override
    public Condition equalTo(String fieldName, Double value) {

        mRealmQuery = mRealmQuery.equalTo(fieldName, value);

        return this;
    }

    @Override
    public Condition equalTo(String fieldName, Date value) {

        mRealmQuery = mRealmQuery.equalTo(fieldName, value);

        return this;
    }

    @Override
    public Condition equalTo(String fieldName, String value) {

        // No Case argument is passed, so RealmQuery's default case handling applies to this String
        // comparison.
        mRealmQuery = mRealmQuery.equalTo(fieldName, value);

        return this;
    }

    @Override
    public Condition greaterThan(String fieldName, int value) {

        // Strict comparison: a record whose field equals value is excluded, which the OrEqualTo
        // variants below include; for example greaterThan(f, 5) drops 5 while
        // greaterThanOrEqualTo(f, 5) keeps it.
        mRealmQuery = mRealmQuery.greaterThan(fieldName, value);

        return this;
    }

    @Override
    public Condition greaterThan(String fieldName, long value) {

        mRealmQuery = mRealmQuery.greaterThan(fieldName, value);

        return this;
    }

    @Override
    public Condition greaterThan(String fieldName, float value) {

        mRealmQuery = mRealmQuery.greaterThan(fieldName, value);

        return this;
    }

    @Override
    public Condition greaterThan(String fieldName, double value) {

        mRealmQuery = mRealmQuery.greaterThan(fieldName, value);

        return this;
    }

    @Override
    public Condition greaterThan(String fieldName, Date value) {

        mRealmQuery = mRealmQuery.greaterThan(fieldName, value);

        return this;
    }

    @Override
    public Condition greaterThanOrEqualTo(String fieldName, int value) {

        mRealmQuery = mRealmQuery.greaterThanOrEqualTo(fieldName, value);

        return this;
    }

    @Override
    public Condition greaterThanOrEqualTo(String fieldName, long value) {

        mRealmQuery = mRealmQuery.greaterThanOrEqualTo(fieldName, value);

        return this;
    }

    @Override
    public Condition greaterThanOrEqualTo(String fieldName, float value) {

        mRealmQuery = mRealmQuery.greaterThanOrEqualTo(fieldName, value);

        return this;
    }

    @Override
    public Condition greaterThanOrEqualTo(String fieldName, double value) {

        mRealmQuery = mRealmQuery.greaterThanOrEqualTo(fieldName, value);

        return this;
    }

    @Override
    public Condition greaterThanOrEqualTo(String fieldName, Date value) {

        mRealmQuery = mRealmQuery.greaterThanOrEqualTo(fieldName, value);

        return this;
    }

    @Override
    public Condition lessThan(String fieldName, int value) {

        mRealmQuery = mRealmQuery.lessThan(fieldName, value);

        return this;
    }

    @Override
    public Condition lessThan(String fieldName, long value) {

        mRealmQuery = mRealmQuery.lessThan(fieldName, value);

        return this;
    }

    @Override
    public Condition lessThan(String fieldName, float value) {

        mRealmQuery = mRealmQuery.lessThan(fieldName, value);

        return this;
    }

    @Override
    public Condition lessThan(String fieldName, double value) {

        mRealmQuery = mRealmQuery.lessThan(fieldName, value);

        return this;
    }

    @Override
    public Condition lessThan(String fieldName, Date value) {

        mRealmQuery = mRealmQuery.lessThan(fieldName, value);

        return this;
    }

    @Override
    public Condition lessThanOrEqualTo(String fieldName, int value) {

        mRealmQuery = mRealmQuery.lessThanOrEqualTo(fieldName, value);

        return this;
    }

    @Override
    public Condition lessThanOrEqualTo(String fieldName, long value) {

        mRealmQuery = mRealmQuery.lessThanOrEqualTo(fieldName, value);

        return this;
    }

    @Override
    public Condition lessThanOrEqualTo(String fieldName, float value) {

        mRealmQuery = mRealmQuery.lessThanOrEqualTo(fieldName, value);

        return this;
    }

    @Override
    public Condition lessThanOrEqualTo(String fieldName, double value) {

        mRealmQuery = mRealmQuery.lessThanOrEqualTo(fieldName, value);

        return this;
    }

    @Override
    public Condition lessThanOrEqualTo(String fieldName, Date value) {

        mRealmQuery = mRealmQuery.lessThanOrEqualTo(fieldName, value);

        return this;
    }

    @Override
    public Condition not() {

        // Negates what follows it, one predicate or a group;
        // not().beginGroup().equalTo(a,1).or().equalTo(b,2).endGroup() keeps records where neither
        // a == 1 nor b == 2.
        mRealmQuery = mRealmQuery.not();

        return this;
    }

    @Override
    public Condition notEqualTo(String fieldName, Boolean value) {

        mRealmQuery = mRealmQuery.notEqualTo(fieldName, value);

        return this;
    }

    @Override
    public Condition notEqualTo(String fieldName, Byte value) {

        mRealmQuery = mRealmQuery.notEqualTo(fieldName, value);

        return this;
    }

    @Override
    public Condition notEqualTo(String fieldName, byte[] value) {

        mRealmQuery = mRealmQuery.notEqualTo(fieldName, value);

        return this;
    }

    @Override
    public Condition notEqualTo(String fieldName, Short value) {

        mRealmQuery = mRealmQuery.notEqualTo(fieldName, value);

        return this;
    }

    @Override
    public Condition notEqualTo(String fieldName, Integer value) {

        mRealmQuery = mRealmQuery.notEqualTo(fieldName, value);

        return this;
    }

    @Override
    public Condition notEqualTo(String fieldName, Long value) {

        mRealmQuery = mRealmQuery.notEqualTo(fieldName, value);

        return this;
    }

    @Override
    public Condition notEqualTo(String fieldName, Float value) {

        mRealmQuery = mRealmQuery.notEqualTo(fieldName, value);

        return this;
    }

    @Override
    public Condition notEqualTo(String fieldName, Double value) {

        mRealmQuery = mRealmQuery.notEqualTo(fieldName, value);

        return this;
    }

    @Override
    public Condition notEqualTo(String fieldName, Date value) {

        mRealmQuery = mRealmQuery.notEqualTo(fieldName, value);

        return this;
    }

    @Override
    public Condition notEqualTo(String fieldName, String value) {

        mRealmQuery = mRealmQuery.notEqualTo(fieldName, value);

        return this;
    }


    @Override
    public Condition or() {

        // Without this call, adjacent predicates combine with AND; equalTo(a,1).or().equalTo(b,2)
        // matches records with either value.
        mRealmQuery = mRealmQuery.or();

        return this;
    }

    /**
     * The read-out point of the builder: call it once the chain is complete, so the returned query
     * holds every predicate added.
     */
    public RealmQuery<R> getRealmQuery() {

        return mRealmQuery;
    }
}
