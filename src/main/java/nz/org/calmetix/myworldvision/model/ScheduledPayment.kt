/*
 * Stores a scheduled payment in Realm with its id as primary key, and owns the pledges list that
 * Pledge.scheduledPayments reads from the other side.
 */
package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class ScheduledPayment : RealmObject() {

    @SerializedName("id")
    @PrimaryKey
    var id: String? = null

    @SerializedName("frequency")
    var frequency: String? = null

    @SerializedName("paymentMethod")
    var paymentMethod: PaymentMethod? = null

    @SerializedName("firstPaymentDue")
    var firstPaymentDue: String? = null

    @SerializedName("nextPaymentDue")
    var nextPaymentDue: String? = null

    @SerializedName("type")
    var type: String? = null

    /**
     * Each Pledge added here gains this payment in its scheduledPayments results.
     */
    @SerializedName("pledges")
    var pledges: RealmList<Pledge>? = null

}
