/*
 * Deprecated generic contract for storing objects of type U, where every add, delete, query and
 * modify returns an RxJava Observable and single lookups go by project id.
 */
package com.braririo.android.microcoding_air.data.database;

import io.reactivex.Observable;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;

@Deprecated
public interface DataService<U> {

    Observable<Object> addAllFromJson(InputStream json);

    Observable<U> add(U obj);

    Observable<Object> addAll(Collection<U> collection);

    Observable<Boolean> delete(U obj);

    Observable<Boolean> deleteAll();

    Observable<List<U>> queryAll();

    Observable<U> query(String projectId);

    Observable<U> modify(U orgObj, U newObj);
}
