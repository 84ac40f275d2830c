/*
 * Runs a Realm query inside a write transaction for each subscription and forwards the outcome to
 * an RxJava emitter. subscribe opens the Realm file named by the given mapping, builds a query
 * over mRealmClass and passes it to the subclass's perform. A non-null result is committed and
 * emitted, while a null result cancels the transaction. The Realm is then closed, and the stream
 * completes unless an error was sent. Unlike ObservableOnSubscribeRealm, there is no guard against
 * overlapping subscriptions.
 */
package com.braririo.android.microcoding_air.data.database;

import android.util.Log;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.exceptions.RealmException;

/**
 * RealmOnSubscribe.
 * Class that manages the setup and completion of a Realm transaction on a query.
 *
 * @param <R> the queried realm model type
 * @param <T> the emitting type
 */
abstract class ObservableOnSubscribeRealmQuery<R extends RealmObject, T> implements ObservableOnSubscribe<T> {

    private static final String TAG = "OnSubscribeRealmQuery";

    /**
     * Only its file name is read, in getRealm; the model class that gets queried comes from
     * mRealmClass.
     */
    private RealmDataMapping<R> mMapping;
    private Class<R> mRealmClass;

    /**
     * Constructor.
     */
    public ObservableOnSubscribeRealmQuery(RealmDataMapping<R> mapping, Class<R> realmMCProgramClass) {
        mMapping = mapping;
        mRealmClass = realmMCProgramClass;
    }

    @Override
    public void subscribe(ObservableEmitter<T> emitter) throws Exception {
        Log.v(TAG, "subscribe start - tid=" + Thread.currentThread().getId());

        Realm realm = getRealm(mMapping);
        boolean error = false;
        T result = null;

        try {
            realm.beginTransaction();
            // perform gets a fresh query on mRealmClass while the transaction is open, so changes
            // made through its results are committed only when it returns non-null.
            result = perform(realm.where(mRealmClass));
            if (result != null) {
                realm.commitTransaction();
            } else {
                realm.cancelTransaction();
            }
        } catch (Exception e) {
            // Exceptions are wrapped in RealmException, while Errors are passed on
            // unchanged.
            realm.cancelTransaction();
            sendOnError(emitter, new RealmException("Error during transaction.", e));
            error = true;
        } catch (Error e) {
            realm.cancelTransaction();
            sendOnError(emitter, e);
            error = true;
        }

        if (result != null && !error) {
            sendOnNext(emitter, result);
        }

        // Close runs even after a transaction error, and a close failure is reported as onError
        // and suppresses onComplete.
        try {
            realm.close();
        } catch (RealmException e) {
            sendOnError(emitter, e);
            error = true;
        }

        if (!error) {
            sendOnCompleted(emitter);
        }

        Log.v(TAG, "subscribe end");
    }

    /**
     * A mapping whose file name is null keeps the builder's default Realm file.
     */
    private Realm getRealm(RealmDataMapping mapping) {
        RealmConfiguration.Builder builder = DBUtil.getInstance().getRealmConfigurationBuilder();
        if (mapping.getFileName() != null) {
            builder.name(mapping.getFileName());
        }
        return Realm.getInstance(builder.build());
    }

    /**
     * Perform the work on the realm query.
     *
     * @param query the realm query instance to interact with
     */
    public abstract T perform(RealmQuery<R> query) throws Exception;

    private void sendOnNext(ObservableEmitter<T> emitter, T value) {
        emitter.onNext(value);
    }

    private void sendOnError(ObservableEmitter<T> emitter, Throwable throwable) {
        emitter.onError(throwable);
    }

    private void sendOnCompleted(ObservableEmitter<T> emitter) {
        emitter.onComplete();
    }
}
