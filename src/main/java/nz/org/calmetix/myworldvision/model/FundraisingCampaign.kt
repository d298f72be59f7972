/*
 * Gson model of a fundraising campaign: goal amounts as Doubles, a deadline kept as raw text,
 * share messages, image links, product codes and one-off donation content.
 */
package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class FundraisingCampaign : Serializable {
    @SerializedName("code")
    var code: String? = null
    @SerializedName("defaultIndividualGoal")
    var defaultIndividualGoal: Double? = null
    @SerializedName("readMoreUrl")
    var readMoreUrl: String? = null
    /**
     * Kept as text; nothing here parses or checks it.
     */
    @SerializedName("deadline")
    var deadline: String? = null
    @SerializedName("name")
    var name: String? = null
    @SerializedName("summary")
    var summary: String? = null
    /**
     * A Double, so amounts such as 12.5 are read as they are; it is null when the key is missing.
     */
    @SerializedName("goalMinimum")
    var goalMinimum: Double? = null
    @SerializedName("defaultTeamGoal")
    var defaultTeamGoal: Double? = null
    @SerializedName("allowDeadlineOverride")
    var allowDeadlineOverride: Boolean? = null
    @SerializedName("defaultMissionStatement")
    var defaultMissionStatement: String? = null
    @SerializedName("defaultMemberShareMessage")
    var defaultMemberShareMessage: String? = null
    @SerializedName("defaultDonorShareMessage")
    var defaultDonorShareMessage: String? = null
    @SerializedName("defaultSocialShareMessage")
    var defaultSocialShareMessage: String? = null
    @SerializedName("coverImageUrls")
    var coverImageUrls: List<String>? = null
    @SerializedName("heroImageUrl")
    var heroImageUrl: String? = null
    @SerializedName("pledgeProductCode")
    var pledgeProductCode: String? = null
    @SerializedName("cashProductCode")
    var cashProductCode: String? = null
    @SerializedName("oneOff")
    var oneOff: DonationTypeContent? = null
    @SerializedName("thankYouImageUrl")
    var thankYouImageUrl: String? = null
    /**
     * Gson still reads and writes this field; the deprecation only warns Kotlin callers.
     */
    @Deprecated("Remove relationship between fundraising campaign and donation campaign")
    @SerializedName("donationCampaign")
    var donationCampaign: DonationCampaign? = null

    /**
     * Has no SerializedName, so its JSON key is the field name under whatever naming policy the
     * Gson instance uses.
     */
    var fundraiseType: String? = null
}
