package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * One team type: code is sent as FundraisingTeam.teamTypeCode, name is shown.
 */
class TeamTypes : Serializable {

    @SerializedName("code")
    var code: String? = null

    @SerializedName("name")
    var name: String? = null
}
