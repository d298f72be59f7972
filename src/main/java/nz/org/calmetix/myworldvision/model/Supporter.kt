/*
 * Holds a supporter's id, names and photo URL as a Realm row that Gson can also fill from JSON,
 * and is Serializable as well. Fields are private and reached only through get and set pairs,
 * which is how callers read and write them.
 */
package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.io.Serializable

open class Supporter : RealmObject(), Serializable {

    /**
     * Primary key, so one stored row per id.
     */
    @SerializedName("id")
    @PrimaryKey
    private var id: String? = null

    fun getId(): String? {
        return id
    }

    fun setId(value: String?) {
        id = value
    }

    @SerializedName("firstName")
    private var firstName: String? = null

    fun getFirstName(): String? {
        return firstName
    }

    fun setFirstName(value: String?) {
        firstName = value
    }

    @SerializedName("lastName")
    private var lastName: String? = null

    fun getLastName(): String? {
        return lastName
    }

    fun setLastName(value: String?) {
        lastName = value
    }

    @SerializedName("profilePhotoUrl")
    private var profilePhotoUrl: String? = null

    fun getProfilePhotoUrl(): String? {
        return profilePhotoUrl
    }

    fun setProfilePhotoUrl(value: String?) {
        profilePhotoUrl = value
    }

}
