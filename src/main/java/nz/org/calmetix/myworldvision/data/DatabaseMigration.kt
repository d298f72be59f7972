/*
 * Adds the Supporter and Notification schema classes when a Realm database moves up from schema
 * version 1, editing the schema through DynamicRealm. Versions other than 1 pass through
 * unchanged.
 */
package nz.org.calmetix.myworldvision.data

import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.RealmMigration

import java.util.Date

class DatabaseMigration : RealmMigration {

    /**
     * Only the oldVersion check picks the steps. newVersion is not read, and any other oldVersion
     * leaves the schema as it is.
     */
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        // DynamicRealm exposes an editable schema
        val schema = realm.schema

        // From version 1: add the Supporter and Notification classes
        if (oldVersion == 1L) {
            // Supporter is created first because Notification links to it through
            // addRealmObjectField and needs the Supporter schema object.
            val supporter = schema.create("Supporter")
                    .addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
                    .addField("firstName", String::class.java)
                    .addField("lastName", String::class.java)
                    .addField("profilePhotoUrl", String::class.java)

            // The Boolean field "enabled" is made nullable after creation, so stored notifications
            // may hold no value for it.
            schema.create("Notification")
                    .addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
                    .addField("type", String::class.java)
                    .addRealmObjectField("supporter", supporter)
                    .addField("message", String::class.java)
                    .addField("createdDate", Date::class.java)
                    .addField("enabled", Boolean::class.java)
                    .setNullable("enabled", true)
        }
    }
}
