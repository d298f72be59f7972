/*
 * Notification channels that Gson maps by their exact names. A companion lookup turns any string
 * back into a constant, falling back to Unknown.
 */
package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

enum class NotificationTypes {
    @SerializedName("Email")
    Email,

    @SerializedName("Mail")
    Mail,

    @SerializedName("SMS")
    SMS,

    @SerializedName("Unknown")
    Unknown;

    companion object {
        /**
         * Only exact-case matches return a real channel. Null or any other text returns Unknown
         * instead of failing, so "sms" gives Unknown.
         */
        fun valueOf(value: String?): NotificationTypes {
            when (value) {
                "Email" -> return Email
                "Mail" -> return Mail
                "SMS" -> return SMS
                else -> return Unknown
            }
        }
    }
}
