package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

/**
 * Reply to creating a fundraising page; only the new page's id is read.
 */
class CreateFundraisingProfileResponse {

    @SerializedName("id")
    var id: String? = null
}
