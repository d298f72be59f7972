/*
 * Gson model of a donation campaign: code and locationId, display text and image links, cash and
 * pledge product codes, and nested content for one-off and monthly giving plus impact wording.
 */
package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class DonationCampaign : Serializable {
    @SerializedName("code")
    var code: String? = null
    @SerializedName("locationId")
    var locationId: String? = null
    @SerializedName("name")
    var name: String? = null
    @SerializedName("shortDescription")
    var shortDescription: String? = null
    @SerializedName("readMoreUrl")
    var readMoreUrl: String? = null
    @SerializedName("thankYouImageUrl")
    var thankYouImageUrl: String? = null
    /**
     * An Int, so a fractional amount such as 12.5 in the JSON fails to read instead of being
     * rounded.
     */
    @SerializedName("basePerChild")
    var basePerChild: Int? = null
    @SerializedName("cashProductCode")
    var cashProductCode: String? = null
    @SerializedName("pledgeProductCode")
    var pledgeProductCode: String? = null
    @SerializedName("causeId")
    var causeId: String? = null
    @SerializedName("donationHandles")
    var donationHandles: List<Int>? = null
    @SerializedName("oneOff")
    var oneOff: DonationTypeContent? = null
    @SerializedName("monthly")
    var monthly: DonationTypeContent? = null
    @SerializedName("impact")
    var impact: DonationImpact? = null

}
