/*
 * Stand-in for Realm's io.realm.RealmResults: the managed objects a query found.
 */
package io.realm;

import java.util.ArrayList;

/**
 * A plain list filled once by the query, whereas Realm's RealmResults updates itself after commits
 * and throws UnsupportedOperationException on add or clear.
 */
public class RealmResults<E> extends ArrayList<E> {
    /** Removes every object found from its Realm; true when there was any. */
    public boolean deleteAllFromRealm() {
        boolean any = !isEmpty();
        for (E object : this) {
            ((RealmObject) object).deleteFromRealm();
        }
        clear();
        return any;
    }
}
