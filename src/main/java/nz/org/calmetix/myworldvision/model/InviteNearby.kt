package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

/**
 * Invitation sent as JSON to a nearby device: who invites, the page type and the link to open.
 */
class InviteNearby {

    @SerializedName("firstName")
    var firstName: String? = null

    @SerializedName("lastName")
    var lastName: String? = null

    @SerializedName("fundraiseType")
    var fundraiseType: String? = null

    @SerializedName("url")
    var url: String? = null
}
