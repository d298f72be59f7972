package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

/**
 * Request body setting a new password; hash and datetime come from the reset link.
 */
class ResetPassword(@SerializedName("hash")
                    var hash: String?,
                    @SerializedName("datetime")
                    var datetime: String?,
                    @SerializedName("password")
                    var password: String?)
