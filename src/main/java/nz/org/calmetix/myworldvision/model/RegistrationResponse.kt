/*
 * Reads the isVerified flag from a registration reply; null when the JSON omits it.
 */
package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

class RegistrationResponse {

    @SerializedName("isVerified")
    var isVerified: Boolean? = null

}
