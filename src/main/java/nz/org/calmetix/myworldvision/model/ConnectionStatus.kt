/*
 * Gson model of two nullable flags, facebook and password, which stay null when the JSON lacks the
 * key.
 */
package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class ConnectionStatus : Serializable {

    @SerializedName("facebook")
    var facebook: Boolean? = null

    @SerializedName("password")
    var password: Boolean? = null

}
