package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * An update posted on a fundraising page. createdDate is read in DATE_FORMAT_ZONE.
 */
class FundraisingProfilePost : Serializable {

    @SerializedName("id")
    var id: String? = null

    @SerializedName("fundraisingProfileId")
    var fundraisingProfileId: String? = null

    @SerializedName("body")
    var body: String? = null

    @SerializedName("imageUrl")
    var imageUrl: String? = null

    @SerializedName("createdDate")
    var createdDate: String? = null
}
