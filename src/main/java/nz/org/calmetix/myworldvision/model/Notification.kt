/*
 * Realm-stored notification whose private fields are reached only through plain getter and setter
 * pairs. Gson fills the fields from JSON, mapping the _type key to type and nesting a Supporter.
 * It is also Serializable, so a non-null Supporter must be serializable too.
 */
package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.io.Serializable
import java.util.Date

open class Notification : RealmObject(), Serializable {

    /**
     * Primary key. It has no SerializedName, so Gson maps it under the plain name id.
     */
    @PrimaryKey
    private var id: String? = null

    @SerializedName("_type")
    private var type: String? = null

    @SerializedName("supporter")
    private var supporter: Supporter? = null

    @SerializedName("message")
    private var message: String? = null

    /**
     * How this Date is parsed depends on the Gson instance's date settings, which are not set
     * here.
     */
    @SerializedName("createdDate")
    private var createdDate: Date? = null

    /**
     * Not annotated, so Gson maps it as enabled if that key is present.
     */
    private var enabled: Boolean? = null

    fun getId(): String? {
        return id
    }

    fun setId(id: String?) {
        this.id = id
    }

    fun getType(): String? {
        return type
    }

    fun setType(type: String?) {
        this.type = type
    }

    fun getSupporter(): Supporter? {
        return supporter
    }

    fun setSupporter(supporter: Supporter?) {
        this.supporter = supporter
    }

    fun getMessage(): String? {
        return message
    }

    fun setMessage(message: String?) {
        this.message = message
    }

    fun getCreatedDate(): Date? {
        return createdDate
    }

    /**
     * The parameter is named notificationDate, but it writes createdDate.
     */
    fun setCreatedDate(notificationDate: Date?) {
        this.createdDate = notificationDate
    }

    fun getEnabled(): Boolean? {
        return enabled
    }

    fun setEnabled(enabled: Boolean?) {
        this.enabled = enabled
    }
}
