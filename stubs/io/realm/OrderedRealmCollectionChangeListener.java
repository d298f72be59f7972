// Stand-in for Realm's io.realm.OrderedRealmCollectionChangeListener. Java, so that callers may
// override onChange with a nullable or a non-null change set.
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T t, OrderedCollectionChangeSet changeSet);
}
