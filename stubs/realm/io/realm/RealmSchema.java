/*
 * Stand-in for Realm's io.realm.RealmSchema: the store's classes by name.
 */
package io.realm;

public class RealmSchema {
    private final Realm realm;

    RealmSchema(Realm realm) {
        this.realm = realm;
    }

    public RealmObjectSchema get(String className) {
        // An unknown class name still gets a schema here, while Realm's RealmSchema.get returns
        // null for it.
        return new RealmObjectSchema(realm, className);
    }
}
