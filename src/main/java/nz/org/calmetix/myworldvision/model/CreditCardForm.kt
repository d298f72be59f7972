package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

/**
 * Request body saving a card the payment gateway has validated. Expiry parts are two-digit
 * strings (MM and YY).
 */
class CreditCardForm {

    @SerializedName("cardType")
    var cardType: String? = null
    @SerializedName("cardNumber")
    var cardNumber: String? = null
    @SerializedName("cardHolderName")
    var cardHolderName: String? = null
    @SerializedName("expiryMonth")
    var expiryMonth: String? = null
    @SerializedName("expiryYear")
    var expiryYear: String? = null
    @SerializedName("preferred")
    var preferred: Boolean? = null
    @SerializedName("paymentGatewayBillingId")
    var paymentGatewayBillingId: String? = null
}
