package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName
import com.google.gson.JsonObject

/**
 * Request body pairing a free-form Gson JSON object with an operation string; Gson writes the
 * object as it is, not its internal fields.
 */
class UpdatePaymentMethod {

    @SerializedName("data")
    var data: JsonObject? = null

    @SerializedName("operation")
    var operation: String? = null

}
