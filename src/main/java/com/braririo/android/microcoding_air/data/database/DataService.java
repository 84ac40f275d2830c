package com.braririo.android.microcoding_air.data.database;

import io.reactivex.h;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;

/**
 * U is the stored type, and query looks up a single entry by projectId.
 */
@Deprecated
public interface DataService<U> {

    h<Object> addAllFromJson(InputStream json);

    h<U> add(U obj);

    h<Object> addAll(Collection<U> collection);

    h<Boolean> delete(U obj);

    h<Boolean> deleteAll();

    h<List<U>> queryAll();

    h<U> query(String projectId);

    h<U> modify(U orgObj, U newObj);
}
