/*
 * Stores and reads the app's Realm data (countries, notifications, pledges, payment methods,
 * interest causes and regions) behind one singleton. initializeDatabase must run before any other
 * member, because getDatabase returns Realm's default instance and that needs the default
 * configuration it installs. Reads return live Realm results, sorted by id or by a stored order.
 * Most save methods replace a whole table in a single transaction, by deleting then calling
 * copyToRealmOrUpdate, so readers see either the old rows or the new ones. Interest causes and
 * regions also keep a list position in order and a selected flag that is set from lists of ids.
 */
package nz.org.calmetix.myworldvision.data

import android.content.Context

import io.realm.Case
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmObject
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.Sort

import nz.org.calmetix.myworldvision.model.Country
import nz.org.calmetix.myworldvision.model.InterestCause
import nz.org.calmetix.myworldvision.model.InterestRegion
import nz.org.calmetix.myworldvision.model.Notification
import nz.org.calmetix.myworldvision.model.NotificationItem
import nz.org.calmetix.myworldvision.model.PaymentMethod
import nz.org.calmetix.myworldvision.model.Pledge
import nz.org.calmetix.myworldvision.model.ScheduledPayment

object Database {

    private lateinit var SCHEMA_NAME: String
    private var SCHEMA_VERSION: Long = 0

    /**
     * The init block runs on first access of the object, so these values are set before
     * initializeDatabase reads them. Realm compares SCHEMA_VERSION with the version stored in the
     * file and runs DatabaseMigration when the file is older.
     */
    init {
        this.SCHEMA_NAME = "default.realm"
        this.SCHEMA_VERSION = 2
    }

    @Synchronized
    internal fun getDatabase(): Realm {
        return Realm.getDefaultInstance()
    }

    /**
     * Call once at startup, before any query. NotificationItem.setupNotifications runs last, so
     * the default configuration is already in place when it runs.
     */
    fun initializeDatabase(context: Context) {
        Realm.init(context)

        val config = RealmConfiguration.Builder()
                .name(SCHEMA_NAME)
                .schemaVersion(SCHEMA_VERSION)
                .migration(DatabaseMigration())
                .build()

        Realm.setDefaultConfiguration(config)

        NotificationItem.setupNotifications()
    }

    /**
     * Deletes every object of every model in one transaction and keeps the schema.
     */
    fun dropAllTables() {
        getDatabase().executeTransaction { it.deleteAll() }
    }

    /**
     * Realm only allows delete inside a write transaction, so callers must wrap this in
     * executeTransaction.
     */
    fun<T: RealmObject> delete(clazz: Class<T>) {
        getDatabase().delete(clazz)
    }

    fun executeTransaction(transaction: Realm.Transaction) {
        getDatabase().executeTransaction(transaction)
    }

    /**
     * Adapts Kotlin lambdas to Realm's callback interfaces, and a null callback is passed as null.
     * The transaction runs on a background thread with its own Realm, so the lambda must use its
     * argument and not getDatabase().
     */
    fun executeTransactionAsync(transaction: (it: Realm) -> Unit, onSuccess: (() -> Unit)? = null, onError: ((throwable: Throwable) -> Unit)? = null) {
        getDatabase().executeTransactionAsync(Realm.Transaction { transaction(it) }, onSuccess?.let { Realm.Transaction.OnSuccess { onSuccess() } }, onError?.let { Realm.Transaction.OnError { onError(it) } })
    }

    fun<T: RealmObject> where(clazz: Class<T>): RealmQuery<T> {
        return getDatabase().where(clazz)
    }

    fun<T: RealmObject> getFirstObject(clazz: Class<T>): T? {
        return getDatabase().where(clazz).findFirst()
    }

    /**
     * True when at least one Country is stored, whether or not it has a calling code.
     */
    val isExistsCountries: Boolean
        get() {
            val results = getDatabase().where(Country::class.java).findAll()

            return results != null && results.size > 0
        }

    /**
     * Countries without a calling code are left out.
     */
    fun getCountries(): RealmResults<Country> = getDatabase().where(Country::class.java)
                .isNotNull("callingCode")
                .findAll().sort("id", Sort.ASCENDING)

    // Countries by calling code, with New Zealand and Australia moved to the top
    val countriesSortByNumber: List<Country>?
        get() {
            // distinct keeps one country per calling code. The sort is by string, so for example
            // "+1", "+44", "+61", "+64", "+7" come out in that order.
            val results = getDatabase().where(Country::class.java)
                    .isNotNull("callingCode")
                    .distinct("callingCode")
                    .sort("callingCode", Sort.ASCENDING)

            val au = results?.firstOrNull { it.callingCode == "+61" }
            val nz = results?.firstOrNull { it.callingCode == "+64" }

            // Australia is inserted at index 0 first and New Zealand after it, so New Zealand ends
            // up first. For example [+1, +44, +61, +64] becomes [+1, +44], then [+61, +1, +44],
            // then [+64, +61, +1, +44]. When a code is missing, remove(null) changes nothing and
            // nothing is inserted.
            return results?.toMutableList()?.apply {
                remove(au); remove(nz); au?.let { add(0, it) }; nz?.let { add(0, it) }
            }
        }

    /**
     * Calling codes match by exact case. The code and name lookups below ignore case.
     */
    fun getCountryByCallingCode(callingCode: String?): Country? {
        return getDatabase().where(Country::class.java)
                .equalTo("callingCode", callingCode)
                .findFirst()
    }

    fun getCountryByCode(code: String?): Country? {
        return getDatabase().where(Country::class.java)
                .equalTo("code", code, Case.INSENSITIVE)
                .findFirst()
    }

    fun getCountryByName(name: String?): Country? {
        return getDatabase().where(Country::class.java)
                .equalTo("displayName", name, Case.INSENSITIVE)
                .findFirst()
    }

    /**
     * Deleting and inserting in the same transaction means no reader ever sees an empty Country
     * table.
     */
    fun saveCountries(countries: List<Country>?) {
        this.executeTransaction(Realm.Transaction {
            getDatabase().where(Country::class.java).findAll().deleteAllFromRealm()
            getDatabase()?.copyToRealmOrUpdate(countries)
        })
    }

    fun saveNotifications(notifications: List<Notification>?) {
        this.executeTransaction(Realm.Transaction {
            getDatabase().where(Notification::class.java).findAll().deleteAllFromRealm()
            getDatabase()?.copyToRealmOrUpdate(notifications)
        })
    }

    fun getNotificationItems(): RealmResults<NotificationItem> = getDatabase().where(NotificationItem::class.java)
                .findAll().sort("id", Sort.ASCENDING)

    fun getNotificationItemById(id: String?): NotificationItem? {
        return getDatabase().where(NotificationItem::class.java)
                .equalTo("id", id)
                .findFirst()
    }

    fun saveNotificationItems(notifications: List<NotificationItem>?) {
        this.executeTransaction(Realm.Transaction {
            getDatabase().where(NotificationItem::class.java).findAll().deleteAllFromRealm()
            getDatabase()?.copyToRealmOrUpdate(notifications)
        })
    }

    /**
     * Unlike saveNotificationItems, nothing is deleted first. Items are matched by primary key and
     * overwritten, and stored items missing from the list stay.
     */
    fun updateNotificationItems(notifications: List<NotificationItem>?) {
        this.executeTransaction(Realm.Transaction {
            getDatabase()?.copyToRealmOrUpdate(notifications)
        })
    }

    /**
     * Sorted by id, highest id first.
     */
    fun getNotifications(): RealmResults<Notification> = getDatabase().where(Notification::class.java)
                .findAll().sort("id", Sort.DESCENDING)

    val pledges: RealmResults<Pledge>
        get() = getDatabase().where(Pledge::class.java)
                .findAll()
                .sort("id", Sort.ASCENDING)

    fun getPledgeById(id: String?): Pledge? {
        return getDatabase().where(Pledge::class.java).equalTo("id", id).findFirst()
    }

    /**
     * Link query: a pledge matches when any of its scheduled payments uses a payment method with
     * this id.
     */
    fun getPledgesByPaymentId(paymentMethodId: String?): RealmResults<Pledge> {
        return getDatabase().where(Pledge::class.java)
                .equalTo("scheduledPayments.paymentMethod.id", paymentMethodId)
                .findAll()
                .sort("id", Sort.ASCENDING)
    }

    /**
     * Clears both Pledge and ScheduledPayment before copying. copyToRealmOrUpdate also copies
     * linked objects, so only pledges reachable from the given payments are stored again.
     */
    fun saveScheduledPayments(scheduledPayments: List<ScheduledPayment>?) {
        this.executeTransaction(Realm.Transaction {
            getDatabase().delete(Pledge::class.java)
            getDatabase().delete(ScheduledPayment::class.java)

            getDatabase()?.copyToRealmOrUpdate(scheduledPayments)
        })
    }

    /**
     * A null type returns payment methods of every type.
     */
    fun getPaymentMethods(type: String? = null): RealmResults<PaymentMethod> {
        val query = getDatabase().where(PaymentMethod::class.java)

        type?.let { query.equalTo("type", it) }

        return query.findAll().sort("id", Sort.ASCENDING)
    }

    /**
     * A null id excludes nothing and returns every payment method.
     */
    fun getPaymentMethodExcludes(id: String?): RealmResults<PaymentMethod> {
        val query = getDatabase().where(PaymentMethod::class.java)

        id?.let { query.notEqualTo("id", it) }

        return query.findAll().sort("id", Sort.ASCENDING)
    }

    fun getPaymentMethodById(id: String?): PaymentMethod? {
        return getDatabase().where(PaymentMethod::class.java).equalTo("id", id).findFirst()
    }

    fun getCreditCards(): RealmResults<PaymentMethod> {
        return getPaymentMethods("CreditCard")
    }

    fun getDirectDebits(): RealmResults<PaymentMethod> {
        return getPaymentMethods("DirectDebit")
    }

    fun addPaymentMethod(paymentMethod: PaymentMethod?) {
        this.executeTransaction(Realm.Transaction {
            getDatabase()?.copyToRealmOrUpdate(paymentMethod)
        })
    }

    /**
     * When no method has this id, nothing is deleted.
     */
    fun removePaymentMethod(id: String?) {
        this.executeTransaction(Realm.Transaction {
            getDatabase().where(PaymentMethod::class.java)
                    .equalTo("id", id).findAll().deleteAllFromRealm()
        })
    }

    // Replaces stored payment methods (of the given type) with the given list
    fun savePaymentMethods(paymentMethods: List<PaymentMethod>?, type: String? = null) {
        // Deletes only stored methods of the given type whose ids are missing from the new list,
        // then upserts the list. For example, with stored CreditCard a and b and DirectDebit c,
        // save([b, d], "CreditCard") deletes a, keeps c and upserts b and d.
        this.executeTransaction(Realm.Transaction {
            val query = getDatabase().where(PaymentMethod::class.java)

            type?.let { query.equalTo("type", it) }

            paymentMethods?.let {
                val ids = mutableListOf<String?>()
                it.mapTo(ids) { it.id }

                // With a null or empty list there is no id filter, so every method of the type is
                // deleted, or every method at all when type is null.
                if (ids.size > 0) {
                    query.not().`in`("id", ids.toTypedArray())
                }
            }

            query.findAll().deleteAllFromRealm()
            getDatabase()?.copyToRealmOrUpdate(paymentMethods)
        })
    }

    /**
     * Only credit cards are touched. The card whose id matches becomes preferred and all the
     * others are cleared, so an unknown id leaves no preferred card. These are managed objects, so
     * the changes are saved when the transaction commits, without a copy.
     */
    fun setDefaultPaymentMethod(id: String?) {
        this.executeTransaction(Realm.Transaction {
            val paymentMethods = getDatabase().where(PaymentMethod::class.java)
                    .equalTo("type", "CreditCard").findAll()

            for (paymentMethod in paymentMethods) {
                paymentMethod.isPreferred = paymentMethod.id == id
            }
        })
    }

    val interestCauses: RealmResults<InterestCause>
        get() = getDatabase()
                .where(InterestCause::class.java)
                .findAll()
                .sort("order", Sort.ASCENDING)

    /**
     * A selected cause with a null id is returned as "".
     */
    fun getInterestCauseIds(): List<String> {
        val ids = mutableListOf<String>()
        getDatabase().where(InterestCause::class.java)
                .equalTo("selected", true)
                .findAll()
                .mapTo(ids) { it.id ?: "" }

        return ids
    }

    fun getInterestCauseById(id: String?): InterestCause? {
        return getDatabase()
                .where(InterestCause::class.java)
                .equalTo("id", id)
                .findFirst()
    }

    fun saveInterestCauses(causes: List<InterestCause>?) {
        this.executeTransaction(Realm.Transaction {
            getDatabase()
                    .where(InterestCause::class.java)
                    .findAll().deleteAllFromRealm()

            // The list position is written into order before copying, so interestCauses comes back
            // in the order of the given list. This changes the caller's objects.
            causes?.forEachIndexed { index, interestCause ->
                interestCause.order = index
            }

            getDatabase()?.copyToRealmOrUpdate(causes)
        })
    }

    /**
     * A null list does nothing. An empty list deselects every cause.
     */
    fun updateInterestCauses(ids: List<String>?) {
        ids?.let {
            this.executeTransaction(Realm.Transaction {
                val causes = getDatabase()
                        .where(InterestCause::class.java)
                        .findAll()

                causes.forEach {
                    var isSearch = false

                    // Ids match regardless of case. return@forEach ends only the check for the
                    // current id, and once isSearch is true the remaining ids cannot change it.
                    ids.forEach { id ->
                        if (it.id.equals(id, true)) {
                            isSearch = true
                            return@forEach
                        }
                    }

                    it.selected = isSearch
                }

                getDatabase()?.copyToRealmOrUpdate(causes)
            })
        }
    }

    val interestRegions: RealmResults<InterestRegion>
        get() = getDatabase()
                .where(InterestRegion::class.java)
                .findAll()
                .sort("order", Sort.ASCENDING)

    fun getInterestRegionIds(): List<String> {
        val ids = mutableListOf<String>()
        getDatabase().where(InterestRegion::class.java)
                .equalTo("selected", true)
                .findAll()
                .mapTo(ids) { it.id ?: "" }

        return ids
    }

    fun getInterestRegionById(id: String?): InterestRegion? {
        return getDatabase()
                .where(InterestRegion::class.java)
                .equalTo("id", id)
                .findFirst()
    }

    /**
     * Same replace-and-number scheme as saveInterestCauses: each region's order becomes its index
     * in the given list.
     */
    fun saveInterestRegions(regions: List<InterestRegion>?) {
        this.executeTransaction(Realm.Transaction {
            getDatabase().where(InterestRegion::class.java).findAll().deleteAllFromRealm()

            regions?.forEachIndexed { index, interestRegion ->
                interestRegion.order = index
            }

            getDatabase()?.copyToRealmOrUpdate(regions)
        })
    }

    /**
     * Same as updateInterestCauses: a null list does nothing, and each stored region is selected
     * only if its id appears in the list, ignoring case.
     */
    fun updateInterestRegions(ids: List<String>?) {
        ids?.let {
            this.executeTransaction(Realm.Transaction {
                val regions = getDatabase()
                        .where(InterestRegion::class.java)
                        .findAll()

                regions.forEach {
                    var isSearch = false;

                    ids.forEach { id ->
                        if (it.id.equals(id, true)) {
                            isSearch = true
                            return@forEach
                        }
                    }

                    it.selected = isSearch
                }

                getDatabase()?.copyToRealmOrUpdate(regions)
            })
        }
    }

}
