/*
 * Holds one team membership from JSON, nesting the member's User record under supporter; every
 * field is null when its key is absent.
 */
package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class TeamMember: Serializable {

    @SerializedName("createdDate")
    var createdDate: String? = null

    @SerializedName("id")
    var id: String? = null

    @SerializedName("profileId")
    var profileId: String? = null

    @SerializedName("role")
    var role: String? = null

    @SerializedName("supporter")
    var supporter: User? = null

}
