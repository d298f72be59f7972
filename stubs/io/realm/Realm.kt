// Stand-in for Realm's io.realm.Realm and RealmConfiguration: an in-memory object store, one per
// configuration (by its file path), that lives as long as the process. Stored objects are the
// "managed" instances that queries return; change listeners are called on the main looper.
package io.realm

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey
import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.util.IdentityHashMap
import java.util.concurrent.Executors

class Realm private constructor() {

    fun interface Transaction {
        fun execute(realm: Realm)

        fun interface OnSuccess {
            fun onSuccess()
        }

        fun interface OnError {
            fun onError(error: Throwable)
        }
    }

    private var tables = HashMap<Class<*>, MutableList<RealmObject>>()
    private val watched = ArrayList<RealmResults<*>>()
    private var writer: Thread? = null
    @Volatile internal var version = 0L
        private set

    fun executeTransaction(transaction: Transaction) {
        synchronized(this) {
            check(writer == null) { "The Realm is already in a write transaction" }
            writer = Thread.currentThread()
            val saved = save()
            try {
                transaction.execute(this)
            } catch (e: Throwable) {
                restore(saved)
                throw e
            } finally {
                writer = null
                version++
                Handler(Looper.getMainLooper()).post { notifyListeners() }
            }
        }
    }

    /**
     * Returns nothing in this stub, whereas the library returns a RealmAsyncTask through which the
     * transaction can be cancelled.
     */
    fun executeTransactionAsync(transaction: Transaction, onSuccess: Transaction.OnSuccess?, onError: Transaction.OnError?) {
        val handler = Handler(checkNotNull(Looper.myLooper()) { "Async transactions need a Looper thread" })
        worker.execute {
            try {
                executeTransaction(transaction)
            } catch (e: Throwable) {
                onError?.let { handler.post { it.onError(e) } } ?: throw e
                return@execute
            }
            onSuccess?.let { handler.post { it.onSuccess() } }
        }
    }

    fun <E : RealmObject> where(clazz: Class<E>) = RealmQuery(this, clazz)

    fun <E : RealmObject> copyToRealmOrUpdate(obj: E?): E {
        requireNotNull(obj) { "Null objects cannot be copied into Realm." }
        checkWriting()
        return upsert(obj, IdentityHashMap())
    }

    fun <E : RealmObject> copyToRealmOrUpdate(objects: Iterable<E>?): List<E> {
        checkWriting()
        val done = IdentityHashMap<Any, Any>()
        return objects?.toList()?.map { upsert(it, done) } ?: emptyList()
    }

    fun delete(clazz: Class<out RealmObject>) = remove(table(clazz).toList())

    fun deleteAll() {
        checkWriting()
        tables = HashMap()
        version++
    }

    @Suppress("UNCHECKED_CAST")
    internal fun <E : RealmObject> objects(clazz: Class<E>) = table(clazz) as List<E>

    /** Deletes the objects, and clears the links and list entries that point at them. */
    internal fun remove(objects: Collection<RealmObject>) {
        checkWriting()
        val gone = HashSet<Any?>(objects.map(::Ref))
        for (table in tables.values) table.removeAll { Ref(it) in gone }
        for (o in tables.values.flatten()) for (f in stored(o.javaClass)) {
            val value = f.get(o)
            if (Ref(value) in gone) f.set(o, null) else if (value is RealmList<*>) value.removeAll { Ref(it) in gone }
        }
        version++
    }

    internal fun watch(results: RealmResults<*>, on: Boolean) {
        // By identity: results are lists, whose equals compares their contents.
        synchronized(this) { watched.removeAll { it === results }; if (on) watched.add(results) }
    }

    /** What the listeners compare: each object's identity and fields, following its links. */
    internal fun snapshot(items: List<*>): Any = synchronized(this) {
        val seen = HashSet<Any?>()
        items.map { snap(it, seen) }
    }

    private fun snap(value: Any?, seen: MutableSet<Any?>): Any? = when (value) {
        is RealmObject -> if (!seen.add(Ref(value))) Ref(value) else listOf(Ref(value)) + stored(value.javaClass).map { snap(it.get(value), seen) }
        is RealmList<*> -> value.map { snap(it, seen) }
        else -> value
    }

    /**
     * Listeners are always run on the main looper here, whatever thread added them; the library
     * calls each one on the looper of the thread that registered it.
     */
    private fun notifyListeners() = synchronized(this) { watched.toList() }.forEach { it.notifyIfChanged() }

    private fun checkWriting() = check(writer == Thread.currentThread()) { "Changing Realm data can only be done from inside a transaction." }

    private fun table(clazz: Class<*>) = tables.getOrPut(clazz) { ArrayList() }

    /** Inserts obj, or copies its fields onto the stored object with the same primary key. */
    @Suppress("UNCHECKED_CAST")
    private fun <E : RealmObject> upsert(obj: E, done: IdentityHashMap<Any, Any>): E {
        done[obj]?.let { return it as E }
        val table = table(obj.javaClass)
        // A class with no @PrimaryKey field is inserted as a new object (or matched only by
        // identity) here, unlike the library, whose copyToRealmOrUpdate throws
        // IllegalArgumentException for such a class.
        val key = fields(obj.javaClass).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
        val target = table.firstOrNull { it === obj || key != null && key.get(it) == key.get(obj) } as E?
                ?: obj.javaClass.getDeclaredConstructor().newInstance().also { table.add(it); link(it) }
        done[obj] = target
        for (f in stored(obj.javaClass)) f.set(target, copy(f.get(obj), done))
        version++
        return target
    }

    private fun copy(value: Any?, done: IdentityHashMap<Any, Any>): Any? = when (value) {
        is RealmObject -> upsert(value, done)
        is RealmList<*> -> RealmList<Any?>().apply { value.mapTo(this) { copy(it, done) } }
        else -> value
    }

    /** Fills each @LinkingObjects field of a new stored object with a live query of its sources. */
    private fun link(obj: RealmObject) {
        for (f in fields(obj.javaClass)) {
            val from = f.getAnnotation(LinkingObjects::class.java)?.value ?: continue
            @Suppress("UNCHECKED_CAST")
            val source = (f.genericType as ParameterizedType).actualTypeArguments[0] as Class<RealmObject>
            f.set(obj, RealmResults(this) { objects(source).filter { o -> values(o, listOf(from)).any { it === obj } } })
        }
    }

    /** The store as it was, so that a failed transaction can be undone. */
    private fun save(): Pair<Map<Class<*>, List<RealmObject>>, Map<RealmObject, List<Any?>>> {
        val values = IdentityHashMap<RealmObject, List<Any?>>()
        for (o in tables.values.flatten()) {
            values[o] = stored(o.javaClass).map { f -> f.get(o).let { if (it is RealmList<*>) RealmList<Any?>().apply { addAll(it) } else it } }
        }
        return tables.mapValues { it.value.toList() } to values
    }

    private fun restore(saved: Pair<Map<Class<*>, List<RealmObject>>, Map<RealmObject, List<Any?>>>) {
        tables = HashMap(saved.first.mapValues { it.value.toMutableList() })
        for ((o, values) in saved.second) stored(o.javaClass).forEachIndexed { i, f -> f.set(o, values[i]) }
    }

    companion object {
        internal var filesDir: File? = null
        private var defaultConfiguration: RealmConfiguration? = null
        private val instances = HashMap<String, Realm>()
        private val worker = Executors.newSingleThreadExecutor { Thread(it, "realm-async").apply { isDaemon = true } }

        fun init(context: Context) {
            filesDir = context.filesDir
        }

        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        fun getDefaultInstance(): Realm {
            // Throws unless setDefaultConfiguration was called; in the library, init(Context)
            // already sets a default configuration, so getDefaultInstance works without it.
            val configuration = checkNotNull(defaultConfiguration) { "Call Realm.init(Context) and setDefaultConfiguration first" }
            // One instance per file path is shared by every thread and never closed; the library
            // gives each thread its own reference-counted instance, and the data persists in the
            // file between runs.
            return synchronized(instances) { instances.getOrPut(configuration.path) { Realm() } }
        }
    }
}

class RealmConfiguration private constructor(internal val path: String, internal val schemaVersion: Long, internal val migration: RealmMigration?) {

    class Builder {
        private val dir = checkNotNull(Realm.filesDir) { "Call Realm.init(Context) before creating a RealmConfiguration" }
        private var name = "default.realm"
        private var schemaVersion = 0L
        private var migration: RealmMigration? = null

        fun name(name: String) = apply { this.name = name }

        fun schemaVersion(schemaVersion: Long) = apply { this.schemaVersion = schemaVersion }

        fun migration(migration: RealmMigration) = apply { this.migration = migration }

        fun build() = RealmConfiguration(File(dir, name).path, schemaVersion, migration)
    }
}

/** Compares stored objects by identity (models may override equals). */
private class Ref(val o: Any?) {
    override fun equals(other: Any?) = other is Ref && other.o === o
    override fun hashCode() = System.identityHashCode(o)
}

private val fieldCache = HashMap<Class<*>, List<Field>>()

/** The instance fields of a model class, its backing fields included. */
internal fun fields(clazz: Class<*>): List<Field> = synchronized(fieldCache) {
    fieldCache.getOrPut(clazz) {
        generateSequence<Class<*>>(clazz) { it.superclass }.takeWhile { it != RealmObject::class.java && it != Any::class.java }
                .flatMap { it.declaredFields.asSequence() }
                .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) }
                .onEach { it.isAccessible = true }.toList()
    }
}

/** The fields the store keeps; @LinkingObjects fields are computed instead. */
internal fun stored(clazz: Class<*>) = fields(clazz).filter { !it.isAnnotationPresent(LinkingObjects::class.java) }

/** The values at a dotted field path, fanning out over lists and linking objects. */
internal fun values(obj: Any?, path: List<String>): List<Any?> = when {
    obj is Iterable<*> -> obj.flatMap { values(it, path) }
    path.isEmpty() -> listOf(obj)
    obj == null -> emptyList()
    else -> {
        val field = fields(obj.javaClass).firstOrNull { it.name == path[0] }
                ?: throw IllegalArgumentException("Invalid field name: '${path[0]}' in ${obj.javaClass.simpleName}")
        values(field.get(obj), path.drop(1))
    }
}
