package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

/**
 * One address lookup suggestion: the id resolves it to a full Address, address is the text shown.
 */
class AddressLookup {

    @SerializedName("id")
    var id: String? = null

    @SerializedName("address")
    var address: String? = null
}
