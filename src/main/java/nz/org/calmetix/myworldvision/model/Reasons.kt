/*
 * Maps reason codes to fixed constants, either through Gson's SerializedName spellings or through
 * valueOf, which compares lower-cased text and sends null or unknown input to UnknownReason.
 */
package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

enum class Reasons {
    @SerializedName("DuplicateTeamCampaign")
    DuplicateTeamCampaign,
    @SerializedName("InappropriateImage")
    InappropriateImage,
    @SerializedName("incorrectPassword")
    IncorrectPassword,
    @SerializedName("UserAlreadyExists")
    UserAlreadyExists,
    @SerializedName("UnknownReason")
    UnknownReason;

    companion object {
        /**
         * For example "USERALREADYEXISTS" gives UserAlreadyExists, while null or "Other" gives
         * UnknownReason.
         */
        fun valueOf(value: String?): Reasons {
            return when (value?.lowercase()) {
                "useralreadyexists" -> UserAlreadyExists
                "incorrectpassword" -> IncorrectPassword
                "inappropriateimage" -> InappropriateImage
                "duplicateteamcampaign" -> DuplicateTeamCampaign
                else -> UnknownReason
            }
        }
    }
}
