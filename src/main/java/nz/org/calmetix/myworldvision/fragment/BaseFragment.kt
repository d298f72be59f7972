/*
 * Base for the app's fragments. It forwards navigation, toolbar, fragment transactions, progress,
 * messages and screen reporting to the hosting activity, which must implement OnFragmentInterface.
 * It also keeps a CompositeDisposable of Rx subscriptions that is disposed in onDestroy. The host
 * reference is set in onAttach and dropped in onDetach, so the forwarding calls do nothing while
 * the fragment is detached. onResume reports getScreenName() to the host, and the postAction
 * variants hand work to AppApplication only while the fragment is still added.
 */
package nz.org.calmetix.myworldvision.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.view.MenuItem
import android.view.View

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import nz.org.calmetix.myworldvision.AppApplication
import nz.org.calmetix.myworldvision.model.ErrorResponse

open class BaseFragment : Fragment() {

    /**
     * Created lazily by getCompositeDisposable and replaced after dispose, so a subscription added
     * after onDestroy lands in a fresh container instead of being disposed at once by the old,
     * disposed one.
     */
    private var compositeDisposalble: CompositeDisposable? = null

    /**
     * The host activity cast in onAttach; it is null before attach and after detach, which every
     * forwarding method tolerates through the safe call.
     */
    protected var onInterface: OnFragmentInterface? = null

    protected var mRootView: View? = null

    /**
     * Registered with the host through addOnBackListener and removed through removeOnBackListener.
     */
    interface OnBackListener {
        public fun onBackPressed(): Boolean
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        // Cancels every subscription still running for this fragment; the getter creates a
        // container first if none was ever added.
        getCompositeDisposable().dispose()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home/up button pops the host's back stack, and returning true consumes the
        // event before any other handler sees it.
        if (item.itemId == android.R.id.home) {
            popBackStack()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        try {
            // A host that does not implement OnFragmentInterface fails here at attach, with a
            // message naming the context, rather than leaving onInterface null.
            onInterface = context as OnFragmentInterface
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString() + " must implement OnFragmentInterface")
        }
    }

    override fun onDetach() {
        if (onInterface != null) {
            // Dropping the reference stops the fragment from holding the activity after detach and
            // turns later forwarding calls into no-ops.
            onInterface = null
        }
        super.onDetach()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to this fragment from another screen sends the name
        // again; with the default, the host receives null.
        setCurrentScreen(getScreenName())
    }

    /**
     * Subclasses override this to name the screen passed to setCurrentScreen on each resume.
     */
    open fun getScreenName(): String? {
        return null
    }

    /**
     * True when the fragment is not added to an activity or is detached; the postAction methods
     * use it to drop work for a fragment that is gone.
     */
    val isFinishing: Boolean
        get() = !isAdded || isDetached

    // Recreates the container once it has been disposed
    private fun getCompositeDisposable(): CompositeDisposable {
        // Also covers the first call, when the field is still null.
        compositeDisposalble.let {
            if (it == null || it.isDisposed) {
                compositeDisposalble = CompositeDisposable()
                return compositeDisposalble!!
            }
            return it
        }
    }

    fun addDisposable(disposable: Disposable) {
        getCompositeDisposable().add(disposable)
    }

    val intentData: Intent
        get() = getActivity()?.intent ?: Intent()

    // Support library 28 has no Fragment.requireView(): the view, or IllegalStateException before
    // onCreateView and after onDestroyView.
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    fun popBackStack() {
        onInterface?.popBackStack()
    }

    fun backToStart() {
        onInterface?.backToStart()
    }

    fun clearStack() {
        onInterface?.clearStack()
    }

    fun setDisplayHomeAsUpEnabled(showHomeAsUp: Boolean, listener: View.OnClickListener? = null) {
        onInterface?.setDisplayHomeAsUpEnabled(showHomeAsUp, listener)
    }

    fun setHomeAsUpIndicator(indicator: Drawable?) {
        onInterface?.setHomeAsUpIndicator(indicator)
    }

    fun setHomeAsUpIndicator(resId: Int) {
        onInterface?.setHomeAsUpIndicator(resId)
    }

    fun setNavigationRightItem(drawable: Drawable?, listener: View.OnClickListener?) {
        onInterface?.setNavigationRightItem(drawable, listener)
    }

    fun setNavigationRightItem(resId: Int, listener: View.OnClickListener?) {
        onInterface?.setNavigationRightItem(resId, listener)
    }

    fun setNavigationRightItemEnabled(enabled: Boolean) {
        onInterface?.setNavigationRightItemEnabled(enabled)
    }

    fun setTitle(title: CharSequence?) {
        onInterface?.setTitle(title)
    }

    fun setTitle(resId: Int) {
        onInterface?.setTitle(resId)
    }

    fun finishActivity(resultCode: Int = Activity.RESULT_OK, data: Intent? = null) {
        // A missing activity counts as finishing, so the call does nothing when detached.
        // Otherwise the result is set before finish so the caller receives it; the defaults
        // deliver RESULT_OK with no data.
        if (getActivity()?.isFinishing ?: true) {
            return
        }
        getActivity()?.setResult(resultCode, data)
        getActivity()?.finish()
    }

    /**
     * The interface's optional runnable is not exposed here, so all four fragment-transaction
     * helpers pass its default of null.
     */
    fun addFragment(containerId: Int, fragment: Fragment, tag: String, transition: Int, addToBackStack: Boolean) {
        onInterface?.addFragment(containerId, fragment, tag, transition, addToBackStack)
    }

    fun addFragment(fragment: Fragment, tag: String, transition: Int, addToBackStack: Boolean) {
        onInterface?.addFragment(fragment, tag, transition, addToBackStack)
    }

    fun replaceFragment(containerId: Int, fragment: Fragment, tag: String, transition: Int, addToBackStack: Boolean) {
        onInterface?.replaceFragment(containerId, fragment, tag, transition, addToBackStack)
    }

    fun replaceFragment(fragment: Fragment, tag: String, transition: Int, addToBackStack: Boolean) {
        onInterface?.replaceFragment(fragment, tag, transition, addToBackStack)
    }

    fun setCurrentScreen(screenName: String?, screenClassOverride: String? = null) {
        onInterface?.setCurrentScreen(screenName, screenClassOverride)
    }

    open fun showProgress(show: Boolean) {
        onInterface?.showProgress(show)
    }

    fun showInfo(message: Int, duration: Int = Snackbar.LENGTH_LONG) {
        onInterface?.showInfo(message, duration)
    }

    fun showInfo(message: CharSequence?, duration: Int = Snackbar.LENGTH_LONG) {
        onInterface?.showInfo(message, duration)
    }

    fun showWarning(message: Int, duration: Int = Snackbar.LENGTH_LONG) {
        onInterface?.showWarning(message, duration)
    }

    fun showWarning(message: CharSequence?, duration: Int = Snackbar.LENGTH_LONG) {
        onInterface?.showWarning(message, duration)
    }

    // Uses the error list first, then falls back to description, message and reason
    fun showError(response: ErrorResponse, duration: Int = Snackbar.LENGTH_LONG) {
        // Example: errors null and description "Bad input" gives "Bad input", and message and
        // reason are then ignored. If every source is empty, showWarning receives an empty string.
        var message = ""
        response.errors.let {
            it?.forEach {
                // A newline is added only after something non-empty has been written, so leading
                // entries with empty or null messages add no blank lines.
                if (!TextUtils.isEmpty(message)) {
                    message = message.plus("\n")
                }
                message = message.plus(it.message.orEmpty())
            }
        }
        if (TextUtils.isEmpty(message)) {
            message = message.plus(response.description.orEmpty())
        }
        if (TextUtils.isEmpty(message)) {
            message = message.plus(response.message.orEmpty())
        }
        if (TextUtils.isEmpty(message)) {
            message = message.plus(response.reason.orEmpty())
        }
        showWarning(message, duration)
    }

    fun postAction(action: Runnable?) {
        // Work is dropped rather than queued when the fragment is gone at posting time; the check
        // is not repeated when the action later runs.
        if (isFinishing || action == null) {
            return
        }
        AppApplication.postAction(action)
    }

    fun postAction(action: (() -> Unit)?) {
        if (isFinishing || action == null) {
            return
        }
        AppApplication.postAction(action)
    }

    /**
     * Same guard; the fragment may have gone by the time the delayed action runs.
     */
    fun postAction(action: (() -> Unit)?, delayMillis: Long) {
        if (isFinishing || action == null) {
            return
        }
        AppApplication.postAction(action, delayMillis)
    }

    fun updateToolbarProfileImage(profilePhotoUrl: String?) {
        onInterface?.updateToolbarProfileImage(profilePhotoUrl)
    }

    fun addOnBackListener(listener: OnBackListener?) {
        onInterface?.addOnBackListener(listener)
    }

    fun removeOnBackListener(listener: OnBackListener?) {
        onInterface?.removeOnBackListener(listener)
    }
}
