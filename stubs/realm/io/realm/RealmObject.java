/*
 * Stand-in for Realm's io.realm.RealmObject: a model object, managed once it belongs to a Realm
 * (that Realm and its stored row; both transient, so they are not stored themselves).
 */
package io.realm;

import com.google.gson.JsonObject;

public abstract class RealmObject implements RealmModel {
    transient Realm realm;
    transient JsonObject row;

    public final void deleteFromRealm() {
        // No write transaction is checked here; Realm throws IllegalStateException when an object
        // is deleted outside one.
        if (realm == null) {
            throw new IllegalStateException("Object is not managed by a Realm");
        }
        realm.remove(this);
    }
}
