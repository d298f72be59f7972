/*
 * Shows the signed-in supporter's giving summary. The screen loads scheduled payments when it is
 * created, saves them to Database and then shows either a few pledge cards or a "no pledges"
 * panel. Tapping a card or link first fetches what the next screen needs (payment methods, card
 * types or tax statements) and caches it, then calls onViewDetails to navigate. Each request is
 * registered with addDisposable, and its outcome goes back through a RunnableAdapter whose result
 * field carries a success flag or data to postAction. While a request runs, the tapped control is
 * hidden and a spinner is shown; the callback then restores them.
 */
package nz.org.calmetix.myworldvision.fragment.main

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso

import io.reactivex.Observable
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.subscribeBy

import java.io.Serializable
import java.util.Date
import java.util.concurrent.TimeUnit

import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.data.Database
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.fragment.financial.PaymentMethodsFragment
import nz.org.calmetix.myworldvision.fragment.financial.PledgeDetailsFragment
import nz.org.calmetix.myworldvision.fragment.financial.PledgesFragment
import nz.org.calmetix.myworldvision.fragment.financial.TaxReceiptsFragment
import nz.org.calmetix.myworldvision.fragment.fundraise.StartFundraisingFragment
import nz.org.calmetix.myworldvision.model.CreditCardType
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.model.PaymentMethod
import nz.org.calmetix.myworldvision.model.PaymentTypes
import nz.org.calmetix.myworldvision.model.Pledge
import nz.org.calmetix.myworldvision.model.TaxStatement
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.setOnClickAction
import nz.org.calmetix.myworldvision.util.PrefUtils
import nz.org.calmetix.myworldvision.util.RunnableAdapter
import nz.org.calmetix.myworldvision.util.Utils

import retrofit2.Response

class SummaryFragment : BaseFragment() {
    companion object {
        
        /**
         * Returns a plain instance with no arguments bundle, because the screen reads the
         * supporter from PrefUtils rather than from arguments.
         */
        fun newInstance(): BaseFragment {
            return SummaryFragment()
        }
    }
    
    /**
     * The two alternative pledge panels. They are looked up once when the root view is first
     * inflated, and setupPledges then toggles which one is visible.
     */
    private var mHasPledges: View? = null
    private var mHasNoPledges: View? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Started here, not in onCreateView, so the request runs once per fragment instance and
        // not each time the view is rebuilt.
        getScheduledPayments()
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // mRootView is reused when present, so the layout is inflated and its click handlers are
        // wired only on the first call.
        var view = mRootView
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_summary, container, false)
            mRootView = view
            mHasNoPledges = view?.findViewById(R.id.has_no_pledges)
            mHasPledges = view?.findViewById(R.id.has_pledges)

            view?.findViewById<View>(R.id.btnPromo)?.setOnClickAction({ onViewFundraising() })
            mHasNoPledges?.findViewById<View>(R.id.btnGive)?.setOnClickAction({ onGiveToAnother() })
            val user = PrefUtils.getUser()
            view?.findViewById<TextView>(R.id.txt_title)?.text = getString(R.string.format_title_summary, user?.firstName)
            
            // Both financial sections share the same child ids (indicator, txt_link), so each
            // setup method wires its own copy.
            setupFinancialTax(view?.findViewById(R.id.financial_tax))
            setupFinancialPayment(view?.findViewById(R.id.financial_payment))
        }
        return view
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDisplayHomeAsUpEnabled(false)
        setTitle(getString(R.string.text_summary))
    }
    
    override fun showProgress(show: Boolean) {
        // Progress changes are ignored once the host is finishing, and are otherwise deferred
        // through postAction.
        if (isFinishing) {
            return
        }
        postAction {
            mRootView?.findViewById<View>(R.id.page_indicator)?.visibility = if (show) View.VISIBLE
            else View.GONE
        }
    }

    private fun setupPledges(pledges: List<Pledge>?) {
        // A null or empty list shows the no-pledges panel, which has its own Give button.
        if (pledges != null && pledges.isNotEmpty()) {
            mHasNoPledges?.visibility = View.GONE
            mHasPledges?.visibility = View.VISIBLE
            
            val indicator = mHasPledges?.findViewById<View>(R.id.indicator)
            val viewAll = mHasPledges?.findViewById<View>(R.id.view_all)
            // "View all" navigates only when getPaymentMethods set result to true, which happens
            // only after both payment lists are saved. The spinner and link are restored whether
            // the request succeeded or failed.
            viewAll?.setOnClickAction({
                indicator?.visibility = View.VISIBLE; viewAll.visibility = View.GONE
                getPaymentMethods(object : RunnableAdapter() {
                    override fun run() {
                        if (result == true) onViewDetails(Const.Views.VIEW_PLEDGES)
                        indicator?.visibility = View.GONE; viewAll.visibility = View.VISIBLE
                    }
                })
            })
            setupPledgesLayout(mHasPledges, pledges)
        } else {
            mHasNoPledges?.visibility = View.VISIBLE
            mHasPledges?.visibility = View.GONE
        }
    }
    
    private fun setupPledgesLayout(itemView: View?, pledges: List<Pledge>) {
        val inflater = LayoutInflater.from(activity)
        val layout = itemView?.findViewById<ViewGroup>(R.id.pledges)
        var i = 0
        for (p in pledges) {
            // i is compared before it is incremented. With five pledges, indices 0 and 1 add cards
            // and the third pass sees 2 and breaks, so at most two cards appear.
            if (i++ == 2) { // Show Only 2 Pledges on this screen
                break
            }
            addPledgeCard(inflater, layout, p)
        }
    }
    
    private fun addPledgeCard(inflater: LayoutInflater, container: ViewGroup?, pledge: Pledge?) {
        // The card is inflated with no parent and then appended to the container, which may be
        // null, in which case the card is built but never shown.
        val itemView = inflater.inflate(R.layout.view_pledge_card_item, null)
        container?.addView(itemView)
        
        val imgHero = itemView?.findViewById<ImageView>(R.id.img_hero)
        if (!TextUtils.isEmpty(pledge?.getHeroImageUrl())) {
            var url = pledge?.getHeroImageUrl()
            url = if (url != null && !url.contains("http")) "https://" + url else url
            Picasso.with(itemView?.context).load(url).into(imgHero)
        }
        
        val title: String?
        val description: String?
        if (pledge?.isChildSponsorshipPledge == true) {
            val format = Const.DateFormat.DATE_FORMAT_SIMPLE
            val dob = Utils.getLocalDateTime(pledge.getDateOfBirth(), format)
            val age = Utils.getDiffYears(Date(dob), Date())
            
            title = getString(R.string.text_child_sponsorship)
            description = getString(R.string.format_pledge_description, pledge.getFirstName(), pledge.getLastName()?.toLowerCase()?.capitalize(), age, pledge.getCountry())
        } else {
            title = pledge?.getName()
            description = pledge?.getDescription()
        }
        
        itemView?.findViewById<TextView>(R.id.txt_title)?.text = title
        itemView?.findViewById<TextView>(R.id.txt_description)?.text = description
        
        val indicator = itemView?.findViewById<View>(R.id.indicator)
        val txtOption = itemView?.findViewById<TextView>(R.id.txt_option)
        txtOption?.setText(R.string.text_manage)
        // The whole card is clickable. Payment methods are cached before the pledge's id is passed
        // to the details screen, and navigation happens only on success.
        itemView?.setOnClickAction({
            indicator?.visibility = View.VISIBLE; txtOption?.visibility = View.GONE
            getPaymentMethods(object : RunnableAdapter() {
                override fun run() {
                    if (result == true) onViewDetails(Const.Views.VIEW_PLEDGE_DETAILS, pledge?.getId())
                    indicator?.visibility = View.GONE; txtOption?.visibility = View.VISIBLE
                }
            })
        })
    }
    
    private fun setupFinancialTax(itemView: View?) {
        val indicator = itemView?.findViewById<View>(R.id.indicator)
        val txtLink = itemView?.findViewById<View>(R.id.txt_link)
        // Navigation happens even when the request fails. result is then left unset, so the
        // receipts screen receives null.
        txtLink?.setOnClickAction({
            indicator?.visibility = View.VISIBLE; txtLink.visibility = View.GONE
            getTaxStatements(object : RunnableAdapter() {
                override fun run() {
                    onViewDetails(Const.Views.VIEW_TAX_RECEIPTS, result)
                    indicator?.visibility = View.GONE; txtLink.visibility = View.VISIBLE
                }
            })
        })
    }

    private fun setupFinancialPayment(itemView: View?) {
        val indicator = itemView?.findViewById<View>(R.id.indicator)
        val txtLink = itemView?.findViewById<View>(R.id.txt_link)
        // result is the credit-card type list on success. If the request fails it is never
        // assigned, and the payment screen gets whatever result already held.
        txtLink?.setOnClickAction({
            indicator?.visibility = View.VISIBLE; txtLink.visibility = View.GONE
            getCardTypesAndPaymentMethods(object : RunnableAdapter() {
                override fun run() {
                    onViewDetails(Const.Views.VIEW_PAYMENT_METHODS, result)
                    indicator?.visibility = View.GONE; txtLink.visibility = View.VISIBLE
                }
            })
        })
    }
    
    /* Requests to Server */
    private fun getScheduledPayments() {
        // Without a stored supporter id no request is made, and the pledge panels keep their
        // layout defaults.
        val supporterId = PrefUtils.getSupporterId()?.toInt() ?: return
        // A zero-delay timer emits once. This lets showProgress(true) run inside the stream before
        // flatMap issues the request. Progress is hidden on both completion and error.
        val disposable = Observable.timer(0, TimeUnit.SECONDS)
                .doOnNext({ showProgress(true) })
                .flatMap({ NetworkClient.apiService.getScheduledPayments(supporterId) })
                .compose(NetworkClient.mySchedulers())
                .subscribeBy(
                        onNext = { response ->
                            Database.saveScheduledPayments(response.body())
                            setupPledges(Database.pledges)
                        },
                        onError = {
                            showError(ErrorResponse.parseError(it))
                            showProgress(false)
                        },
                        onComplete = { showProgress(false) })
        addDisposable(disposable)
    }
    
    internal fun getPaymentMethods(action: RunnableAdapter?) {
        val supporterId = PrefUtils.getSupporterId()?.toInt() ?: return
        // zip waits for both calls and emits one array in the order of the list: index 0 holds
        // credit cards and index 1 holds direct debits. If either call fails, onError posts the
        // action without setting result to true, so callers restore their controls without
        // navigating. A non-success HTTP response has a null body(), and that null is what gets
        // saved.
        val disposable = Observable.zip(
                listOf(NetworkClient.apiService.getCreditCards(supporterId),
                       NetworkClient.apiService.getDirectDebits(supporterId)),
                Function<Array<Any>, Array<Any>> { it })
                .compose(NetworkClient.mySchedulers())
                .subscribeBy(
                        onNext = {
                            val cardResp = it[0] as Response<List<PaymentMethod>>
                            Database.savePaymentMethods(cardResp.body(), PaymentTypes.CreditCard.toString())

                            val directDebitResp = it[1] as Response<List<PaymentMethod>>
                            Database.savePaymentMethods(directDebitResp.body(), PaymentTypes.DirectDebit.toString())

                            action?.result = true
                            postAction(action)
                        },
                        onError = {
                            postAction(action)
                            showError(ErrorResponse.parseError(it))
                        })
        addDisposable(disposable)
    }

    internal fun getCardTypesAndPaymentMethods(action: RunnableAdapter?) {
        val supporterId = PrefUtils.getSupporterId()?.toInt() ?: return
        // Same as getPaymentMethods, with a third zipped call at index 2 for card types. If any of
        // the three fails, nothing is saved.
        val disposable = Observable.zip(
                listOf(NetworkClient.apiService.getCreditCards(supporterId),
                       NetworkClient.apiService.getDirectDebits(supporterId),
                       NetworkClient.apiService.getCreditCardTypes()),
                Function<Array<Any>, Array<Any>> { it })
                .compose(NetworkClient.mySchedulers())
                .subscribeBy(
                        onNext = {
                            val cardResp = it[0] as Response<List<PaymentMethod>>
                            Database.savePaymentMethods(cardResp.body(), PaymentTypes.CreditCard.toString())

                            val directDebitResp = it[1] as Response<List<PaymentMethod>>
                            Database.savePaymentMethods(directDebitResp.body(), PaymentTypes.DirectDebit.toString())

                            if (action != null) {
                                // Card types are read only when there is an action to carry them;
                                // the payment lists are saved either way.
                                val cardTypesResp = it[2] as Response<List<CreditCardType>>
                                action.result = cardTypesResp.body()
                            }
                            postAction(action)
                        },
                        onError = {
                            postAction(action)
                            showError(ErrorResponse.parseError(it))
                        })
        addDisposable(disposable)
    }

    internal fun getTaxStatements(action: RunnableAdapter?) {
        val supporterId = PrefUtils.getSupporterId()?.toInt() ?: return
        // The body is stored on the action in onNext, and the action is posted only in onComplete
        // or onError. This way the callback sees the statements, or an unset result after an
        // error.
        val disposable = NetworkClient.apiService.getTaxStatements(supporterId)
                .compose(NetworkClient.mySchedulers())
                .subscribeBy(
                        onNext = { action?.result = it.body() },
                        onError = {
                            showError(ErrorResponse.parseError(it))
                            postAction(action)
                        },
                        onComplete = { postAction(action) })
        addDisposable(disposable)
    }

    /* Private Actions */
    private fun onGiveToAnother() {
        val pledgeUrl = NetworkClient.getPledgeUrl()
        // Uses activity!!, which throws if the fragment is not attached when the button is tapped.
        Utils.openExternalBrowser(activity!!, pledgeUrl)
    }
    
    private fun onViewFundraising() {
        onViewDetails(Const.Views.VIEW_START_FUNDRAISING)
    }
    
    /**
     * With tab navigation, each view id maps to a fragment and replaces the current one; an
     * unknown id returns without navigating. The list casts are unchecked, while the pledge id
     * uses a safe cast, so non-String data becomes null.
     */
    internal fun onViewDetails(viewId: String, data: Any? = null) {
        if (Const.TAB_NAVIGATION) {
            val fragment: Fragment = when (viewId) {
                Const.Views.VIEW_PAYMENT_METHODS -> PaymentMethodsFragment.newInstance(data as List<CreditCardType>?)
                Const.Views.VIEW_PLEDGES -> PledgesFragment.newInstance()
                Const.Views.VIEW_PLEDGE_DETAILS -> PledgeDetailsFragment.newInstance(data as? String)
                Const.Views.VIEW_START_FUNDRAISING -> StartFundraisingFragment.newInstance()
                Const.Views.VIEW_TAX_RECEIPTS -> TaxReceiptsFragment.newInstance(data as List<TaxStatement>?)
                else -> return
            }
            replaceFragment(fragment, "", FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
        } else {
            // Without tab navigation, data must be Serializable or null, otherwise the cast
            // throws. The slide animation is applied right after the details screen is launched.
            Utils.viewDetails(activity!!, viewId, data as Serializable?)
            activity?.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }
    }
}
