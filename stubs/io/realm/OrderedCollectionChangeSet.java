// Stand-in for Realm's io.realm.OrderedCollectionChangeSet, handed to OrderedRealmCollectionChangeListener;
// the callers read nothing from it. Java, beside the listener, so that javac compiles both alone.
package io.realm;

public class OrderedCollectionChangeSet {
    OrderedCollectionChangeSet() {
    }
}
