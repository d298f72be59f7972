/*
 * Gson body wrapping one email address, passed in through the constructor.
 */
package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

class EmailCheck(emailAddress: String?) {

    @SerializedName("emailAddress")
    var emailAddress: String? = emailAddress
}
