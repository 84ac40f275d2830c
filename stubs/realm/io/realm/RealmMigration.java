/*
 * Stand-in for Realm's io.realm.RealmMigration: called when a store older than the configured
 * schema version is opened.
 */
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
