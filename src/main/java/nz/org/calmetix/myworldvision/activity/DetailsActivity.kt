/*
 * Shows one screen chosen by a string view id from the launching intent. onCreate installs the
 * toolbar, then setupContentView reads the id and any data extra, builds the matching fragment and
 * passes it to replaceFragment. The id is kept in mViewId so that onBackPressed can pick the exit
 * animation for that screen. The other overrides let hosted fragments drive the toolbar's home
 * button, right-hand action button, title and a progress indicator, each found by id inside
 * mToolbar.
 */
package nz.org.calmetix.myworldvision.activity

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.fragment.OnFragmentInterface
import nz.org.calmetix.myworldvision.fragment.authenticate.ResetPasswordFragment
import nz.org.calmetix.myworldvision.fragment.financial.AddCardFragment
import nz.org.calmetix.myworldvision.fragment.financial.AddDirectDebitFragment
import nz.org.calmetix.myworldvision.fragment.financial.InvoiceDetailsFragment
import nz.org.calmetix.myworldvision.fragment.financial.OtherGivingFragment
import nz.org.calmetix.myworldvision.fragment.financial.PaymentMethodDetailsFragment
import nz.org.calmetix.myworldvision.fragment.financial.PaymentMethodsFragment
import nz.org.calmetix.myworldvision.fragment.financial.PledgeDetailsFragment
import nz.org.calmetix.myworldvision.fragment.financial.PledgesChangePaymentFragment
import nz.org.calmetix.myworldvision.fragment.financial.PledgesFragment
import nz.org.calmetix.myworldvision.fragment.financial.TaxReceiptsFragment
import nz.org.calmetix.myworldvision.fragment.fundraise.ProfilePostFragment
import nz.org.calmetix.myworldvision.fragment.fundraise.StartFundraisingFragment
import nz.org.calmetix.myworldvision.fragment.profile.AddressDetailsFragment
import nz.org.calmetix.myworldvision.fragment.profile.AddressLookupFragment
import nz.org.calmetix.myworldvision.fragment.profile.ChangePasswordFragment
import nz.org.calmetix.myworldvision.fragment.profile.CreatePasswordFragment
import nz.org.calmetix.myworldvision.fragment.profile.NotificationFragment
import nz.org.calmetix.myworldvision.fragment.profile.PreferenceChildFragment
import nz.org.calmetix.myworldvision.fragment.profile.PreferencesFragment
import nz.org.calmetix.myworldvision.fragment.profile.ProfileDetailsFragment
import nz.org.calmetix.myworldvision.fragment.profile.SecurityDetailsFragment
import nz.org.calmetix.myworldvision.model.Address
import nz.org.calmetix.myworldvision.model.ConnectionStatus
import nz.org.calmetix.myworldvision.model.CreditCardType
import nz.org.calmetix.myworldvision.model.FundraisingProfilePost
import nz.org.calmetix.myworldvision.model.TaxStatement

class DetailsActivity : BaseActivity() {

    /**
     * Set once in onCreate. Every toolbar helper reaches its child views through it with safe
     * calls, so a call made before onCreate finds nothing and does nothing.
     */
    private var mToolbar: Toolbar? = null
    /**
     * Copy of the intent's view id, written by setupContentView. It is null when the extra is
     * absent.
     */
    private var mViewId: String? = null

    /**
     * The layout must be set before the toolbar lookup, and the toolbar must be installed before
     * setupContentView builds any fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details)
        mToolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(mToolbar)
        setupContentView()
    }

    /**
     * The transition is chosen after super.onBackPressed has run. The add payment method, address
     * lookup and fundraising profile post ids use fade_in with push_down_out. Every other id,
     * including null, uses the slide-right pair.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        when {
            mViewId == Const.Views.VIEW_ADD_PAYMENT_METHOD -> {
                overridePendingTransition(R.anim.fade_in, R.anim.push_down_out)
            }
            mViewId == Const.Views.VIEW_ADDRESS_LOOKUP -> {
                overridePendingTransition(R.anim.fade_in, R.anim.push_down_out)
            }
            mViewId == Const.Views.VIEW_FUNDRAISING_PROFILE_POST -> {
                overridePendingTransition(R.anim.fade_in, R.anim.push_down_out)
            }
            else -> {
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
            }
        }
    }

    /**
     * When shown, a click on the home view goes to the given listener, or to popBackStack when the
     * listener is null. Both branches clear the right-hand item by passing a null drawable and
     * listener. A screen that wants a right-hand action must therefore set it after this call.
     */
    override fun setDisplayHomeAsUpEnabled(showHomeAsUp: Boolean, listener: View.OnClickListener?) {
        val view: View? = mToolbar?.findViewById(android.R.id.home)
        if (showHomeAsUp) {
            view?.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View) {
                    if (listener != null) {
                        // The captured home view is passed on, which is the same view the click
                        // listener is attached to.
                        listener.onClick(view)
                    } else {
                        popBackStack()
                    }
                }
            })
            view?.visibility = View.VISIBLE
            setNavigationRightItem(null, null)
        } else {
            // The listener is removed as well as hidden, so a stale handler from an earlier screen
            // cannot fire.
            view?.setOnClickListener(null)
            view?.visibility = View.GONE
            setNavigationRightItem(null, null)
        }
    }

    /**
     * A null drawable restores the default ic_back icon rather than clearing the image.
     */
    override fun setHomeAsUpIndicator(indicator: Drawable?) {
        val view: ImageView? = mToolbar?.findViewById(android.R.id.home)
        if (indicator != null) {
            view?.setImageDrawable(indicator)
        } else {
            view?.setImageResource(R.drawable.ic_back)
        }
    }

    /**
     * Resource id 0 means no resource, so it also falls back to ic_back.
     */
    override fun setHomeAsUpIndicator(resId: Int) {
        val view: ImageView? = mToolbar?.findViewById(android.R.id.home)
        if (resId != 0) {
            view?.setImageResource(resId);
        } else {
            view?.setImageResource(R.drawable.ic_back)
        }
    }

    /**
     * The right-hand action lives in the toolbar view with id android.R.id.button1. A null
     * drawable and null listener clear both the image and the click handler, which is how
     * setDisplayHomeAsUpEnabled resets it.
     */
    override fun setNavigationRightItem(drawable: Drawable?, listener: View.OnClickListener?) {
        val view: ImageView? = mToolbar?.findViewById(android.R.id.button1)
        view?.setImageDrawable(drawable)
        view?.setOnClickListener(listener)
    }

    /**
     * Unlike the home-icon setter, this overload has no check for 0; resId is passed straight to
     * setImageResource.
     */
    override fun setNavigationRightItem(resId: Int, listener: View.OnClickListener?) {
        val view: ImageView? = mToolbar?.findViewById(android.R.id.button1)
        view?.setImageResource(resId)
        view?.setOnClickListener(listener)
    }

    /**
     * Only the enabled state changes; the image and listener stay as they were set.
     */
    override fun setNavigationRightItemEnabled(enabled: Boolean) {
        val view: ImageView? = mToolbar?.findViewById(android.R.id.button1)
        view?.isEnabled = enabled
    }

    /**
     * The text goes only to the custom txt_title view in the toolbar.
     */
    override fun setTitle(title: CharSequence) {
        val view: TextView? = mToolbar?.findViewById(R.id.txt_title)
        view?.text = title;
    }

    /**
     * Returns early once the activity is finishing. Otherwise the visibility change is deferred
     * through postAction. page_indicator is looked up when that action runs, and if it is missing,
     * nothing happens.
     */
    override fun showProgress(show: Boolean) {
        if (isFinishing) {
            return
        }
        postAction {
            findViewById<View?>(R.id.page_indicator)?.let {
                it.visibility = if (show) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Each known id maps to one fragment. Ids that need data read KEY_DATA with an as? cast, so an
     * extra that is missing or not of the cast's class reaches newInstance as null. An unknown or
     * null id returns before replaceFragment, so no fragment is added. For example,
     * VIEW_PLEDGE_DETAILS with a String extra calls PledgeDetailsFragment.newInstance with that
     * string.
     */
    private fun setupContentView() {

        // Declared without a value. Every branch of the when assigns it or returns, so it is
        // always set when replaceFragment is reached.
        val fragment: Fragment?
        val viewId: String? = intent.getStringExtra(Const.Keys.KEY_VIEW_ID)
        // Stored before the when, so onBackPressed sees the id even when it matches no branch.
        mViewId = viewId

        when (viewId) {
            Const.Views.VIEW_START_FUNDRAISING -> {
                fragment = StartFundraisingFragment.newInstance()
            }
            Const.Views.VIEW_TAX_RECEIPTS -> {
                fragment = TaxReceiptsFragment
                        .newInstance(intent.getSerializableExtra(Const.Keys.KEY_DATA) as? List<TaxStatement>)
            }
            Const.Views.VIEW_TAX_RECEIPT_DETAILS -> {
                fragment = InvoiceDetailsFragment
                        .newInstance(intent.getSerializableExtra(Const.Keys.KEY_DATA) as? String)
            }
            Const.Views.VIEW_PAYMENT_METHODS -> {
                fragment = PaymentMethodsFragment
                        .newInstance(intent.getSerializableExtra(Const.Keys.KEY_DATA) as? List<CreditCardType>)
            }
            Const.Views.VIEW_PAYMENT_METHOD_DETAILS -> {
                fragment = PaymentMethodDetailsFragment
                        .newInstance(intent.getSerializableExtra(Const.Keys.KEY_DATA) as? String)
            }
            Const.Views.VIEW_ADD_PAYMENT_METHOD -> {
                // The extra is expected to be a Pair of a payment type and an optional list of
                // card types.
                val data = intent.getSerializableExtra(Const.Keys.KEY_DATA)
                val pair: Pair<Int, List<CreditCardType>?>? =
                        data as? Pair<Int, List<CreditCardType>?>
                when {
                    // Only a pair whose first value is the credit type opens the card form, which
                    // gets the card types. A missing or mistyped extra, or any other type,
                    // falls back to the direct-debit form.
                    pair != null && pair.first == Const.PaymentTypes.PAYMENT_TYPE_CREDIT -> {
                        fragment = AddCardFragment.newInstance(pair.second)
                    }
                    else -> {
                        fragment = AddDirectDebitFragment.newInstance()
                    }
                }
            }
            Const.Views.VIEW_PLEDGES -> {
                fragment = PledgesFragment.newInstance()
            }
            Const.Views.VIEW_PLEDGE_DETAILS -> {
                fragment = PledgeDetailsFragment
                        .newInstance(intent.getSerializableExtra(Const.Keys.KEY_DATA) as? String)
            }
            Const.Views.VIEW_CHANGE_PAYMENT_METHOD -> {
                fragment = PledgesChangePaymentFragment
                        .newInstance(intent.getSerializableExtra(Const.Keys.KEY_DATA) as? Pair<String, String>)
            }
            Const.Views.VIEW_YOUR_GIVING -> {
                fragment = OtherGivingFragment.newInstance()
            }
            Const.Views.VIEW_PERSONAL_DETAILS -> {
                fragment = ProfileDetailsFragment.newInstance()
            }
            Const.Views.VIEW_ADDRESS_DETAILS -> {
                fragment = AddressDetailsFragment
                        .newInstance(intent.getSerializableExtra(Const.Keys.KEY_DATA) as? Address)
            }
            Const.Views.VIEW_ADDRESS_LOOKUP -> {
                fragment = AddressLookupFragment.newInstance()
            }
            Const.Views.VIEW_SECURITY_DETAILS -> {
                fragment = SecurityDetailsFragment
                        .newInstance(intent.getSerializableExtra(Const.Keys.KEY_DATA) as? ConnectionStatus)
            }
            // The same view id opens one of two fragments, depending on the ConnectionStatus
            // extra.
            Const.Views.VIEW_CHANGE_PASSWORD -> {
                val connectionStatus: ConnectionStatus? = intent.getSerializableExtra(Const.Keys.KEY_DATA) as? ConnectionStatus
                // A true password flag gives ChangePasswordFragment. A false flag, or a null
                // status from a missing or mistyped extra, gives CreatePasswordFragment.
                if (connectionStatus?.password ?: false) {
                    fragment = ChangePasswordFragment.newInstance()
                } else {
                    fragment = CreatePasswordFragment.newInstance()
                }
            }
            Const.Views.VIEW_PREFERENCES -> {
                fragment = PreferencesFragment.newInstance()
            }
            Const.Views.VIEW_RESET_PASSWORD -> {
                fragment = ResetPasswordFragment.newInstance()
            }
            Const.Views.VIEW_PREFERENCE_DETAILS -> {
                fragment = PreferenceChildFragment
                        .newInstance(intent.getSerializableExtra(Const.Keys.KEY_DATA) as? String)
            }
            Const.Views.VIEW_FUNDRAISING_PROFILE_POST -> {
                fragment = ProfilePostFragment
                        .newInstance(intent.getSerializableExtra(Const.Keys.KEY_DATA) as? FundraisingProfilePost)
            }
            Const.Views.VIEW_NOTIFICATIONS -> {
                fragment = NotificationFragment.newInstance()
            }
            else -> return
        }
        // Every view id reaches this call with the same empty tag, 0 and false.
        replaceFragment(fragment, "", 0, false)
    }

    override val containerViewId: Int
        get() = R.id.container
}
