/*
 * Lists the transaction types used by the payment models, with a Gson name for each constant and a
 * string lookup that never throws.
 */
package nz.org.calmetix.myworldvision.model.payment

import com.google.gson.annotations.SerializedName

enum class TxnTypes {
    /**
     * Gson writes Auth as PatchData, and valueOf maps PatchData back to Auth, so both must change
     * together.
     */
    @SerializedName("PatchData") Auth,
    @SerializedName("Complete") Complete,
    @SerializedName("Purchase") Purchase,
    @SerializedName("Refund") Refund,
    @SerializedName("Validate") Validate,
    @SerializedName("UnknownError") UnknownError;

    companion object {

        // Maps the serialized name to its type; anything else is UnknownError
        fun valueOf(value: String?): TxnTypes {
            when (value) {
                "Purchase" -> return TxnTypes.Purchase
                "Refund" -> return TxnTypes.Refund
                "PatchData" -> return TxnTypes.Auth
                "Complete" -> return TxnTypes.Complete
                "Validate" -> return TxnTypes.Validate
            }
            // Also reached for null and for a constant's own name, e.g. valueOf("Auth") returns
            // UnknownError.
            return TxnTypes.UnknownError
        }
    }

}
