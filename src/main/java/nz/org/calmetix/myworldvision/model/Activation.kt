/*
 * Gson body carrying a single token value, set through the constructor.
 */
package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

class Activation(token: String?) {

    @SerializedName("token")
    var token: String? = token
}
