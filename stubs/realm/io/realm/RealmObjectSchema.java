/*
 * Stand-in for Realm's io.realm.RealmObjectSchema: one class of the store, whose rows a migration
 * can walk.
 */
package io.realm;

import com.google.gson.JsonElement;

public class RealmObjectSchema {
    private final Realm realm;
    private final String className;

    RealmObjectSchema(Realm realm, String className) {
        this.realm = realm;
        this.className = className;
    }

    /** Applies function to every stored row of this class. */
    public RealmObjectSchema transform(Function function) {
        for (JsonElement row : realm.table(className)) {
            function.apply(new DynamicRealmObject(className, row.getAsJsonObject()));
        }
        return this;
    }

    public interface Function {
        void apply(DynamicRealmObject obj);
    }
}
