// Stand-in for Realm's migration API (io.realm.RealmMigration, DynamicRealm, RealmSchema,
// RealmObjectSchema, FieldAttribute). The in-memory store starts empty each process and never
// migrates, so nothing here is run; the schema calls only record what they are given.
package io.realm

interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}

enum class FieldAttribute { PRIMARY_KEY }

class DynamicRealm internal constructor() {
    val schema = RealmSchema()
}

class RealmSchema internal constructor() {
    private val classes = LinkedHashMap<String, RealmObjectSchema>()

    fun create(className: String) = RealmObjectSchema(className).also { classes[className] = it }
}

class RealmObjectSchema internal constructor(val className: String) {
    private val fields = LinkedHashMap<String, Any>()
    private val nullable = HashSet<String>()

    fun addField(fieldName: String, fieldType: Class<*>, vararg attributes: FieldAttribute) =
            apply { fields[fieldName] = listOf(fieldType, *attributes) }

    fun addRealmObjectField(fieldName: String, objectSchema: RealmObjectSchema) =
            apply { fields[fieldName] = objectSchema }

    fun setNullable(fieldName: String, isNullable: Boolean) =
            apply { if (isNullable) nullable.add(fieldName) else nullable.remove(fieldName) }
}
