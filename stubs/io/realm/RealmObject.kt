// Stand-in for Realm's model-side types (io.realm.RealmObject, RealmList, Case, Sort,
// RealmChangeListener), used by the in-memory store in Realm.kt.
package io.realm

/** Base class of stored models; the store reads and writes their fields by reflection. */
abstract class RealmObject

/** A to-many link field; its RealmObject elements are stored with the object that holds it. */
open class RealmList<E> : ArrayList<E>()

enum class Case { SENSITIVE, INSENSITIVE }

enum class Sort { ASCENDING, DESCENDING }

fun interface RealmChangeListener<T> {
    fun onChange(t: T)
}
