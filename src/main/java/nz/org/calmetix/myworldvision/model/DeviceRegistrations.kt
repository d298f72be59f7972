/*
 * Gson body with three nullable strings, pnsHandle, installationId and platform, each null until
 * the caller sets it.
 */
package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

class DeviceRegistrations {
    @SerializedName("pnsHandle")
    var pnsHandle: String? = null
    @SerializedName("installationId")
    var installationId: String? = null
    @SerializedName("platform")
    var platform: String? = null
}
