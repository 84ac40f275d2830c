/*
 * Stand-in for Realm's io.realm.RealmList (the app only names the type).
 */
package io.realm;

import java.util.ArrayList;

/**
 * Realm's RealmList extends AbstractList, not ArrayList.
 */
public class RealmList<E> extends ArrayList<E> {
}
