/*
 * Realm-persisted and Gson-mapped interest region with the same fields as InterestCause but stored
 * as its own Realm type.
 */
package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.io.Serializable

open class InterestRegion : RealmObject(), InterestItem, Serializable {

    /**
     * As the primary key, id is unique among stored regions.
     */
    @SerializedName("id")
    @PrimaryKey
    override var id: String? = null

    @SerializedName("name")
    override var name: String? = null

    @SerializedName("iconUrl")
    override var iconUrl: String? = null
    override var order: Int? = null
    override var selected: Boolean? = null
}
