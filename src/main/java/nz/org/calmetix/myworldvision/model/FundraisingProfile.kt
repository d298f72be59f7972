/*
 * Maps a fundraising profile's JSON fields onto mutable properties through Gson, nesting team,
 * campaign and owner objects. Because the class is Serializable, any non-null nested
 * FundraisingTeam, FundraisingCampaign or User must also be serializable for Java serialization to
 * succeed.
 */
package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class FundraisingProfile : Serializable {

    /**
     * Starts as true, and because the class has a no-argument constructor, Gson keeps this default
     * when the key is missing.
     */
    @SerializedName("published")
    var published: Boolean = true

    @SerializedName("campaignCode")
    var campaignCode: String? = null

    @SerializedName("missionStatement")
    var missionStatement: String? = null

    /**
     * Defaults to zero, so a missing goal and an explicit goal of 0 look the same here.
     */
    @SerializedName("goal")
    var goal: Double = 0.toDouble()

    @SerializedName("totalRaised")
    var totalRaised: Double = 0.toDouble()

    @SerializedName("teamId")
    var teamId: String? = null

    @SerializedName("team")
    var team: FundraisingTeam? = null

    @SerializedName("id")
    var id: String? = null

    @SerializedName("campaign")
    var campaign: FundraisingCampaign? = null

    /**
     * Kept as raw text; no date parsing happens in this class.
     */
    @SerializedName("deadline")
    var deadline: String? = null

    @SerializedName("coverImageUrl")
    var coverImageUrl: String? = null

    @SerializedName("profileType")
    var profileType: String? = null

    @SerializedName("supportSomeoneUrl")
    var supportSomeoneUrl: String? = null

    @SerializedName("guardianEmailAddress")
    var guardianEmailAddress: String? = null

    @SerializedName("donorUrl")
    var donorUrl: String? = null

    @SerializedName("joinUrl")
    var joinUrl: String? = null

    @SerializedName("owner")
    var owner: User? = null
}
