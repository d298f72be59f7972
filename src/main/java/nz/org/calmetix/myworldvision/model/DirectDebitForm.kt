/*
 * Gson form body for a bank account given as number, prefix and suffix strings, plus holder name
 * and an isPreferred flag; unset fields stay null.
 */
package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

class DirectDebitForm {

    @SerializedName("accountNumber")
    var accountNumber: String? = null
    @SerializedName("accountPrefix")
    var accountPrefix: String? = null
    @SerializedName("accountSuffix")
    var accountSuffix: String? = null
    @SerializedName("accountHolderName")
    var accountHolderName: String? = null
    @SerializedName("isPreferred")
    var isPreferred: Boolean? = null
}
