/*
 * Three member roles whose SerializedName values match the constant names, so JSON uses the same
 * words.
 */
package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

enum class MemberRole {
    @SerializedName("Owner")
    Owner,

    @SerializedName("Manager")
    Manager,

    @SerializedName("Member")
    Member
}
