/*
 * Builds the profile menu, keeps a live notification count from Realm, and for each menu row
 * fetches fresh data before opening the matching detail screen. A tap marks the row as loading,
 * and the row's handler calls one of the API methods. Each API method subscribes an Rx request
 * that stores data in Database or PrefUtils, or puts it on the adapter's result. When the request
 * completes or fails it posts the adapter, which opens the screen through onViewDetails and clears
 * the row's loading state. The notification results and their change listener live from updateData
 * until onDestroy.
 */
package nz.org.calmetix.myworldvision.fragment.main

import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmResults

import java.io.Serializable

import nz.org.calmetix.myworldvision.AppApplication
import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.data.Database
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.fragment.profile.AddressDetailsFragment
import nz.org.calmetix.myworldvision.fragment.profile.NotificationFragment
import nz.org.calmetix.myworldvision.fragment.profile.PreferencesFragment
import nz.org.calmetix.myworldvision.fragment.profile.ProfileDetailsFragment
import nz.org.calmetix.myworldvision.fragment.profile.SecurityDetailsFragment
import nz.org.calmetix.myworldvision.model.Address
import nz.org.calmetix.myworldvision.model.Country
import nz.org.calmetix.myworldvision.model.ConnectionStatus
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.model.Interests
import nz.org.calmetix.myworldvision.model.InterestCause
import nz.org.calmetix.myworldvision.model.InterestRegion
import nz.org.calmetix.myworldvision.model.Notification
import nz.org.calmetix.myworldvision.model.User
import nz.org.calmetix.myworldvision.network.HttpStatusCode
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.setOnClickAction
import nz.org.calmetix.myworldvision.util.PrefUtils
import nz.org.calmetix.myworldvision.util.RunnableAdapter
import nz.org.calmetix.myworldvision.util.Utils

import retrofit2.Response

class ProfileFragment : BaseFragment() {

    companion object {
        fun newInstance(): BaseFragment = ProfileFragment()
    }

    /**
     * Live Realm query that stays null until updateData runs; it is kept as a field so its change
     * listener can be removed in onDestroy.
     */
    private var mNotifications: RealmResults<Notification>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates and wires the rows only while mRootView is null, so a view kept from an earlier
        // pass is returned as is and the rows are not set up twice.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_profile, container, false)

            setupProfileItem(mRootView?.findViewById(R.id.notifications), R.drawable.ic_notifications_0, R.string.text_notifications) { onNotification(it) }
            setupProfileItem(mRootView?.findViewById(R.id.details), R.drawable.ic_edit, R.string.text_your_personal_details) { onDetails(it) }
            setupProfileItem(mRootView?.findViewById(R.id.addresses), R.drawable.ic_address_0, R.string.text_your_address) { onAddress(it) }
            setupProfileItem(mRootView?.findViewById(R.id.security), R.drawable.ic_connection_0, R.string.text_sign_in_and_security) { onSecurity(it) }
            setupProfileItem(mRootView?.findViewById(R.id.preferences), R.drawable.ic_pref_0, R.string.text_preferences) { onPreferences(it) }
            setupProfileItem(mRootView?.findViewById(R.id.sign_out), R.drawable.ic_signout_0, R.string.text_sign_out, { onLogout(it) })
        }
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setDisplayHomeAsUpEnabled(false)
        setTitle(getString(R.string.text_profile))

        // Reads the count already stored before the network refresh finishes, so the row shows a
        // number straight away.
        updateData()
    }

    override fun onDestroy() {
        // Detaches the listener so Realm stops calling updateNotificationCount once the fragment
        // is destroyed.
        mNotifications?.removeAllChangeListeners()
        super.onDestroy()
    }

    override fun showProgress(show: Boolean) {
        // Does nothing once isFinishing is true, and otherwise routes the visibility change
        // through postAction like the other view updates here.
        if (isFinishing) return
        postAction {
            mRootView?.findViewById<View>(R.id.page_indicator)?.setVisibility(if (show) View.VISIBLE else View.GONE)
        }
    }

    /**
     * Every lookup is null-safe, so a row id missing from the layout is skipped without error.
     * Each action must end with setLoadingAnimation(view, false), or the row stays disabled and
     * keeps showing its spinner.
     */
    private fun setupProfileItem(itemView: View?, drawable: Int, label: Int, action: (View) -> Unit) {
        val imgIcon = itemView?.findViewById<ImageView>(R.id.img_icon)
        imgIcon?.setImageResource(drawable)
        imgIcon?.setVisibility(View.VISIBLE)
        itemView?.findViewById<TextView>(R.id.txt_label)?.setText(label)

        itemView?.setOnClickAction(
            {
                setLoadingAnimation(itemView, true)
            },
            action
        )
    }

    /**
     * The change listener keeps the count in step with Realm, and the direct call sets it for the
     * data already stored. The server's notifications are then fetched and stored, which the
     * listener shows.
     */
    private fun updateData() {
        mNotifications = Database.getNotifications()
        // Any change to stored notifications, such as the save made by getNotifications, recounts
        // them, so the badge follows the database without polling.
        mNotifications?.addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<Notification>> {
            results, changeSet -> updateNotificationCount()
        })

        updateNotificationCount()
        // The adapter does nothing on purpose, because this call only refreshes the stored data
        // that the listener then displays.
        getNotifications(object : RunnableAdapter() { override fun run() {} })
    }

    private fun updateNotificationCount() {
        // The count is 0 when the results were never loaded. For example, 3 stored notifications
        // enable the row and show "3", while 0 disables it so an empty list cannot be opened.
        val count = if (mNotifications != null) mNotifications!!.size else 0

        val itemView = mRootView?.findViewById<View>(R.id.notifications)
        itemView?.setEnabled(count > 0)
        itemView?.findViewById<TextView>(R.id.txt_option)?.setText(count.toString())
    }

    /**
     * Shows the indicator and hides the arrow while loading, disabling the row so repeated taps
     * cannot start a second request. Passing false reverses all three changes.
     */
    @Synchronized private fun setLoadingAnimation(itemView: View?, isLoading: Boolean) {
        postAction {
            val imgArrow = itemView?.findViewById<View>(R.id.img_arrow)
            val indicator = itemView?.findViewById<View>(R.id.indicator)

            if (isLoading) {
                imgArrow?.visibility = View.GONE
                indicator?.visibility = View.VISIBLE
            } else {
                imgArrow?.visibility = View.VISIBLE
                indicator?.visibility = View.GONE
            }
            itemView?.setEnabled(!isLoading)
        }
    }

    // Handle Profile Item click

    private fun onNotification(view: View) {
        // Refreshes the notifications before opening them. The adapter also runs after an error,
        // so the screen still opens with whatever is stored.
        getNotifications(object : RunnableAdapter() {
            override fun run() {
                onViewDetails(Const.Views.VIEW_NOTIFICATIONS)
                setLoadingAnimation(view, false)
            }
        })
    }

    private fun onDetails(view: View) {
        getProfile(object : RunnableAdapter() {
            override fun run() {
                onViewDetails(Const.Views.VIEW_PERSONAL_DETAILS)
                setLoadingAnimation(view, false)
            }
        })
    }

    private fun onAddress(view: View) {
        // Fetches countries together with the address only when none are stored yet. Otherwise
        // only the address is requested.
        if (!Database.isExistsCountries) {
            getPrimaryAddressWithCountries(object : RunnableAdapter() {
                override fun run() {
                    // result holds what onNext stored and is still null if the request failed.
                    onViewDetails(Const.Views.VIEW_ADDRESS_DETAILS, result)
                    setLoadingAnimation(view, false)
                }
            })
        } else {
            getPrimaryAddress(object : RunnableAdapter() {
                override fun run() {
                    // result is null when the supporter has no primary address, because
                    // getPrimaryAddress does not report a 404 as an error.
                    onViewDetails(Const.Views.VIEW_ADDRESS_DETAILS, result)
                    setLoadingAnimation(view, false)
                }
            })
        }
    }

    private fun onSecurity(view: View) {
        getConnectionStatus(object : RunnableAdapter() {
            override fun run() {
                // result carries the ConnectionStatus body, or null after an error, and
                // onViewDetails casts it to that type.
                onViewDetails(Const.Views.VIEW_SECURITY_DETAILS, result)
                setLoadingAnimation(view, false)
            }
        })
    }

    private fun onPreferences(view: View) {
        // With no supporter id stored, no request is made and no screen opens.
        val supporterId = PrefUtils.getSupporterId()?.toInt()
        if (supporterId != null) {
            // Uses a plain Runnable because this screen needs no result passed through it.
            getInterests(supporterId, Runnable {
                onViewDetails(Const.Views.VIEW_PREFERENCES)
                setLoadingAnimation(view, false)
            })
        }
    }

    private fun onLogout(view: View) {
        // Cancel only restores the row. Yes shows the page progress indicator and then signs out
        // through AppApplication.
        Utils.buildAlertDialog(activity!!, R.string.message_logout_title, R.string.message_logout_alert)
            .setNegativeButton(R.string.button_cancel, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    setLoadingAnimation(view, false)
                }
            })
            .setPositiveButton(R.string.button_yes, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    showProgress(true)
                    AppApplication.logout()
                }
            })
            .show()
    }

    // API

    private fun getNotifications(action: RunnableAdapter) {
        // onError shows the error and onComplete runs normally, and both post the same action, so
        // a caller always gets control back. onNext saves the response body as it is, even when
        // that body is null.
        val observable = NetworkClient.apiService.getNotifications().compose(NetworkClient.mySchedulers())
        addDisposable(observable.subscribeBy(
            onError = {
                showError(ErrorResponse.parseError(it))
                postAction(action)
            },
            onComplete = {
                postAction(action)
            },
            onNext = {
                Database.saveNotifications(it.body())
            }
        ))
    }

    private fun getProfile(action: RunnableAdapter) {
        val supporterId = PrefUtils.getSupporterId()?.toInt()
        if (supporterId != null) {
            // zip emits once both requests have succeeded, and the identity combiner passes the
            // array of responses through in listOf order. If either request fails, the whole chain
            // goes to onError.
            val observable = Observable.zip(
                listOf(
                    NetworkClient.apiService.getCountries(),
                    NetworkClient.apiService.getSupporterById(supporterId)
                ),
                { data -> data }
            ).compose(NetworkClient.mySchedulers())
            // onNext casts each entry by its position, so the order in listOf must match the
            // indexes: countries at 0, the supporter at 1.
            addDisposable(observable.subscribeBy(
                onError = {
                    showError(ErrorResponse.parseError(it))
                    postAction(action)
                },
                onComplete = {
                    postAction(action)
                },
                onNext = {
                    val countries = (it[0] as Response<List<Country>>).body()
                    val user = (it[1] as Response<User>).body()

                    Database.saveCountries(countries)
                    PrefUtils.saveUser(user)
                }
            ))
        }
    }

    private fun getPrimaryAddress(action: RunnableAdapter) {
        val supporterId = PrefUtils.getSupporterId()?.toInt()
        if (supporterId != null) {
            // The supporter id is parsed with toInt, so a stored id that is not numeric throws
            // before any request is made.
            val observable = NetworkClient.apiService.getPrimaryAddress(supporterId).compose(NetworkClient.mySchedulers())
            // A NotFound response counts as no address rather than a failure. Any other error, or
            // one with no code, is shown. In every case the action is posted, so the address
            // screen can still open.
            addDisposable(observable.subscribeBy(
                onError = {
                    val error = ErrorResponse.parseError(it)
                    // A missing primary address is not reported as an error
                    if (error.code == null || error.code != HttpStatusCode.NotFound.toInt()) {
                        showError(error)
                    }
                    postAction(action)
                },
                onComplete = {
                    postAction(action)
                },
                onNext = {
                    action?.result = it.body()
                }
            ))
        }
    }

    private fun getPrimaryAddressWithCountries(action: RunnableAdapter) {
        val supporterId = PrefUtils.getSupporterId()?.toInt()
        if (supporterId != null) {
            val observable = Observable.zip(
                listOf(
                    NetworkClient.apiService.getCountries(),
                    NetworkClient.apiService.getPrimaryAddress(supporterId)
                ),
                { data -> data }
            ).compose(NetworkClient.mySchedulers())
            // Unlike getPrimaryAddress, this zipped call shows every error, NotFound included,
            // because the countries and the address succeed or fail together.
            addDisposable(observable.subscribeBy(
                onError = {
                    showError(ErrorResponse.parseError(it))
                    postAction(action)
                },
                onComplete = {
                    postAction(action)
                },
                onNext = {
                    val countries = (it[0] as Response<List<Country>>).body()
                    val address = (it[1] as Response<Address>).body()

                    Database.saveCountries(countries)
                    action?.result = address
                }
            ))
        }
    }

    private fun getConnectionStatus(action: RunnableAdapter) {
        // Needs no supporter id. The response body goes to the adapter's result for the security
        // screen.
        val observable = NetworkClient.apiService.getConnectionStatus().compose(NetworkClient.mySchedulers())
        addDisposable(observable.subscribeBy(
            onError = {
                showError(ErrorResponse.parseError(it))
                postAction(action)
            },
            onComplete = {
                postAction(action)
            },
            onNext = {
                action?.result = it.body()
            }
        ))
    }

    private fun getInterests(supporterId: Int, action: Runnable) {
        // Requests the supporter's interests, all causes and all locations together. The positions
        // 0, 1 and 2 in listOf fix the casts made in onNext.
        val observable = Observable.zip(
            listOf(
                NetworkClient.apiService.getInterests(supporterId),
                NetworkClient.apiService.getCauses(),
                NetworkClient.apiService.getLocations()
            ),
            { data -> data }
        ).compose(NetworkClient.mySchedulers())
        // onNext attaches the fetched causes and locations to the interests object, saves both
        // lists, and then applies the supporter's selected ids. Those updates therefore run after
        // the lists they refer to are saved.
        addDisposable(observable.subscribeBy(
            onError = {
                showError(ErrorResponse.parseError(it))
                postAction(action)
            },
            onComplete = {
                postAction(action)
            },
            onNext = {
                val interests = (it[0] as Response<Interests>).body()
                val causes = (it[1] as Response<List<InterestCause>>).body()
                val locations = (it[2] as Response<List<InterestRegion>>).body()
                interests?.causes = causes
                interests?.locations = locations

                Database.saveInterestCauses(causes)
                Database.saveInterestRegions(locations)
                Database.updateInterestCauses(interests?.causeIds)
                Database.updateInterestRegions(interests?.locationIds)
            }
        ))
    }

    // Event handling

    private fun onViewDetails(viewId: String, data: Any? = null) {
        // Const.TAB_NAVIGATION picks the route. When it is set, the detail fragment replaces this
        // one in place with a fade. Otherwise Utils.viewDetails opens the screen from the activity
        // with a slide animation.
        if (Const.TAB_NAVIGATION) {
            val fragment: Fragment
            // An unknown viewId returns without navigating. data must match the target screen: an
            // Address or null for the address screen, and a ConnectionStatus or null for the
            // security screen, or the cast throws.
            when (viewId) {
                Const.Views.VIEW_NOTIFICATIONS -> fragment = NotificationFragment.newInstance()
                Const.Views.VIEW_PERSONAL_DETAILS -> fragment = ProfileDetailsFragment.newInstance()
                Const.Views.VIEW_ADDRESS_DETAILS -> fragment = AddressDetailsFragment.newInstance(data as Address?)
                Const.Views.VIEW_SECURITY_DETAILS -> fragment = SecurityDetailsFragment.newInstance(data as ConnectionStatus?)
                Const.Views.VIEW_PREFERENCES -> fragment = PreferencesFragment.newInstance()
                else -> return
            }
            replaceFragment(fragment, "", FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
        } else {
            // On this route data must be Serializable or null, or the cast throws.
            Utils.viewDetails(activity!!, viewId, data as Serializable?)
            activity?.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }
    }
}
