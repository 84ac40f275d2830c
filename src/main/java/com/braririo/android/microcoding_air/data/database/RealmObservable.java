/*
 * Wraps a query function that takes a Realm into an RxJava Observable, with factories for four
 * result shapes: a single RealmObject, any value, a RealmList or RealmResults. Each factory passes
 * Observable.create an anonymous ObservableOnSubscribeRealm whose get applies the supplied
 * function to the Realm that the base class hands it. Overloads that take a realmName pass it to
 * the base constructor, and the others use its no-argument constructor. Observable.create runs its
 * source once per subscriber, so the function is not called until subscription and is called again
 * for each new subscriber.
 */
package com.braririo.android.microcoding_air.data.database;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;

public class RealmObservable {

    /**
     * Private, so the class only holds static factories.
     */
    private RealmObservable() {
    }

    public static <T extends RealmObject> Observable<T> object(final Function<Realm, T> function) {
        return Observable.create(new ObservableOnSubscribeRealm<T>() {
            @Override
            public T get(Realm realm) throws Exception {
                // get declares throws Exception, so any exception from the function leaves get
                // unchanged.
                return function.apply(realm);
            }
        });
    }

    public static <T extends RealmObject> Observable<T> object(final String realmName,
                                                               final Function<Realm, T> function) {
        return Observable.create(new ObservableOnSubscribeRealm<T>(realmName) {
            @Override
            public T get(Realm realm) throws Exception {
                return function.apply(realm);
            }
        });
    }

    /**
     * Unlike the other factories, T has no RealmObject bound, so the function may return a plain
     * value such as a count; only a named-realm form exists.
     */
    public static <T> Observable<T> generalObject(final String realmName,
                                                  final Function<Realm, T> function) {
        return Observable.create(new ObservableOnSubscribeRealm<T>(realmName) {
            @Override
            public T get(Realm realm) throws Exception {
                return function.apply(realm);
            }
        });
    }

    public static <T extends RealmObject> Observable<RealmList<T>> list(
            final Function<Realm, RealmList<T>> function) {
        return Observable.create(new ObservableOnSubscribeRealm<RealmList<T>>() {
            @Override
            public RealmList<T> get(Realm realm) throws Exception {
                return function.apply(realm);
            }
        });
    }

    public static <T extends RealmObject> Observable<RealmList<T>> list(final String realmName,
                                                          final Function<Realm, RealmList<T>> function) {
        return Observable.create(new ObservableOnSubscribeRealm<RealmList<T>>(realmName) {
            @Override
            public RealmList<T> get(Realm realm) throws Exception {
                return function.apply(realm);
            }
        });
    }

    /**
     * Same wiring as list, but for query results.
     */
    public static <T extends RealmObject> Observable<RealmResults<T>> results(
            final Function<Realm, RealmResults<T>> function) {
        return Observable.create(new ObservableOnSubscribeRealm<RealmResults<T>>() {
            @Override
            public RealmResults<T> get(Realm realm) throws Exception {
                return function.apply(realm);
            }
        });
    }

    public static <T extends RealmObject> Observable<RealmResults<T>> results(final String realmName,
                                                                final Function<Realm, RealmResults<T>> function) {
        return Observable.create(new ObservableOnSubscribeRealm<RealmResults<T>>(realmName) {
            @Override
            public RealmResults<T> get(Realm realm) throws Exception {
                return function.apply(realm);
            }
        });
    }
}
