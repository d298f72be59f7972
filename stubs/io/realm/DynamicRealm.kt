// Stand-in for Realm's migration API (io.realm.RealmMigration, DynamicRealm, RealmSchema,
// RealmObjectSchema, FieldAttribute). The in-memory store starts empty each process and never
// migrates, so nothing here is run; the schema calls do nothing.
package io.realm

interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}

enum class FieldAttribute { PRIMARY_KEY }

class DynamicRealm internal constructor() {
    val schema = RealmSchema()
}

class RealmSchema internal constructor() {
    fun create(className: String) = RealmObjectSchema(className)
}

class RealmObjectSchema internal constructor(val className: String) {
    fun addField(fieldName: String, fieldType: Class<*>, vararg attributes: FieldAttribute) = this

    fun addRealmObjectField(fieldName: String, objectSchema: RealmObjectSchema) = this

    fun setNullable(fieldName: String, isNullable: Boolean) = this
}
