package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * One donation to a fundraising page. supporter is null for an anonymous donation;
 * dateTimeStamp is read in DATE_FORMAT_ZONE.
 */
class FundraisingDonation : Serializable {

    @SerializedName("supporter")
    var supporter: User? = null

    @SerializedName("amount")
    var amount: Double? = null

    @SerializedName("message")
    var message: String? = null

    @SerializedName("dateTimeStamp")
    var dateTimeStamp: String? = null
}
