/*
 * A Realm-stored payment method, also read from JSON by Gson, that holds either credit card or
 * direct debit fields under one id. The type string decides which set is in use. setCreditCard and
 * setDirectDebit each clear the other set, write the type and copy fields from a source, and
 * getPaymentType reads the type back. Scheduled payments link back to it through their
 * paymentMethod field.
 */
package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey

open class PaymentMethod : RealmObject() {

	@SerializedName("id")
	@PrimaryKey
	var id: String? = null


	@SerializedName("_type")
	var type: String? = null


	@SerializedName("isPreferred")
	var isPreferred: Boolean? = null


	/// Credit card properties


	@SerializedName("holderName")
	var holderName: String? = null

	@SerializedName("paymentGatewayBillingId")
	var paymentGatewayBillingId: String? = null


	@SerializedName("cardName")
	var cardName: String? = null


	@SerializedName("maskedNumber")
	var maskedNumber: String? = null


	@SerializedName("expiryMonth")
	var expiryMonth: String? = null

	@SerializedName("expiryYear")
	var expiryYear: String? = null

	/// Direct debit properties

	@SerializedName("accountPrefix")
	var accountPrefix: String? = null

	@SerializedName("accountNumber")
	var accountNumber: String? = null

	@SerializedName("accountSuffix")
	var accountSuffix: String? = null

	@SerializedName("accountHolderName")
	var accountHolderName: String? = null

	/**
	 * Realm fills this only on managed objects, from the ScheduledPayment rows whose paymentMethod
	 * points here; it is not stored itself.
	 */
	@LinkingObjects("paymentMethod")
	val scheduledPayments : RealmResults<ScheduledPayment>? = null

	fun getPaymentType(): PaymentTypes {
		return PaymentTypes.valueOf(type)
	}

	private fun resetCreditCard() {
		// Clear the credit card related data.
		cardName = null
		maskedNumber = null
		holderName = null
		expiryMonth = null
		expiryYear = null
		paymentGatewayBillingId = null
	}

	private fun resetDirectDebit() {
		// Clear the direct debit related data.

		accountPrefix = null
		accountNumber = null
		accountSuffix = null
		accountHolderName = null
	}

	/**
	 * Leaves id and isPreferred unchanged; a null source clears every card field, because each
	 * copy reads null. On a managed object this must run inside a Realm write transaction.
	 */
	fun setCreditCard(other: PaymentMethod?) {
		resetDirectDebit()

		this.type = PaymentTypes.CreditCard.toString()

		this.cardName = other?.cardName
		this.maskedNumber = other?.maskedNumber
		this.holderName = other?.holderName
		this.expiryMonth = other?.expiryMonth
		this.expiryYear = other?.expiryYear
		this.paymentGatewayBillingId = other?.paymentGatewayBillingId

	}

	fun setDirectDebit(other : PaymentMethod?) {
		resetCreditCard()
		this.type = PaymentTypes.DirectDebit.toString()

		this.accountPrefix = other?.accountPrefix
		this.accountNumber = other?.accountNumber
		this.accountSuffix = other?.accountSuffix
		this.accountHolderName = other?.accountHolderName
	}


	val scheduledPayment: ScheduledPayment?
		get() {
			// Returns the first linked payment, or null when none link here or the object is
			// unmanaged.
			return if (scheduledPayments != null && scheduledPayments!!.size>0) scheduledPayments!![0] else null
		}

	/**
	 * Equal only when the other object's id and type are non-null and match this one's. For
	 * example, two objects with id a1 and type CreditCard are equal even if their card numbers
	 * differ.
	 */
	override fun equals(other: Any?): Boolean {
		var rtnValue = false
		if (other is PaymentMethod) {
			if (other.id != null && other.id == this@PaymentMethod.id) {
				if (other.type != null && other.type == this@PaymentMethod.type) {
					rtnValue = true
				}
			}
		}
		return rtnValue
	}
}
