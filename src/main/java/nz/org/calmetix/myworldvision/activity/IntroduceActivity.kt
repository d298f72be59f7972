/*
 * Runs a two-step interest picker: the fragment first shows causes, then regions, and reports each
 * step's items back through onNext. The ids of the selected items are stored on the shared
 * Interests object after each step. Once regions are done, both id lists are sent to the server
 * for the current supporter. On success, the full cause and region lists are saved locally and the
 * user is moved to MainActivity. Causes must be handled before regions, because the upload reads
 * causeIds that only the first step sets.
 */
package nz.org.calmetix.myworldvision.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.support.v7.widget.Toolbar
import android.view.View
import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.data.Database
import nz.org.calmetix.myworldvision.fragment.introduce.IntroduceFragment
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.model.InterestCause
import nz.org.calmetix.myworldvision.model.InterestItem
import nz.org.calmetix.myworldvision.model.InterestRegion
import nz.org.calmetix.myworldvision.model.Interests
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.util.PrefUtils
import retrofit2.HttpException

class IntroduceActivity : BaseActivity(), IntroduceFragment.OnActiontInterface {
    /**
     * This comes from the launching intent and is null if the extra is missing or of another type.
     * In that case neither step stores ids, and the upload carries null lists.
     */
    private var mInterests: Interests? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_introduce)
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)

        if (intent.hasExtra(Const.Keys.KEY_INTERESTS)) {
            mInterests = intent.getSerializableExtra(Const.Keys.KEY_INTERESTS) as? Interests
        }

        // The tag passed here is what onNext later switches on to know which step finished.
        replaceFragment(IntroduceFragment.newInstance("causes", mInterests?.causes), "causes", FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
    }

    override val containerViewId get() = R.id.container

    /**
     * Any tag other than "causes" or "regions" is ignored, and its action is never posted.
     */
    override fun onNext(tag: String?, interests: List<InterestItem>?, action: Runnable?) {
        when (tag) {
            "causes" -> {
                val causeIds = ArrayList<String>()
                interests?.forEach { interestItem ->
                    if (interestItem.selected == true) {
                        // A selected item with a null id throws here.
                        causeIds.add(interestItem.id!!)
                    }
                }
                // Only ids are stored; the full cause list stays untouched for the local save
                // after upload.
                mInterests?.causeIds = causeIds
                replaceFragment(IntroduceFragment.newInstance("regions", mInterests?.locations), "regions",
                        FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
                postAction(action)
            }
            "regions" -> {
                val locationIds = ArrayList<String>()
                interests?.forEach { interestItem ->
                    if (interestItem.selected == true) {
                        locationIds.add(interestItem.id!!)
                    }
                }
                mInterests?.locationIds = locationIds
                // The action is posted by updateInterests once the request finishes, not here.
                updateInterests(action)
            }
        }
    }

    private fun updateInterests(action: Runnable?) {
        // With no supporter id, nothing is sent and the action is never posted, so the screen
        // stays on the regions step.
        val supporterId = PrefUtils.getSupporterId()?.toInt()
        supporterId?.let {
            // A fresh object is sent so that only the two id lists go to the server, not the full
            // cause and location lists.
            val interests = Interests()
            interests.causeIds = mInterests?.causeIds
            interests.locationIds = mInterests?.locationIds

            val observable = NetworkClient.apiService.updateInterests(supporterId, interests)
                    .flatMap { if (it.isSuccessful) Observable.just(it) else Observable.error(HttpException(it))}
                    .compose(NetworkClient.mySchedulers())

            // The lists are saved in onNext, which runs before onComplete navigates away. On
            // error, the user stays on the regions step with the parsed message, and the action is
            // still posted.
            addDisposable(observable.subscribeBy(
                    onNext = {
                        @Suppress("UNCHECKED_CAST")
                        Database.saveInterestCauses(mInterests?.causes as? List<InterestCause>)
                        @Suppress("UNCHECKED_CAST")
                        Database.saveInterestRegions(mInterests?.locations as? List<InterestRegion>)
                    },
                    onComplete = {
                        moveNext()
                        postAction(action)
                    },
                    onError = {
                        showError(ErrorResponse.parseError(it))
                        postAction(action)
                    }
            ))
        }
    }

    private fun moveNext() {
        val intent = Intent(this, MainActivity::class.java)
        // The same flags as elsewhere: an existing MainActivity is reused, and anything above it
        // is cleared.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        finish()
    }
}
