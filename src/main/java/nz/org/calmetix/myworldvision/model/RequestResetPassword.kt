package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

/**
 * Request body asking for a password reset email.
 */
class RequestResetPassword(@SerializedName("emailAddress")
                           var emailAddress: String?,
                           @SerializedName("returnUrl")
                           var returnUrl: String?,
                           @SerializedName("includeNativeScheme")
                           var includeNativeScheme: Boolean?)
