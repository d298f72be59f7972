package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

/**
 * A question shown in the support list; url is the page opened for it.
 */
class Faq {

    @SerializedName("question")
    var question: String? = null

    @SerializedName("url")
    var url: String? = null
}
