// Stand-in for Realm's io.realm.annotations (PrimaryKey, LinkingObjects), read by the in-memory
// store in stubs/io/realm/Realm.kt.
package io.realm.annotations

/** The field whose value identifies a stored object; copyToRealmOrUpdate replaces by it. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey

/** A RealmResults field filled with the stored objects whose field [value] points at this one. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class LinkingObjects(val value: String)
