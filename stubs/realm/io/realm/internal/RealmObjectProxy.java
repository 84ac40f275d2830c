/*
 * Stand-in for Realm's marker interface of the generated proxy classes that managed objects
 * belong to. This stand-in hands out plain model objects, so none implements it.
 */
package io.realm.internal;

public interface RealmObjectProxy {
}
