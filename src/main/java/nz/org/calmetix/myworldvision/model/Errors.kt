/*
 * Known error codes, which Gson reads through their SerializedName strings and callers map by hand
 * through valueOf.
 */
package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

enum class Errors {
    @SerializedName("invalid_grant")
    INVALID_GRANT,
    @SerializedName("unknown_error")
    UNKNOWN_ERROR
    ;

    companion object {
        /**
         * Only "invalid_grant" matches; any other text, and null, gives UNKNOWN_ERROR instead of
         * throwing.
         */
        fun valueOf(value: String?): Errors {
            return when (value) {
                "invalid_grant" -> INVALID_GRANT
                else -> UNKNOWN_ERROR
            }
        }
    }
}
