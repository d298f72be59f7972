/*
 * Country record read from JSON by Gson and stored through Realm, which needs the class to be
 * open; id is the primary key, so each id is one stored row.
 */
package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.io.Serializable

open class Country : RealmObject(), Serializable {

    @SerializedName("id")
    @PrimaryKey
    var id: Int? = null
    @SerializedName("locationId")
    var locationId: String? = null
    @SerializedName("code")
    var code: String? = null
    @SerializedName("displayName")
    var displayName: String? = null
    @SerializedName("callingCode")
    var callingCode: String? = null
}
