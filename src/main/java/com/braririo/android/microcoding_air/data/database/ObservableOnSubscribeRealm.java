/*
 * Runs one Realm write transaction per subscription and reports its outcome to an RxJava emitter.
 * subscribe opens a Realm from the shared configuration builder and lets the subclass's get do the
 * work inside the transaction. It commits on a non-null result and cancels otherwise, then emits
 * the result, closes the Realm and completes. A lock-guarded flag keeps one instance from running
 * two subscriptions at the same time.
 */
package com.braririo.android.microcoding_air.data.database;

import android.util.Log;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.exceptions.RealmException;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * RealmOnSubscribe.
 * Class that manages the setup and completion of a Realm transaction.
 *
 * @param <T> the emitting type
 */
abstract class ObservableOnSubscribeRealm<T> implements ObservableOnSubscribe<T> {

    private static final String TAG = "OnSubscribeRealm";

    private final String mFileName;
    /**
     * True while a subscribe call on this instance is running, and shared by every subscription to
     * that instance.
     */
    private final AtomicBoolean mTransacting = new AtomicBoolean();
    private final Object mLock = new Object();

    /**
     * Constructor.
     */
    public ObservableOnSubscribeRealm(String fileName) {
        mFileName = fileName;
    }

    /**
     * Constructor.
     */
    public ObservableOnSubscribeRealm() {
        this(null);
    }

    @Override
    public void subscribe(ObservableEmitter<T> emitter) throws Exception {
        Log.v(TAG, "subscribe start");
        synchronized (mLock) {
            // A subscribe that arrives while another is still running returns here without calling
            // any emitter method, so that subscriber gets no events at all.
            if (mTransacting.get()) {
                return;
            }
            mTransacting.set(true);
        }

        try {
            RealmConfiguration.Builder builder = DBUtil.getInstance().getRealmConfigurationBuilder();
            // A null mFileName leaves the builder's own file name unchanged.
            if (mFileName != null) {
                builder.name(mFileName);
            }
            Realm realm = Realm.getInstance(builder.build());
            boolean error = false;
            T result = null;

            try {
                realm.beginTransaction();
                result = get(realm);
                // A null result from get means there is nothing to keep, so the transaction is
                // cancelled instead of committed.
                if (result != null) {
                    realm.commitTransaction();
                } else {
                    realm.cancelTransaction();
                }
            } catch (Exception e) {
                realm.cancelTransaction();
                sendOnError(emitter, new RealmException("Error during transaction.", e));
                error = true;
            } catch (Error e) {
                realm.cancelTransaction();
                sendOnError(emitter, e);
                error = true;
            }

            // With a null result and no error, the stream completes without emitting any item.
            if (result != null && !error) {
                sendOnNext(emitter, result);
            }

            try {
                realm.close();
            } catch (RealmException e) {
                sendOnError(emitter, e);
                error = true;
            }

            if (!error) {
                sendOnCompleted(emitter);
            }
        } finally {
            // Cleared in finally so that a failure while opening the Realm cannot leave the flag
            // set and block every later subscription.
            mTransacting.set(false);
        }
        Log.v(TAG, "subscribe end");
    }

    /**
     * Perform the work on the realm instance.
     *
     * @param realm the realm instance to interact with
     */
    public abstract T get(Realm realm) throws Exception;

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
