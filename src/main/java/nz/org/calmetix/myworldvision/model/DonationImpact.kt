/*
 * Three nullable impact wording strings: one for a single child, one for several children, and a
 * default.
 */
package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class DonationImpact : Serializable {
    @SerializedName("oneChild")
    var oneChild: String? = null
    @SerializedName("multipleChildren")
    var multipleChildren: String? = null
    @SerializedName("default")
    var default: String? = null

}
