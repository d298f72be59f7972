package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

/**
 * Request body accepting a team manager invitation; id is the invitation id from the link.
 */
class AcceptManagerInvitation {

    @SerializedName("id")
    var id: String? = null

    @SerializedName("supporterId")
    var supporterId: Int? = null
}
