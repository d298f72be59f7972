package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * A supporter as the API returns it. The id is a string, compared with the token's supporter id.
 */
class User : Serializable {

    @SerializedName("id")
    var id: String? = null

    @SerializedName("firstName")
    var firstName: String? = null

    @SerializedName("lastName")
    var lastName: String? = null

    @SerializedName("profilePhotoUrl")
    var profilePhotoUrl: String? = null

    @SerializedName("emailAddress")
    var emailAddress: String? = null

    /**
     * Kept as dd/MM/yyyy text, as the personal details screen shows and sends it.
     */
    @SerializedName("dateOfBirth")
    var dateOfBirth: String? = null

    @SerializedName("phone")
    var phone: Phone? = null
}
