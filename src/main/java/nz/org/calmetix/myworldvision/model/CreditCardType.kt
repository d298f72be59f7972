/*
 * Gson model of one card type's checks: allowed number lengths and CVC lengths, a luhn flag, an
 * enabled flag and two patterns kept as raw strings.
 */
package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class CreditCardType : Serializable {
    @SerializedName("lengths")
    var lengths: List<Int>? = null

    @SerializedName("cvcLengths")
    var cvcLengths: List<Int>? = null
    @SerializedName("luhn")
    var luhn: Boolean? = null
    @SerializedName("enabled")
    var enabled: Boolean? = null
    @SerializedName("name")
    var name: String? = null
    @SerializedName("displayName")
    var displayName: String? = null
    @SerializedName("fullPattern")
    var fullPattern: String? = null
    @SerializedName("partialPattern")
    var partialPattern: String? = null
}
