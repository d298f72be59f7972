/*
 * Serves as the common parent of the app's activities and implements OnFragmentInterface, so
 * fragments can drive navigation, messages and the toolbar through their host. onCreate wraps the
 * default uncaught-exception handler, starts crash reporting and registers one broadcast receiver.
 * onDestroy unregisters that receiver, disposes the Rx subscriptions and restores the handler.
 * Back presses pass first through fragment-registered OnBackListeners and only then reach the
 * framework. Fragment transactions share one animation mapping and one rule: a completion runnable
 * runs on commit or is posted afterwards. Most toolbar hooks do nothing here, so subclasses such
 * as AuthenticateActivity override only what their layout supports.
 */
package nz.org.calmetix.myworldvision.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View

import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore
import com.google.firebase.analytics.FirebaseAnalytics

import io.fabric.sdk.android.Fabric
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.util.concurrent.atomic.AtomicInteger

import nz.org.calmetix.myworldvision.AppApplication
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.fragment.OnFragmentInterface
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.util.Utils

/**
 * Base class for our application.
 * This class handled the following features:
 * 1. Uncaught crash handle/report
 * 2. Broadcast monitor
 * 3. Back press listeners and fragment transactions
 */

open class BaseActivity : AppCompatActivity(), OnFragmentInterface {


    /**
     * activityCount is shared by every BaseActivity in the process: onResume adds one and onPause
     * subtracts one, so it counts resumed activities. For example, going from screen A to screen B
     * reads 1, then 0 after A pauses, then 1 again after B resumes.
     */
    companion object {
        private val TAG = BaseActivity::class.java.simpleName
        private val activityCount = AtomicInteger()
    }

    private var uncaughtExceptionHandler: Thread.UncaughtExceptionHandler? = null

    // --------------------------------------------------------------------------------
    // Android interface
    // --------------------------------------------------------------------------------

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Add uncaught exception handler
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        uncaughtExceptionHandler = previousHandler
        // The wrapper forwards to whatever handler was the default when this activity was created,
        // and onDestroy restores that handler. It holds that handler, not this activity, so a
        // wrapper restored by a later activity keeps no destroyed activity alive.
        Thread.setDefaultUncaughtExceptionHandler { thread, e -> previousHandler?.uncaughtException(thread, e) }


        // Enable crash reporting unless this is a debug build
        if (!"release".equals("debug", ignoreCase = true)) {
            // Builds a Crashlytics kit whose core is explicitly enabled and registers it with
            // Fabric against this activity.
            val crashlyticsKit = Crashlytics.Builder()
                    .core(CrashlyticsCore.Builder().disabled(false).build())
                    .build()
            Fabric.with(this, crashlyticsKit)
        }

        // Runs once per activity instance; initializeMonitor does nothing if a receiver is already
        // set.
        initializeMonitor()
    }

    /**
     * Unregisters the receiver, disposes the subscriptions and restores the handler saved in
     * onCreate, all before super.onDestroy.
     */
    override fun onDestroy() {

        cleanupMonitor()

        // Dispose all rx subscription here
        compositeDisposable.dispose()

        //Restore uncaught handler
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler)
        super.onDestroy()
    }

    protected override fun onPause() {
        activityCount.decrementAndGet()
        super.onPause()
    }

    protected override fun onResume() {
        super.onResume()
        activityCount.incrementAndGet()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    // --------------------------------------------------------------------------------
    // Rx
    // --------------------------------------------------------------------------------

    private var compositeDisposalble: CompositeDisposable? = null

    /**
     * Creates the container lazily and replaces it once it has been disposed. A disposable added
     * after onDestroy therefore goes into a fresh container instead of being disposed at once by
     * the old one.
     */
    private val compositeDisposable: CompositeDisposable
        get() {
            if (compositeDisposalble == null || compositeDisposalble!!.isDisposed)
                compositeDisposalble = CompositeDisposable()

            return compositeDisposalble!!
        }

    /**
     * Subscriptions added while the activity is alive are disposed together in onDestroy.
     */
    fun addDisposable(disposable: Disposable) {
        compositeDisposable.add(disposable)
    }


    // --------------------------------------------------------------------------------
    // Public method
    // --------------------------------------------------------------------------------

    fun getActivityCount(): Int = activityCount.get()

    // --------------------------------------------------------------------------------
    // OnFragmentInterface
    // --------------------------------------------------------------------------------
    private val onBackListeners = mutableListOf<BaseFragment.OnBackListener>()

    /**
     * Listeners are asked in the order they were added. The first one that returns true consumes
     * the press, and later listeners are not asked. With no listeners, or when all return false,
     * the result is false.
     */
    fun handleOnBackPressed(): Boolean {
        onBackListeners.forEach {
            if (it.onBackPressed()) return true
        }
        return false
    }

    /**
     * The framework handles the press only when no listener consumed it, and the fade pair then
     * replaces the default exit animation.
     */
    open override fun onBackPressed() {
        if (!handleOnBackPressed()) {
            super.onBackPressed()
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    /**
     * Null and already-registered listeners are ignored, so a fragment that adds itself twice is
     * still asked only once per press.
     */
    override fun addOnBackListener(listener: BaseFragment.OnBackListener?) {
        if (listener != null && !onBackListeners.contains(listener)) {
            onBackListeners.add(listener)
        }
    }

    override fun removeOnBackListener(listener: BaseFragment.OnBackListener?) {
        if (listener != null) {
            onBackListeners.remove(listener)
        }
    }

    /**
     * These toolbar hooks do nothing here, so fragments can call them on any host; subclasses
     * override the ones their toolbar supports.
     */
    open override fun setNavigationRightItemEnabled(enabled: Boolean) {}
    override fun setNavigationRightItem(drawable: Drawable?, listener: View.OnClickListener?) {}
    override fun setNavigationRightItem(resId: Int, listener: View.OnClickListener?) {}

    override fun setHomeAsUpIndicator(indicator: Drawable?) {}
    override fun setHomeAsUpIndicator(resId: Int) {}

    /**
     * The default only toggles the support action bar's up arrow and ignores the listener;
     * AuthenticateActivity drives its own toolbar view instead.
     */
    open override fun setDisplayHomeAsUpEnabled(showHomeAsUp: Boolean, listener: View.OnClickListener?) {
        supportActionBar?.setDisplayHomeAsUpEnabled(showHomeAsUp)
    }

    /**
     * popBackStack and backToStart both go through onBackPressed, so back listeners can intercept
     * them and each call moves back at most one step.
     */
    override fun popBackStack() {
        onBackPressed()
    }

    override fun backToStart() {
        onBackPressed()
    }

    override fun clearStack() {
        //nothing to do
    }

    private fun getCurrentFragment(): Fragment? {
        val fm = supportFragmentManager
        val fragments = fm.fragments
        if (fragments != null) {
            for (fragment in fragments) {
                if (fragment != null && fragment.isVisible) {
                    return fragment
                }
            }
        }
        return null
    }

    /**
     * The transition picks the animation set: TRANSIT_FRAGMENT_FADE uses the slide animations and
     * TRANSIT_FRAGMENT_OPEN uses push-up with fade. Any other value, such as 0, leaves the
     * transaction without custom animations. Nothing is committed once the activity is finishing.
     */
    override fun addFragment(containerId: Int, fragment: Fragment, tag: String?, transition: Int, addToBackStack: Boolean, runnable: Runnable?) {
        if (isFinishing) return
        val ft = supportFragmentManager.beginTransaction()
        when (transition) {
            FragmentTransaction.TRANSIT_FRAGMENT_FADE ->
                ft.setCustomAnimations(
                        R.anim.slide_in_left,
                        R.anim.slide_out_left,
                        R.anim.slide_in_right,
                        R.anim.slide_out_right
                )

            FragmentTransaction.TRANSIT_FRAGMENT_OPEN ->
                ft.setCustomAnimations(
                        R.anim.push_up_in,
                        R.anim.fade_out,
                        R.anim.fade_in,
                        R.anim.push_down_out
                )
        }
        if (addToBackStack) {
            // The tag serves as both the fragment tag and the name of the back stack entry.
            ft.addToBackStack(tag)
        }
        ft.add(containerId, fragment, tag)
        if (runnable != null && !addToBackStack) {
            // runOnCommit is used only when the transaction stays off the back stack; the other
            // case is handled after the commit.
            ft.runOnCommit(runnable)
        }
        // commitAllowingStateLoss lets the commit go through even after onSaveInstanceState, but
        // the change can be lost if the activity state is later restored.
        ft.commitAllowingStateLoss()
        if (runnable != null && addToBackStack) {
            // The support library rejects runOnCommit on a transaction added to the back stack, so
            // the runnable is posted behind the commit, which runs first on the main thread.
            postAction(runnable)
        }
    }

    /**
     * Targets containerViewId, which defaults to android.R.id.content; AuthenticateActivity
     * overrides it to R.id.container.
     */
    override fun addFragment(fragment: Fragment, tag: String?, transition: Int, addToBackStack: Boolean, runnable: Runnable?) {
        addFragment(containerViewId, fragment, tag, transition, addToBackStack, runnable)
    }

    /**
     * Follows the same animation, back stack and runnable rules as addFragment, but replace first
     * removes the fragments already in containerId.
     */
    override fun replaceFragment(containerId: Int, fragment: Fragment, tag: String?, transition: Int, addToBackStack: Boolean, runnable: Runnable?) {
        if (isFinishing) return
        val ft = supportFragmentManager.beginTransaction()
        when (transition) {
            FragmentTransaction.TRANSIT_FRAGMENT_FADE ->
                ft.setCustomAnimations(
                        R.anim.slide_in_left,
                        R.anim.slide_out_left,
                        R.anim.slide_in_right,
                        R.anim.slide_out_right
                )

            FragmentTransaction.TRANSIT_FRAGMENT_OPEN ->
                ft.setCustomAnimations(
                        R.anim.push_up_in,
                        R.anim.fade_out,
                        R.anim.fade_in,
                        R.anim.push_down_out
                )
        }
        if (addToBackStack) {
            ft.addToBackStack(tag)
        }
        ft.replace(containerId, fragment, tag)
        if (runnable != null && !addToBackStack) {
            ft.runOnCommit(runnable)
        }
        ft.commitAllowingStateLoss()
        if (runnable != null && addToBackStack) {
            // Posted after the commit for the same reason as in addFragment.
            postAction(runnable)
        }
    }

    override fun replaceFragment(fragment: Fragment, tag: String?, transition: Int, addToBackStack: Boolean, runnable: Runnable?) {
        replaceFragment(containerViewId, fragment, tag, transition, addToBackStack, runnable)
    }

    /**
     * Null or empty names are dropped. The first call that gets past the check also creates the
     * lazily built FirebaseAnalytics instance.
     */
    override fun setCurrentScreen(screenName: String?, screenClassOverride: String?) {
        if (TextUtils.isEmpty(screenName)) return
        firebaseAnalytics.setCurrentScreen(this, screenName, screenClassOverride)
    }

    override fun showProgress(show: Boolean) {}

    /**
     * The message is anchored on the view at contentViewId and shown at the top. Nothing is shown
     * once the activity is finishing.
     */
    override fun showInfo(@StringRes message: Int, duration: Int) {
        if (isFinishing) return
        val view = findViewById<View>(contentViewId)
        Utils.showInfo(view, message, duration, Gravity.TOP)
    }

    override fun showInfo(message: CharSequence?, duration: Int) {
        if (isFinishing) return
        val view = findViewById<View>(contentViewId)
        Utils.showInfo(view, message, duration, Gravity.TOP)
    }

    override fun showWarning(@StringRes message: Int, duration: Int) {
        if (isFinishing) return
        val view = findViewById<View>(contentViewId)
        Utils.showWarning(view, message, duration, Gravity.TOP)
    }

    override fun showWarning(message: CharSequence?, duration: Int) {
        if (isFinishing) return
        val view = findViewById<View>(contentViewId)
        Utils.showWarning(view, message, duration, Gravity.TOP)
    }

    // Only MainActivity's toolbar shows the profile photo.
    override fun updateToolbarProfileImage(profilePhotoUrl: String?) {}

    protected open fun getIntentFilter(): IntentFilter {
        return IntentFilter()
    }

    /**
     * Builds one message by falling back in order: all error messages joined with newlines, then
     * description, then message, then reason. For example, errors with messages "A" and "B" give
     * "A\nB". An empty errors list with a null description and message "M" gives "M". If every
     * source is null or empty, the warning text is empty.
     */
    fun showError(response: ErrorResponse, duration: Int = 0) {
        var text = ""
        if (response.errors != null) {
            if (response.errors == null || response.errors!!.isNotEmpty()) {
                response.errors?.forEach {
                    if (!TextUtils.isEmpty(text)) {
                        text += "\n"
                    }
                    text += it.message.orEmpty()
                }
            }
        }
        if (TextUtils.isEmpty(text)) {
            text += response.description.orEmpty()
        }
        if (TextUtils.isEmpty(text)) {
            text += response.message.orEmpty()
        }
        if (TextUtils.isEmpty(text)) {
            text += response.reason.orEmpty()
        }
        showWarning(text, duration)
    }

    /**
     * All three overloads drop the action while the activity is finishing or when the action is
     * null; otherwise they hand it to AppApplication.postAction.
     */
    fun postAction(action: Runnable?) {
        if (!isFinishing && action != null) {
            AppApplication.postAction(action)
        }
    }

    fun postAction(action: (() -> Unit)?) {
        if (!isFinishing && action != null) {
            AppApplication.postAction(action)
        }
    }

    fun postAction(action: (() -> Unit)?, delayMillis: Long) {
        if (!isFinishing && action != null) {
            AppApplication.postAction(action, delayMillis)
        }
    }


    private var broadcastReceiver: BroadcastReceiver? = null
    val firebaseAnalytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(this) }

    /**
     * containerViewId is where the short addFragment and replaceFragment overloads place
     * fragments. contentViewId is the anchor for showInfo and showWarning. Both default to the
     * window's content view.
     */
    open val containerViewId: Int
        get() = android.R.id.content

    open val contentViewId: Int
        get() = android.R.id.content

    /**
     * Called for every broadcast that matches getIntentFilter, from both the system registration
     * and the LocalBroadcastManager registration; the default ignores it.
     */
    protected open fun onHandleReceive(context: Context, intent: Intent) {
        // nothing to do
    }

    // --------------------------------------------------------------------------------
    // Private initialize & cleanup method
    // --------------------------------------------------------------------------------

    /**
     * Register the broadcast receiver for global and local broadcasts
     */
    private fun initializeMonitor() {
        // One receiver object is registered twice with the same filter. The filter is read only
        // once, here during onCreate, so later changes to what getIntentFilter returns have no
        // effect.
        if (this.broadcastReceiver == null) {
            this.broadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    Log.d(TAG, "broadcast action is " + intent.action!!)
                    onHandleReceive(context, intent)
                }
            }
            val filter = getIntentFilter()
            registerReceiver(this.broadcastReceiver, filter)
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver!!, filter)
        }
    }

    /**
     * Unregister the broadcast receiver from global and local broadcasts
     */
    @Synchronized
    private fun cleanupMonitor() {
        // The null check and the clearing of the field make a second call do nothing. Both
        // registrations are removed together because initializeMonitor always makes both.
        if (this.broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver!!)
            unregisterReceiver(this.broadcastReceiver)
            this.broadcastReceiver = null
        }
    }
}
