/*
 * Describes one tax statement from JSON, with its dates kept as unparsed text, a PDF link and a
 * Serializable form.
 */
package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class TaxStatement: Serializable {

    @SerializedName("id")
    var id: String? = null

    @SerializedName("date")
    var date: String? = null

    @SerializedName("fromDate")
    var fromDate: String? = null

    @SerializedName("toDate")
    var toDate: String? = null

    @SerializedName("pdfUrl")
    var pdfUrl: String? = null

    /**
     * Boxed, so an absent total stays null instead of 0.0.
     */
    @SerializedName("total")
    var total: Double? = null

}
