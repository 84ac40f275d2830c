/*
 * Stand-in for Realm's io.realm.DynamicRealm: the store as a migration sees it, by class name.
 */
package io.realm;

public class DynamicRealm {
    private final Realm realm;

    DynamicRealm(Realm realm) {
        this.realm = realm;
    }

    public RealmSchema getSchema() {
        return new RealmSchema(realm);
    }
}
