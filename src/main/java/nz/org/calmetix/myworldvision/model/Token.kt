package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

/**
 * OAuth token reply of the auth service, also stored in the preferences as JSON.
 */
class Token {

    @SerializedName("access_token")
    var accessToken: String? = null

    @SerializedName("refresh_token")
    var refreshToken: String? = null

    /**
     * Lifetime in seconds, as sent by the auth service.
     */
    @SerializedName("expires_in")
    var expiresIn: Int = 0

    /**
     * Not sent by the auth service: PrefUtils.saveToken sets it to the expiry time in milliseconds.
     */
    var expires: Long = 0
}
