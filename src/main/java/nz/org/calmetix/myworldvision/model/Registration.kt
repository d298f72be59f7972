package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

/**
 * Sign-up request body. Either password or facebookAccessToken is set; Gson leaves the null one
 * out.
 */
class Registration {

    @SerializedName("emailAddress")
    var emailAddress: String? = null

    @SerializedName("firstName")
    var firstName: String? = null

    @SerializedName("lastName")
    var lastName: String? = null

    @SerializedName("password")
    var password: String? = null

    @SerializedName("facebookAccessToken")
    var facebookAccessToken: String? = null

    @SerializedName("includeNativeScheme")
    var includeNativeScheme: Boolean? = null
}
