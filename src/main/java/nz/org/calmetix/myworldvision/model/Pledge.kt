/*
 * Holds one pledge as both a Gson-mapped JSON record and a Realm-stored row, with each JSON key
 * bound to a private field reached through an explicit getter and setter pair. ScheduledPayment
 * lists its pledges, and this class sees that link from the other side through a read-only inverse
 * collection. Two computed properties turn the stored type string and that collection into a
 * nullable kind flag and a single payment.
 */
package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey

open class Pledge : RealmObject() {

    /**
     * Serialized under the JSON key "_type"; isChildSponsorshipPledge reads it to classify the
     * pledge.
     */
    @SerializedName("_type")
    private var _type: String? = null

    fun get_type(): String? {
        return _type
    }

    fun set_type(value: String?) {
        _type = value
    }

    /**
     * Realm primary key, so at most one stored pledge can hold a given id; it stays nullable,
     * matching JSON where the key may be absent.
     */
    @SerializedName("id")
    @PrimaryKey
    private var id: String? = null

    fun getId(): String? {
        return id
    }

    fun setId(value: String?) {
        id = value
    }

    @SerializedName("firstName")
    private var firstName: String? = null

    fun getFirstName(): String? {
        return firstName
    }

    fun setFirstName(value: String?) {
        firstName = value
    }

    @SerializedName("lastName")
    private var lastName: String? = null

    fun getLastName(): String? {
        return lastName
    }

    fun setLastName(value: String?) {
        lastName = value
    }

    /**
     * Kept as the raw JSON text; nothing here parses it into a date.
     */
    @SerializedName("dateOfBirth")
    private var dateOfBirth: String? = null

    fun getDateOfBirth(): String? {
        return dateOfBirth
    }

    fun setDateOfBirth(value: String?) {
        dateOfBirth = value
    }

    @SerializedName("gender")
    private var gender: String? = null

    fun getGender(): String? {
        return gender
    }

    fun setGender(value: String?) {
        gender = value
    }

    @SerializedName("language")
    private var language: String? = null

    fun getLanguage(): String? {
        return language
    }

    fun setLanguage(value: String?) {
        language = value
    }

    @SerializedName("livesWith")
    private var livesWith: String? = null

    fun getLivesWith(): String? {
        return livesWith
    }

    fun setLivesWith(value: String?) {
        livesWith = value
    }

    /**
     * Only an identifier string; no stored object is linked through it here.
     */
    @SerializedName("childId")
    private var childId: String? = null

    fun getChildId(): String? {
        return childId
    }

    fun setChildId(value: String?) {
        childId = value
    }

    @SerializedName("projectId")
    private var projectId: String? = null

    fun getProjectId(): String? {
        return projectId
    }

    fun setProjectId(value: String?) {
        projectId = value
    }

    /**
     * Boxed Double, so a missing JSON amount stays null rather than reading as 0.0.
     */
    @SerializedName("amount")
    private var amount: Double? = null

    fun getAmount(): Double? {
        return amount
    }

    fun setAmount(value: Double?) {
        amount = value
    }

    @SerializedName("country")
    private var country: String? = null

    fun getCountry(): String? {
        return country
    }

    fun setCountry(value: String?) {
        country = value
    }

    @SerializedName("description")
    private var description: String? = null

    fun getDescription(): String? {
        return description
    }

    fun setDescription(value: String?) {
        description = value
    }

    @SerializedName("campaignCode")
    private var campaignCode: String? = null

    fun getCampaignCode(): String? {
        return campaignCode
    }

    fun setCampaignCode(value: String?) {
        campaignCode = value
    }

    @SerializedName("name")
    private var name: String? = null

    fun getName(): String? {
        return name
    }

    fun setName(value: String?) {
        name = value
    }

    @SerializedName("heroImageUrl")
    private var heroImageUrl: String? = null

    fun getHeroImageUrl(): String? {
        return heroImageUrl
    }

    fun setHeroImageUrl(value: String?) {
        heroImageUrl = value
    }

    @SerializedName("readMoreUrl")
    private var readMoreUrl: String? = null

    fun getReadMoreUrl(): String? {
        return readMoreUrl
    }

    fun setReadMoreUrl(value: String?) {
        readMoreUrl = value
    }

    /**
     * Inverse of ScheduledPayment.pledges: each ScheduledPayment whose pledges list holds this
     * pledge appears here, and there is no setter because Realm derives the set from that list.
     */
    @LinkingObjects("pledges")
    private var scheduledPayments: RealmResults<ScheduledPayment>? = null

    fun getScheduledPayments (): RealmResults<ScheduledPayment>? {
        return scheduledPayments
    }

    /**
     * Null when _type is null; otherwise true for "ChildSponsorshipPledge" in any letter case, so
     * "childsponsorshippledge" gives true and "Pledge" gives false.
     */
    val isChildSponsorshipPledge: Boolean?
        get() = _type?.equals("ChildSponsorshipPledge", ignoreCase = true)

    // First scheduled payment, or null when there is none
    val scheduledPayment: ScheduledPayment?
        get() {
            // Checks null and size before indexing, so an absent or empty collection yields null
            // instead of throwing; with several linked payments only the one at index 0 is
            // returned.
            if (scheduledPayments != null && scheduledPayments!!.size > 0) {
                return scheduledPayments!![0]
            }

            return null
        }

}
