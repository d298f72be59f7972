package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * One entry of ErrorResponse.errors. Declared in this package, it takes the place of kotlin.Error
 * there.
 */
class Error : Serializable {

    @SerializedName("message")
    var message: String? = null
}
