// Stand-in for Realm's io.realm.RealmResults: a live, read-only list over the in-memory store in
// Realm.kt. It re-runs its query after each change, and calls its listeners (on the main looper)
// after a commit that changed its objects.
package io.realm

class RealmResults<E : RealmObject> internal constructor(private val realm: Realm, private val query: () -> List<E>) : AbstractList<E>() {

    private var version = -1L
    private var items = emptyList<E>()
    private val listeners = ArrayList<Any>()
    private var seen: Any? = null

    override val size: Int
        get() = items().size

    override fun get(index: Int) = items()[index]

    fun sort(fieldName: String, sortOrder: Sort): RealmResults<E> {
        val path = fieldName.split('.')
        @Suppress("UNCHECKED_CAST")
        val order = compareBy<E, Comparable<Any>?>(nullsFirst(naturalOrder())) { values(it, path).firstOrNull() as Comparable<Any>? }
        return RealmResults(realm) { query().sortedWith(if (sortOrder == Sort.ASCENDING) order else order.reversed()) }
    }

    fun deleteAllFromRealm(): Boolean {
        val all = items()
        realm.remove(all)
        return all.isNotEmpty()
    }

    /**
     * Any thread may add a listener in this stub; the library throws IllegalStateException when a
     * listener is added on a thread without a Looper.
     */
    fun addChangeListener(listener: RealmChangeListener<RealmResults<E>>) = listen(listener)

    fun addChangeListener(listener: OrderedRealmCollectionChangeListener<RealmResults<E>>) = listen(listener)

    fun removeChangeListener(listener: RealmChangeListener<RealmResults<E>>) = unlisten(listener)

    fun removeChangeListener(listener: OrderedRealmCollectionChangeListener<RealmResults<E>>) = unlisten(listener)

    fun removeAllChangeListeners() {
        listeners.clear()
        realm.watch(this, false)
    }

    private fun items(): List<E> = synchronized(realm) {
        if (version != realm.version) {
            items = query()
            version = realm.version
        }
        items
    }

    private fun listen(listener: Any) {
        if (listeners.isEmpty()) seen = realm.snapshot(items())
        listeners.add(listener)
        realm.watch(this, true)
    }

    private fun unlisten(listener: Any) {
        listeners.remove(listener)
        if (listeners.isEmpty()) realm.watch(this, false)
    }

    @Suppress("UNCHECKED_CAST")
    internal fun notifyIfChanged() {
        val now = realm.snapshot(items())
        if (now == seen) return
        seen = now
        // Ordered listeners get an empty change set here, whereas the library's change set lists
        // the inserted, deleted and changed index ranges.
        for (listener in listeners.toList()) if (listener in listeners) when (listener) {
            is RealmChangeListener<*> -> (listener as RealmChangeListener<RealmResults<E>>).onChange(this)
            else -> (listener as OrderedRealmCollectionChangeListener<RealmResults<E>>).onChange(this, OrderedCollectionChangeSet())
        }
    }
}
