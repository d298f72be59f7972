/*
 * Shows a menu of financial sections and, when a row is tapped, loads the data that section needs
 * for the stored supporter before opening its detail screen. setupProfileItem wires each row: a
 * tap puts the row into a loading state, then a handler starts a network request. The handler
 * stores part of the results in Database and hands the rest over through a RunnableAdapter's
 * result. postAction later runs the adapter, which opens the screen through onViewDetails and
 * resets the row. onViewDetails either swaps in a child fragment when tab navigation is on or
 * starts a separate screen through Utils.
 */
package nz.org.calmetix.myworldvision.fragment.main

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
import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.data.Database
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.fragment.financial.OtherGivingFragment
import nz.org.calmetix.myworldvision.fragment.financial.PaymentMethodsFragment
import nz.org.calmetix.myworldvision.fragment.financial.PledgesFragment
import nz.org.calmetix.myworldvision.fragment.financial.TaxReceiptsFragment
import nz.org.calmetix.myworldvision.model.CreditCardType
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.model.PaymentMethod
import nz.org.calmetix.myworldvision.model.PaymentTypes
import nz.org.calmetix.myworldvision.model.ScheduledPayment
import nz.org.calmetix.myworldvision.model.TaxStatement
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.setOnClickAction
import nz.org.calmetix.myworldvision.util.PrefUtils
import nz.org.calmetix.myworldvision.util.RunnableAdapter
import nz.org.calmetix.myworldvision.util.Utils
import retrofit2.Response
import java.io.Serializable

class FinancialFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is inflated and wired only once; later calls return the cached mRootView, so
        // rows never get their click handlers attached twice.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_financial, container, false)
            setupProfileItem(mRootView?.findViewById(R.id.tax_receipts), R.drawable.ic_tax_0, R.string.text_tax_receipts) {
                onTaxReceipts(it)
            }
            setupProfileItem(mRootView?.findViewById(R.id.payment_methods), R.drawable.ic_payments_0, R.string.text_payment_methods) {
                onPaymentMethods(it)
            }
            setupProfileItem(mRootView?.findViewById(R.id.pledges), R.drawable.ic_pledges_0, R.string.text_pledges) {
                onPledges(it)
            }
            setupProfileItem(mRootView?.findViewById(R.id.your_giving), R.drawable.ic_pref_0, R.string.text_your_giving) {
                onYourGiving(it)
            }

            // The giving row is set up like the others but hidden here, so it cannot be tapped by
            // default.
            val view = mRootView?.findViewById<View>(R.id.your_giving)
            view?.visibility = View.GONE
        }

        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This is a top-level menu, so the up arrow is turned off.
        setDisplayHomeAsUpEnabled(false)
        setTitle(getString(R.string.text_financial))
    }

    /**
     * Every lookup is null-safe, so a missing row or child view is skipped without error. The
     * tapped view reaches action, and each handler passes that same view back to
     * setLoadingAnimation to end the loading state.
     */
    private fun setupProfileItem(itemView: View?, drawable: Int, label: Int, action: (View) -> Unit) {
        val imgIcon = itemView?.findViewById<ImageView>(R.id.img_icon)
        imgIcon?.setImageResource(drawable)
        imgIcon?.visibility = View.VISIBLE

        val txtLabel = itemView?.findViewById<TextView>(R.id.txt_label)
        txtLabel?.setText(label)

        itemView?.setOnClickAction({ setLoadingAnimation(itemView, true) }, action)
    }

    /**
     * The lock covers only the scheduling, because the view changes run inside postAction. While
     * loading, the arrow is swapped for the indicator and the row is disabled, so repeated taps
     * cannot start a second request; passing false reverses all three changes.
     */
    @Synchronized
    private fun setLoadingAnimation(itemView: View?, isLoading: Boolean) {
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

            itemView?.isEnabled = !isLoading
        }
    }

    /**
     * getTaxStatements fills result with the statement list before it posts this action. The
     * action is also posted on error, so the screen opens with whatever result holds at that
     * point.
     */
    private fun onTaxReceipts(view: View) {
        getTaxStatements(object : RunnableAdapter() {
            override fun run() {
                onViewDetails(Const.Views.VIEW_TAX_RECEIPTS, result)
                setLoadingAnimation(view, false)
            }
        })

    }

    private fun onPaymentMethods(view: View) {
        getCardTypesAndPaymentMethods(object : RunnableAdapter() {
            override fun run() {
                onViewDetails(Const.Views.VIEW_PAYMENT_METHODS, result)
                setLoadingAnimation(view, false)
            }
        })
    }

    /**
     * Pledge data is written to Database rather than into result, so no data is passed on here.
     */
    private fun onPledges(view: View) {
        getPaymentsAndPaymentMethod(object : RunnableAdapter() {
            override fun run() {
                onViewDetails(Const.Views.VIEW_PLEDGES)
                setLoadingAnimation(view, false)
            }
        })
    }

    /**
     * No request is needed, so the detail screen opens at once and the row's loading state is not
     * reset here.
     */
    private fun onYourGiving(view: View) {
        onViewDetails(Const.Views.VIEW_YOUR_GIVING)
    }

    /**
     * Nothing is requested when no supporter id is stored, and parseInt throws if the stored id is
     * not numeric. zip emits a single array once all three calls have emitted. The array's indexes
     * follow the listOf order: 0 is credit cards, 1 is direct debits and 2 is card types. If any
     * call fails, the whole chain goes to onError.
     */
    private fun getCardTypesAndPaymentMethods(action: RunnableAdapter) {
        val supporterId = PrefUtils.getSupporterId()
        if (supporterId != null) {
            val id = Integer.parseInt(supporterId)
            // The zipped responses are passed on unchanged as an array
            val observable = Observable.zip(
                    listOf(
                            NetworkClient.apiService.getCreditCards(id),
                            NetworkClient.apiService.getDirectDebits(id),
                            NetworkClient.apiService.getCreditCardTypes())
            ) { it }.compose(NetworkClient.mySchedulers())
            // On error the message is shown and the action is still posted, so the row leaves its
            // loading state and the screen opens without card types.
            addDisposable(observable.subscribeBy(onError = {
                showError(ErrorResponse.parseError(it))
                postAction(action)
            }, onNext = {

                Database.savePaymentMethods((it[0] as Response<List<PaymentMethod>>).body(), PaymentTypes.CreditCard.toString())
                Database.savePaymentMethods((it[1] as Response<List<PaymentMethod>>).body(), PaymentTypes.DirectDebit.toString())
                action?.result = (it[2] as Response<List<CreditCardType>>).body()
                postAction(action)
            }))
        }
    }

    /**
     * The same zip pattern is used, but index 2 holds scheduled payments. All three lists go to
     * Database, and result is set only as a true flag.
     */
    private fun getPaymentsAndPaymentMethod(action: RunnableAdapter) {
        val supporterId = PrefUtils.getSupporterId()
        if (supporterId != null) {
            val id = Integer.parseInt(supporterId)
            val observable = Observable.zip(
                    listOf(
                            NetworkClient.apiService.getCreditCards(id),
                            NetworkClient.apiService.getDirectDebits(id),
                            NetworkClient.apiService.getScheduledPayments(id))) { it }.compose(NetworkClient.mySchedulers())
            addDisposable(observable.subscribeBy(onError = {
                postAction(action)
                showError(ErrorResponse.parseError(it))
            }, onNext = {

                Database.savePaymentMethods((it[0] as Response<List<PaymentMethod>>).body(), PaymentTypes.CreditCard.toString())
                Database.savePaymentMethods((it[1] as Response<List<PaymentMethod>>).body(), PaymentTypes.DirectDebit.toString())
                Database.saveScheduledPayments((it[2] as Response<List<ScheduledPayment>>).body())
                action?.result = true
                postAction(action)
            }))
        }
    }

    /**
     * A single request is made. In the positional subscribeBy arguments the order is onError, then
     * onComplete, then onNext. result is assigned in onNext and the action is posted on
     * completion, so the action sees the response body that arrived before completion.
     */
    private fun getTaxStatements(action: RunnableAdapter) {
        val supporterId = PrefUtils.getSupporterId()
        if (supporterId != null) {
            val id = Integer.parseInt(supporterId)
            val observable = NetworkClient.apiService.getTaxStatements(id).compose(NetworkClient.mySchedulers())
            addDisposable(observable.subscribeBy({
                showError(ErrorResponse.parseError(it))
                postAction(action)
            }, {
                postAction(action)
            }, {
                action?.result = it.body()
            }))
        }
    }

    /**
     * The casts on data are unchecked, so callers must pass the type the chosen view expects. An
     * unknown viewId in tab mode produces no fragment and nothing happens. Outside tab mode, data
     * must be Serializable or null, and activity!! throws if the fragment is detached.
     */
    private fun onViewDetails(viewId: String, data: Any? = null) {
        if (Const.TAB_NAVIGATION) {
            val fragment: Fragment? = when (viewId) {
                Const.Views.VIEW_TAX_RECEIPTS -> TaxReceiptsFragment.newInstance(data as List<TaxStatement>?)
                Const.Views.VIEW_PAYMENT_METHODS -> PaymentMethodsFragment.newInstance(data as List<CreditCardType>?)
                Const.Views.VIEW_PLEDGES -> PledgesFragment.newInstance()
                Const.Views.VIEW_YOUR_GIVING -> OtherGivingFragment.newInstance()
                else -> null
            }
            if (fragment != null) {
                // The fragment is added with an empty tag and a fade transition.
                replaceFragment(fragment, "", FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
            }
        } else {
            Utils.viewDetails(activity!!, viewId, data as Serializable?)
            // The slide animation replaces the default transition for the screen just started.
            activity?.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }
    }


    companion object {
        /**
         * The instance is returned as BaseFragment, and no arguments are set.
         */
        fun newInstance(): BaseFragment {
            return FinancialFragment()
        }
    }
}
