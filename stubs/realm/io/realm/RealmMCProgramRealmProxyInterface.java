/*
 * Stand-in for the accessor interface Realm's annotation processor generates for the app's
 * RealmMCProgram model (no annotation processor runs here).
 */
package io.realm;

public interface RealmMCProgramRealmProxyInterface {
    String realmGet$id();

    void realmSet$id(String value);

    String realmGet$name();

    void realmSet$name(String value);

    String realmGet$filePath();

    void realmSet$filePath(String value);

    int realmGet$iconIndex();

    void realmSet$iconIndex(int value);

    long realmGet$createDate();

    void realmSet$createDate(long value);

    String realmGet$authorName();

    void realmSet$authorName(String value);
}
