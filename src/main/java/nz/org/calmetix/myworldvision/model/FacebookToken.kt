/*
 * Gson body wrapping one access token, passed in through the constructor.
 */
package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

class FacebookToken(accessToken: String?) {

    @SerializedName("accessToken")
    var accessToken: String? = accessToken
}
