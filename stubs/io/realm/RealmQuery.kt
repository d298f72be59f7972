// Stand-in for Realm's io.realm.RealmQuery: filters over the in-memory store in Realm.kt. Field
// names may be dotted link paths ("scheduledPayments.paymentMethod.id"); a path through a list
// matches when any of its values does.
package io.realm

class RealmQuery<E : RealmObject> internal constructor(private val realm: Realm, private val clazz: Class<E>) {

    private val conditions = ArrayList<(Any) -> Boolean>()
    private var negate = false

    fun equalTo(fieldName: String, value: Any?) = add(fieldName) { it == value }

    fun equalTo(fieldName: String, value: String?, casing: Case) =
            add(fieldName) { if (casing == Case.INSENSITIVE) (it as String?).equals(value, true) else it == value }

    fun notEqualTo(fieldName: String, value: Any?) = add(fieldName) { it != value }

    fun isNotNull(fieldName: String) = add(fieldName) { it != null }

    fun `in`(fieldName: String, values: Array<out Any?>) = add(fieldName) { it in values }

    /** Negates the condition that follows. */
    fun not() = apply { negate = true }

    fun findAll() = RealmResults(realm, find())

    fun findFirst(): E? = findAll().firstOrNull()

    /** The matches, keeping the first object for each value of the field. */
    fun distinct(fieldName: String): RealmResults<E> {
        val find = find()
        val path = fieldName.split('.')
        return RealmResults(realm) { find().distinctBy { values(it, path).firstOrNull() } }
    }

    private fun add(fieldName: String, test: (Any?) -> Boolean) = apply {
        val path = fieldName.split('.')
        val negated = negate
        negate = false
        conditions.add { o -> values(o, path).any(test) != negated }
    }

    private fun find(): () -> List<E> {
        val tests = conditions.toList()
        return { realm.objects(clazz).filter { o -> tests.all { it(o) } } }
    }
}
