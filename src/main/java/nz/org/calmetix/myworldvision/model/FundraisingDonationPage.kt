/*
 * Holds one Gson-mapped page of fundraising donations together with the continuationToken string
 * returned alongside it.
 */
package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class FundraisingDonationPage : Serializable {

    @SerializedName("data")
    var data: List<FundraisingDonation>? = null

    @SerializedName("continuationToken")
    var continuationToken: String? = null
}
