package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class FundraisingTeam : Serializable {

    @SerializedName("id")
    var id: String? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("teamTypeCode")
    var teamTypeCode: String? = null

    @SerializedName("coverImageUrl")
    var coverImageUrl: String? = null

    /**
     * Null for a team nobody has claimed yet.
     */
    @SerializedName("owner")
    var owner: User? = null

    /**
     * Filled only when the team list is asked to include the team's pages.
     */
    @SerializedName("profiles")
    var profiles: List<FundraisingProfile>? = null
}
