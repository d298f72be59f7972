/*
 * Carries one profile photo URL from JSON; null when the key is missing.
 */
package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ProfilePhoto: Serializable {

    @SerializedName("profilePhotoUrl")
    var profilePhotoUrl: String? = null

}
