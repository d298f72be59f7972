/*
 * Realm-stored on/off setting for one notification channel, with a companion that seeds the
 * channel list on first use. setupNotifications reads the stored items from Database and writes
 * Email, Mail and SMS entries through Database.saveNotificationItems only when none are found. It
 * has no effect on Unknown, which gets no item.
 */
package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.io.Serializable
import java.util.ArrayList

import nz.org.calmetix.myworldvision.data.Database

open class NotificationItem : RealmObject(), Serializable {

    /**
     * Primary key. The seeded items use the channel's enum name here.
     */
    @PrimaryKey
    private var id: String? = null

    @SerializedName("name")
    private var name: String? = null

    private var enabled: Boolean? = null

    fun getId(): String? {
        return id
    }

    fun setId(id: String?) {
        this.id = id
    }

    fun getName(): String? {
        return name
    }

    fun setName(name: String?) {
        this.name = name
    }

    fun getEnabled(): Boolean? {
        return enabled
    }

    fun setEnabled(enabled: Boolean?) {
        this.enabled = enabled
    }

    companion object {
        fun setupNotifications() {
            // The result is widened to Any? so it can be type-checked against ArrayList below.
            val notificationItems = Database.getNotificationItems() as Any?
            if (notificationItems is ArrayList<*> && notificationItems.size > 0) {
                return
            }
            val newNotificationItems = ArrayList<NotificationItem>()
            val notificationItemEmail = NotificationItem()
            // Enum toString is not overridden in NotificationTypes, so it gives the constant name.
            // Id and name both become "Email", and likewise "Mail" and "SMS" below.
            notificationItemEmail.setId(NotificationTypes.Email.toString())
            notificationItemEmail.setName(NotificationTypes.Email.toString())
            // Every seeded channel starts disabled.
            notificationItemEmail.setEnabled(false)
            newNotificationItems.add(notificationItemEmail)

            val notificationItemMail = NotificationItem()
            notificationItemMail.setId(NotificationTypes.Mail.toString())
            notificationItemMail.setName(NotificationTypes.Mail.toString())
            notificationItemMail.setEnabled(false)
            newNotificationItems.add(notificationItemMail)

            val notificationItemSms = NotificationItem()
            notificationItemSms.setId(NotificationTypes.SMS.toString())
            notificationItemSms.setName(NotificationTypes.SMS.toString())
            notificationItemSms.setEnabled(false)
            newNotificationItems.add(notificationItemSms)

            // All three items are saved in a single call, and their ids match names that
            // NotificationTypes.valueOf recognises.
            Database.saveNotificationItems(newNotificationItems)
        }
    }
}
