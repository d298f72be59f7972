/*
 * Shows a preferences screen with rows for interests, regions and notifications; the notifications
 * row is wired up but hidden. Tapping a row shows a spinner, fetches the supporter's saved
 * interests together with the full list of causes or regions, stores them through Database, then
 * opens the matching detail view and restores the row. Change listeners on the stored causes and
 * regions raise a modified flag. On each resume, a raised flag sends the selected cause and region
 * ids back to the server, and a successful send clears it. Listeners are attached in onCreate and
 * removed in onDestroy.
 */
package nz.org.calmetix.myworldvision.fragment.profile

import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.support.v4.app.FragmentTransaction
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import io.reactivex.Observable
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.subscribeBy
import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmResults

import java.io.Serializable
import java.util.concurrent.TimeUnit

import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.setOnClickAction
import nz.org.calmetix.myworldvision.data.Database
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.model.InterestCause
import nz.org.calmetix.myworldvision.model.InterestRegion
import nz.org.calmetix.myworldvision.model.Interests
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.util.PrefUtils
import nz.org.calmetix.myworldvision.util.RunnableAdapter
import nz.org.calmetix.myworldvision.util.Utils

import retrofit2.HttpException
import retrofit2.Response

/**
 * Fragment for Preferences
 *
 */
class PreferencesFragment : BaseFragment() {
    /**
     * Kept as fields so the listeners added in onCreate can be removed from the same result sets
     * in onDestroy.
     */
    private var mCauses: RealmResults<InterestCause>? = null
    private var mRegions: RealmResults<InterestRegion>? = null
    /**
     * Raised by any change to either result set, which may include the writes made by the fetch
     * methods below. It is cleared only when updateInterests gets a successful response, so a
     * failed or skipped upload is retried on the next resume.
     */
    private var mIsModified: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The change set is ignored: any insert, delete or edit counts as a modification.
        mCauses = Database.interestCauses
        mCauses?.addChangeListener(object : OrderedRealmCollectionChangeListener<RealmResults<InterestCause>> {
            override fun onChange(results: RealmResults<InterestCause>, set: OrderedCollectionChangeSet) {
                mIsModified = true
            }
        })
        mRegions = Database.interestRegions
        mRegions?.addChangeListener(object : OrderedRealmCollectionChangeListener<RealmResults<InterestRegion>> {
            override fun onChange(results: RealmResults<InterestRegion>, set: OrderedCollectionChangeSet) {
                mIsModified = true
            }
        })
    }

    /**
     * Listeners are removed before super so no callback reaches the fragment once it is being
     * destroyed.
     */
    override fun onDestroy() {
        mCauses?.removeAllChangeListeners()
        mRegions?.removeAllChangeListeners()
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated view is reused when mRootView is already set, so the rows are bound only
        // once even if the view is requested again.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_preferences, container, false)
            setupProfileItem(mRootView?.findViewById(R.id.interests), R.drawable.ic_interest_0, R.string.text_interests) { onInterests(it) }
            setupProfileItem(mRootView?.findViewById(R.id.regions), R.drawable.ic_address_0, R.string.text_regions) { onRegions(it) }
            setupProfileItem(mRootView?.findViewById(R.id.notification), R.drawable.ic_notice_0, R.string.text_notification) { onNotification(it) }
            // The row keeps its click action but is hidden, so it cannot be tapped.
            mRootView?.findViewById<View>(R.id.notification)?.visibility = View.GONE
        }
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setDisplayHomeAsUpEnabled(true)
        setTitle(getString(R.string.text_preferences))
    }

    override fun onResume() {
        super.onResume()

        // Without a supporter id nothing is sent and the flag stays raised.
        if (mIsModified) {
            PrefUtils.getSupporterId()?.toInt()?.let {
                val interests = Interests()
                interests.causeIds = Database.getInterestCauseIds()
                interests.locationIds = Database.getInterestRegionIds()
                updateInterests(it, interests)
            }
        }
    }

    /**
     * Shows the row's icon, sets its label, and gives setOnClickAction a callback that puts the
     * row into its loading state along with the row's own action.
     */
    private fun setupProfileItem(itemView: View?, @DrawableRes drawable: Int, @StringRes label: Int, action: (View) -> Unit) {
        itemView?.findViewById<ImageView>(R.id.img_icon)?.let {
            it.setImageResource(drawable)
            it.visibility = View.VISIBLE
        }
        itemView?.findViewById<TextView>(R.id.txt_label)?.setText(label)
        itemView?.setOnClickAction({ setLoadingAnimation(itemView, true) }, action)
    }

    /**
     * The lock only covers posting; the view changes run later inside postAction. A loading row is
     * disabled so further taps do not start a second fetch.
     */
    @Synchronized
    private fun setLoadingAnimation(itemView: View?, isLoading: Boolean) {
        postAction {
            val arrow = itemView?.findViewById<View>(R.id.img_arrow)
            val progress = itemView?.findViewById<View>(R.id.indicator)
            if (isLoading) {
                arrow?.visibility = View.GONE
                progress?.visibility = View.VISIBLE
            } else {
                arrow?.visibility = View.VISIBLE
                progress?.visibility = View.GONE
            }
            itemView?.isEnabled = !isLoading
        }
    }

    /**
     * The action runs after the fetch ends in success or error, so the detail view opens and the
     * spinner is cleared either way.
     */
    private fun onInterests(view: View) {
        getInterestCauses(object : RunnableAdapter() {
            override fun run() {
                onViewDetails(Const.Views.VIEW_PREFERENCE_DETAILS, "interests")
                setLoadingAnimation(view, false)
            }
        })
    }

    private fun onRegions(view: View) {
        getInterestLocations(object : RunnableAdapter() {
            override fun run() {
                onViewDetails(Const.Views.VIEW_PREFERENCE_DETAILS, "regions")
                setLoadingAnimation(view, false)
            }
        })
    }

    /**
     * No fetch is needed, so the details open at once and the row reset is posted behind it.
     */
    private fun onNotification(view: View) {
        onViewDetails(Const.Views.VIEW_PREFERENCE_DETAILS, "notifications")
        postAction { setLoadingAnimation(view, false) }
    }

    /**
     * Fetches the supporter's interest causes and all available causes, and stores them.
     */
    private fun getInterestCauses(action: Runnable) {
        PrefUtils.getSupporterId()?.toInt()?.let {
            val interestsRequest = NetworkClient.apiService.getInterests(it)
            val causesRequest = NetworkClient.apiService.getCauses()
            // zip waits for one item from each request and emits them in list order, so index 0
            // holds the interests response and index 1 holds the causes response; the identity
            // function passes that array through unchanged. An error from either request goes to
            // onError.
            val sequence = Observable.zip(listOf(interestsRequest, causesRequest),
                    Function<Array<Any>, Array<Any>> { args -> args })
                    .compose(NetworkClient.mySchedulers())
            // onError and onComplete never both fire for one subscription, so the action is posted
            // exactly once per call.
            addDisposable(sequence.subscribeBy(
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
                        interests?.causes = causes
                        Database.saveInterestCauses(causes)
                        Database.updateInterestCauses(interests?.causeIds)
                    }))
        }
    }

    /**
     * Fetches the supporter's interest regions and all available regions, and stores them.
     */
    private fun getInterestLocations(action: Runnable) {
        PrefUtils.getSupporterId()?.toInt()?.let {
            val interestsRequest = NetworkClient.apiService.getInterests(it)
            val locationsRequest = NetworkClient.apiService.getLocations()
            // Same pairing as for causes: index 0 holds the interests response and index 1 holds
            // the locations response.
            val sequence = Observable.zip(listOf(interestsRequest, locationsRequest),
                    Function<Array<Any>, Array<Any>> { args -> args })
                    .compose(NetworkClient.mySchedulers())
            addDisposable(sequence.subscribeBy(
                    onError = {
                        showError(ErrorResponse.parseError(it))
                        postAction(action)
                    },
                    onComplete = {
                        postAction(action)
                    },
                    onNext = {
                        val interests = (it[0] as Response<Interests>).body()
                        val locations = (it[1] as Response<List<InterestRegion>>).body()
                        interests?.locations = locations
                        Database.saveInterestRegions(locations)
                        Database.updateInterestRegions(interests?.locationIds)
                    }))
        }
    }

    private fun updateInterests(supporterId: Int, interests: Interests) {
        // A zero-delay timer emits a single value, so showProgress(true) runs as part of the chain
        // just before the update request is made.
        val sequence = Observable.timer(0, TimeUnit.SECONDS)
                .doOnNext { showProgress(true) }
                .flatMap { NetworkClient.apiService.updateInterests(supporterId, interests) }
                .flatMap {
                    // Retrofit returns non-2xx responses as ordinary items. Wrapping them in
                    // HttpException sends them to onError, so mIsModified stays raised for a later
                    // retry.
                    if (it.isSuccessful) Observable.just(it)
                    else Observable.error<Response<Void>>(HttpException(it))
                }
                .compose(NetworkClient.mySchedulers())
        addDisposable(sequence.subscribeBy(
                onError = {
                    showError(ErrorResponse.parseError(it))
                    showProgress(false)
                },
                onComplete = { showProgress(false) },
                onNext = {
                    mIsModified = false
                }))
    }

    /**
     * A subject-less when picks the first branch whose condition is true: with TAB_NAVIGATION set,
     * the detail view replaces this fragment in place; otherwise Utils.viewDetails handles it.
     * data must be a String in the first case and Serializable in the second. Callers here pass
     * "interests", "regions" or "notifications".
     */
    private fun onViewDetails(viewId: String, data: Any? = null) {
        when {
            Const.TAB_NAVIGATION -> when (viewId) {
                // Only VIEW_PREFERENCE_DETAILS is handled in tab mode; any other id does nothing.
                Const.Views.VIEW_PREFERENCE_DETAILS -> replaceFragment(PreferenceChildFragment.newInstance(data as String), "", FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
            }
            else -> {
                // activity!! throws if the fragment is no longer attached when the delayed action
                // runs.
                Utils.viewDetails(activity!!, viewId, data as Serializable)
                activity?.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
            }
        }
    }

    companion object {
        /**
         * Takes no arguments, so the attached bundle is empty.
         */
        fun newInstance(): BaseFragment {
            val args = Bundle()
            val fragment = PreferencesFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
