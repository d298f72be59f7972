/*
 * Contract that a host activity must implement for BaseFragment. BaseFragment casts its context to
 * this interface in onAttach. It forwards back-stack navigation, toolbar setup, fragment
 * transactions, progress, messages, screen reporting and back-press listener registration to the
 * host. It makes these calls only while attached.
 */
package nz.org.calmetix.myworldvision.fragment

import android.graphics.drawable.Drawable
import android.support.v4.app.Fragment
import android.view.View

interface OnFragmentInterface {

    fun popBackStack()

    fun backToStart()

    fun clearStack()

    fun setDisplayHomeAsUpEnabled(showHomeAsUp: Boolean, listener: View.OnClickListener? = null)

    fun setHomeAsUpIndicator(indicator: Drawable?)

    fun setHomeAsUpIndicator(resId: Int)

    fun setNavigationRightItem(drawable: Drawable?, listener: View.OnClickListener?)

    fun setNavigationRightItem(resId: Int, listener: View.OnClickListener?)

    fun setNavigationRightItemEnabled(enabled: Boolean)

    fun setTitle(title: CharSequence?)

    fun setTitle(resId: Int)

    /**
     * The overloads without containerId leave the choice of container to the host; none of
     * BaseFragment's helpers pass the optional runnable.
     */
    fun addFragment(containerId: Int, fragment: Fragment, tag: String?, transition: Int, addToBackStack: Boolean, runnable: Runnable? = null)

    fun addFragment(fragment: Fragment, tag: String?, transition: Int, addToBackStack: Boolean, runnable: Runnable? = null)

    fun replaceFragment(containerId: Int, fragment: Fragment, tag: String?, transition: Int, addToBackStack: Boolean, runnable: Runnable? = null)

    fun replaceFragment(fragment: Fragment, tag: String?, transition: Int, addToBackStack: Boolean, runnable: Runnable? = null)

    fun setCurrentScreen(screenName: String?, screenClassOverride: String? = null)

    fun showProgress(show: Boolean)

    /**
     * Durations come from BaseFragment, which defaults them to Snackbar.LENGTH_LONG.
     */
    fun showInfo(message: Int, duration: Int)

    fun showInfo(message: CharSequence?, duration: Int)

    fun showWarning(message: Int, duration: Int)

    fun showWarning(message: CharSequence?, duration: Int)

    fun updateToolbarProfileImage(profilePhotoUrl: String?)

    /**
     * Receives the listeners BaseFragment passes through addOnBackListener and
     * removeOnBackListener; the signature allows null.
     */
    fun addOnBackListener(listener: BaseFragment.OnBackListener?)

    fun removeOnBackListener(listener: BaseFragment.OnBackListener?)
}
