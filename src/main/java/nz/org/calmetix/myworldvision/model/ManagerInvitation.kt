/*
 * Gson-mapped invitation carrying a supporterId and emailAddress. includeNativeScheme starts as
 * true, so it is written as true unless it is cleared.
 */
package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class ManagerInvitation : Serializable {

    @SerializedName("includeNativeScheme")
    var includeNativeScheme : Boolean = true

    @SerializedName("supporterId")
    var supporterId: String? = null


    @SerializedName("emailAddress")
    var emailAddress: String? = null
}
