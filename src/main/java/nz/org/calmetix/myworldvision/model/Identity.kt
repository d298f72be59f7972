/*
 * Gson mapping of a supporter and user id with a verification flag; every field is nullable, so
 * absent keys stay null.
 */
package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

class Identity {

    @SerializedName("supporterId")
    var supporterId: Int? = null

    @SerializedName("userId")
    var userId: Int? = null

    @SerializedName("isVerified")
    var isVerified: Boolean? = null
}
