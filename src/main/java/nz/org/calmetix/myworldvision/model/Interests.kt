/*
 * Pairs the cause and location id lists that Gson reads from JSON with lists of InterestItem
 * objects.
 */
package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Interests : Serializable {

    @SerializedName("causeIds")
    var causeIds: List<String>? = null

    /**
     * Typed as the interface, so it can hold causes, regions or any other InterestItem.
     */
    var causes: List<InterestItem>? = null

    @SerializedName("locationIds")
    var locationIds: List<String>? = null

    var locations: List<InterestItem>? = null
}
