package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

/**
 * Request body for updating the supporter's personal details; the keys match User's.
 */
class Profile {

    @SerializedName("firstName")
    var firstName: String? = null

    @SerializedName("lastName")
    var lastName: String? = null

    @SerializedName("dateOfBirth")
    var dateOfBirth: String? = null

    @SerializedName("phone")
    var phone: Phone? = null
}
