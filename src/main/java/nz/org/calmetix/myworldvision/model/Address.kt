/*
 * A postal address that Gson maps under the keys shown. It is Serializable, so it can be put in
 * Intent extras.
 */
package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Address : Serializable {

    @SerializedName("line1")
    var line1: String? = null

    @SerializedName("line2")
    var line2: String? = null

    @SerializedName("city")
    var city: String? = null

    /**
     * ISO 3166 alpha-3 code, as in Country.code.
     */
    @SerializedName("countryCode")
    var countryCode: String? = null

    @SerializedName("postCode")
    var postCode: String? = null
}
