/*
 * Declares typed, Observable-based data access: where picks an Accessor for a class, and its add,
 * update, query, count, JSON import and delete methods each return an Observable that callers
 * subscribe to for the outcome.
 */
package com.braririo.android.microcoding_air.data.database;

import io.reactivex.Observable;

import java.io.InputStream;
import java.util.List;

public interface RxDataStore {
    <U> Accessor<U> where(Class<U> clazz);

    interface Accessor<U> {
        Observable<U> add(U source);

        Observable<List<U>> addAll(List<U> source);

        Observable<U> update(U source);

        Observable<U> findFirst(Condition.Builder query);

        Observable<List<U>> findAll(Condition.Builder query);

        Observable<Long> count(Condition.Builder query);

        Observable<Object> addAllFromJson(InputStream jsonFile);

        Observable<Boolean> deleteAll(Condition.Builder whereConditions);

        Observable<Boolean> deleteFirst(Condition.Builder whereConditions);
    }
}
