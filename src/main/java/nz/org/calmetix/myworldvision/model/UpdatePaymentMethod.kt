package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName
import org.json.JSONObject

/**
 * Request body pairing a free-form org.json object with an operation string.
 */
class UpdatePaymentMethod {

    @SerializedName("data")
    var data: JSONObject? = null

    @SerializedName("operation")
    var operation: String? = null

}
