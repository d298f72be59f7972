/*
 * Payment kinds stored as strings in PaymentMethod.type; valueOf maps exact names back, and null
 * or any other string to Unknown.
 */
package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

enum class PaymentTypes {
	@SerializedName("CreditCard")
	CreditCard,

	@SerializedName("DirectDebit")
	DirectDebit,

	@SerializedName("Unknown")
	Unknown;

	companion object {
		fun valueOf(value: String?): PaymentTypes {
			return when (value) {
				"CreditCard" -> CreditCard
				"DirectDebit" -> DirectDebit
				else -> Unknown
			}
		}
	}

}
