/*
 * Hosts the sign-in flow inside a custom toolbar. onCreate inflates the layout, installs the
 * toolbar as the action bar and shows a logo in the right slot. The navigation overrides then work
 * on two image views inside that toolbar: android.R.id.home for the back arrow and
 * android.R.id.button1 for the right item. Because of this, they only have an effect after
 * onCreate has set mToolbar.
 */
package nz.org.calmetix.myworldvision.activity

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView

import nz.org.calmetix.myworldvision.R

class AuthenticateActivity : BaseActivity() {

    private var mToolbar: Toolbar? = null



    // --------------------------------------------------------------------------------
    // Override
    // --------------------------------------------------------------------------------

    override val containerViewId: Int
        get() = R.id.container

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authenticate)
        mToolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(mToolbar)
        // The logo has a null listener, so tapping it does nothing until a fragment sets its own
        // right item.
        setNavigationRightItem(R.drawable.ic_logo_sm, null)
    }

    override fun setDisplayHomeAsUpEnabled(showHomeAsUp: Boolean, listener: View.OnClickListener?) {
        val imageView = mToolbar?.findViewById<ImageView>(android.R.id.home)
        if (showHomeAsUp) {
            imageView?.setImageResource(R.drawable.ic_back)
            imageView?.setOnClickListener {
                // A caller's listener takes precedence. Otherwise popBackStack runs, which in
                // BaseActivity goes through onBackPressed, so registered back listeners are asked
                // first.
                if (listener != null) listener.onClick(imageView)
                else popBackStack()
            }
            imageView?.visibility = View.VISIBLE
        } else {
            // Clearing the listener stops a hidden arrow from holding the previous fragment's
            // callback.
            imageView?.setOnClickListener(null)
            imageView?.visibility = View.GONE
        }
    }

    override fun setNavigationRightItem(drawable: Drawable?, listener: View.OnClickListener?) {
        val imageView = mToolbar?.findViewById<ImageView>(android.R.id.button1)
        imageView?.setImageDrawable(drawable)
        imageView?.setOnClickListener(listener)
    }

    override fun setNavigationRightItem(resId: Int, listener: View.OnClickListener?) {
        val imageView = mToolbar?.findViewById<ImageView>(android.R.id.button1)
        imageView?.setImageResource(resId)
        imageView?.setOnClickListener(listener)
    }

    override fun setNavigationRightItemEnabled(enabled: Boolean) {
        val imageView = mToolbar?.findViewById<ImageView>(android.R.id.button1)
        imageView?.isEnabled = enabled
    }

    override fun showProgress(show: Boolean) {
        if (isFinishing) return
        postAction {
            // In a layout with no page_indicator view, this does nothing.
            findViewById<View?>(R.id.page_indicator)?.visibility = if(show) View.VISIBLE else View.GONE
        }
    }


}
