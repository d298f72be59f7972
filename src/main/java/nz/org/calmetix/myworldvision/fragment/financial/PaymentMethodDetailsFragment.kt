/*
 * Shows one stored payment method, the pledges billed to it, and controls to make it the default,
 * remove it, or move its pledges to another method. onCreate loads the method and its pledges from
 * Database by the id that newInstance put in the arguments. It also registers a Realm listener
 * that reloads the pledges into the adapter, and onDestroy unregisters it. onCreateView builds the
 * view once and sets visibility from that loaded state. Both the make-default and remove actions
 * go through patchPaymentMethod, whose RunnableAdapter callback changes Database and the views.
 */
package nz.org.calmetix.myworldvision.fragment.financial

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults

import java.io.Serializable
import java.util.concurrent.TimeUnit

import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.adapter.BaseListAdapter
import nz.org.calmetix.myworldvision.adapter.PledgesAdapter
import nz.org.calmetix.myworldvision.data.Database
import nz.org.calmetix.myworldvision.dialog.UIActionDialog
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.model.PatchData
import nz.org.calmetix.myworldvision.model.PaymentMethod
import nz.org.calmetix.myworldvision.model.PaymentTypes
import nz.org.calmetix.myworldvision.model.Pledge
import nz.org.calmetix.myworldvision.model.ScheduledPayment
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.setOnClickAction
import nz.org.calmetix.myworldvision.util.PrefUtils
import nz.org.calmetix.myworldvision.util.RunnableAdapter
import nz.org.calmetix.myworldvision.util.Utils
import nz.org.calmetix.myworldvision.widget.ActivityButton

import retrofit2.HttpException

/**
 * Implements OnItemClickedListener so that row taps in PledgesAdapter reach onItemClicked.
 */
class PaymentMethodDetailsFragment : BaseFragment(), BaseListAdapter.OnItemClickedListener {

    /**
     * Loaded in onCreate and set to null once removal succeeds. After that, every ?. use of it in
     * this class does nothing.
     */
    var mPaymentMethod: PaymentMethod? = null
    /**
     * Snapshot of pledges for this method. onCreateView and onRemove read it, and the change
     * listener replaces it.
     */
    var mPledges: List<Pledge>? = null

    private var mRecyclerView: RecyclerView? = null
    var mTxtDefault:View? = null
    var mBtnMakeDefault:View? = null
    var mAdapter: PledgesAdapter? = null
    private var mBtnGive: ActivityButton? = null
    private var mHasNoPayments: Boolean = false

    /**
     * Ignores the results it receives and re-queries pledges by the current method id. Once
     * mPaymentMethod is null, that id is null.
     */
    private val mOnPledgesChangeListener = RealmChangeListener<RealmResults<ScheduledPayment>> {
        mPledges = Database.getPledgesByPaymentId(mPaymentMethod?.id)
        mAdapter?.setData(mPledges)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Null when the key is missing, and passed to both Database lookups as it is.
        val paymentId = arguments?.getString(Const.Keys.KEY_DATA)
        mPaymentMethod = Database.getPaymentMethodById(paymentId)
        mPledges = Database.getPledgesByPaymentId(paymentId)

        // The listener is added only when scheduledPayment is non-null. onDestroy and the removal
        // callback check the same condition before removing it, so adds and removes stay paired.
        mPaymentMethod?.scheduledPayment?.let { mPaymentMethod?.scheduledPayments?.addChangeListener(mOnPledgesChangeListener) }
        // True only when the query returns an empty non-null list. A null result leaves this
        // false.
        mHasNoPayments = (Database.getPaymentMethodExcludes(mPaymentMethod?.id)?.size == 0)

        // The adapter is built here, before any view exists, so the same instance is attached when
        // the view is created. The !! throws if the fragment has no activity.
        mAdapter = PledgesAdapter(activity!!)
        mAdapter?.setOnItemClickedListener(this)
        mAdapter?.setData(mPledges)
    }

    override fun onDestroy() {
        // After a successful removal mPaymentMethod is null, so this is skipped. The removal
        // callback has already detached the listener.
        mPaymentMethod?.let { mPaymentMethod?.scheduledPayment?.let { mPaymentMethod?.scheduledPayments?.removeChangeListener(mOnPledgesChangeListener) } }
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The root view is kept in mRootView. When onCreateView runs again, for example on return
        // from the back stack, the view is reused and none of this setup runs again.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_payment_method_details, container, false)

            mRecyclerView = mRootView?.findViewById(R.id.recycler_view)
            mRecyclerView?.layoutManager = LinearLayoutManager(activity)
            mRecyclerView?.adapter = mAdapter

            mBtnGive = mRootView?.findViewById(R.id.btnGive)
            mBtnGive?.setOnClickAction { onGiveToAnother() }

            mRootView?.findViewById<View>(R.id.btn_remove)?.setOnClickAction { onRemove() }

            val txtHasNoPledges = mRootView?.findViewById<View>(R.id.txt_has_no_pledges)
            val txtPledges = mRootView?.findViewById<View>(R.id.txt_has_pledges)

            // This choice uses the pledges snapshot taken at creation. A null list falls into the
            // else branch and shows the list.
            if (mPledges?.isEmpty() == true) {
                txtHasNoPledges?.visibility = View.VISIBLE
                txtPledges?.visibility = View.GONE
                mRecyclerView?.visibility = View.GONE
            } else {
                txtHasNoPledges?.visibility = View.GONE
                txtPledges?.visibility = View.VISIBLE
                mRecyclerView?.visibility = View.VISIBLE
            }

            mTxtDefault = mRootView?.findViewById(R.id.txt_default)
            mBtnMakeDefault = mRootView?.findViewById(R.id.btn_make_default)
            mBtnMakeDefault?.setOnClickAction {  onDefaultPaymentMethod() }

            // Case-insensitive match on the enum name, so a type of "directdebit" also hides both
            // default controls. Other types show the label when preferred and the button
            // otherwise.
            if (mPaymentMethod?.type?.equals(PaymentTypes.DirectDebit.toString(), true) == true) {
                mTxtDefault?.visibility = View.GONE
                mBtnMakeDefault?.visibility = View.GONE
            } else {
                if (mPaymentMethod?.isPreferred == true) {
                    mTxtDefault?.visibility = View.VISIBLE
                    mBtnMakeDefault?.visibility = View.GONE
                } else {
                    mTxtDefault?.visibility = View.GONE
                    mBtnMakeDefault?.visibility = View.VISIBLE
                }
            }

            setupCardLayout(mRootView?.findViewById(R.id.card_layout), mPaymentMethod)
        }
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDisplayHomeAsUpEnabled(true)
        setTitle(getString(R.string.text_summary))
    }

    companion object {
        /**
         * The id is stored under KEY_DATA, which is the key onCreate reads back. A null id is
         * stored as null.
         */
        fun newInstance(paymentMethodId: String?): BaseFragment {
            val result = PaymentMethodDetailsFragment()
            val bundle = Bundle()
            bundle.putString(Const.Keys.KEY_DATA, paymentMethodId)
            result.arguments = bundle
            return result
        }
    }

    /**
     * Does nothing once isFinishing is set. Otherwise the visibility change on page_indicator is
     * deferred through postAction.
     */
    override fun showProgress(show: Boolean) {
        if (isFinishing) {
            return
        }
        postAction {
            mRootView?.findViewById<View>(R.id.page_indicator)
                    ?.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    override fun onItemClicked(position: Int, data: Any?, action: Runnable?) {
        // A row whose data is not a Pledge gives null here, so a null id is passed on to
        // onViewDetails.
        val pledge = data as? Pledge
        onViewDetails(Const.Views.VIEW_PLEDGE_DETAILS, pledge?.getId())
    }

    /**
     * Any method that is not a credit card, including a null one, shows the direct-debit view.
     * Only credit cards get the card face filled in.
     */
    private fun setupCardLayout(itemView: View?, paymentMethod: PaymentMethod?) {
        val creditCard = itemView?.findViewById<View>(R.id.credit_card)
        val directDebit = itemView?.findViewById<View>(R.id.debit_card)

        if (paymentMethod == null || paymentMethod?.type?.equals(PaymentTypes.CreditCard.toString(), true) != true) {
            creditCard?.visibility = View.GONE
            directDebit?.visibility = View.VISIBLE
        } else {
            val cardImageView = creditCard?.findViewById<ImageView>(R.id.card_image)
            val txtCardNumber = creditCard?.findViewById<TextView>(R.id.txt_card_number)
            // The card_holder view receives the holder name and the card_expires view receives
            // month/year.
            val txtHolder = creditCard?.findViewById<TextView>(R.id.card_holder)
            val txtExpires = creditCard?.findViewById<TextView>(R.id.card_expires)

            val card = creditCard?.background
            val shapeDrawable = card as? GradientDrawable
            val cardIconResourceId: Int
            val cardColorResourceId: Int
            // The card name is lower-cased, so "VISA" matches "visa". A null or unlisted name gets
            // the generic icon and the debit tint.
            when (paymentMethod.cardName?.toLowerCase()) {
                "visa" -> { cardIconResourceId = R.drawable.ic_cc_visa
                    cardColorResourceId = R.color.color_visa_tint }
                "mastercard" ->  { cardIconResourceId = R.drawable.ic_cc_master
                    cardColorResourceId = R.color.color_master_tint }
                "dinersclub" ->  { cardIconResourceId = R.drawable.ic_cc_diners
                    cardColorResourceId = R.color.color_diners_tint }
                "amex" ->  { cardIconResourceId = R.drawable.ic_cc_amex
                    cardColorResourceId = R.color.color_amex_tint }
                "discover" ->  { cardIconResourceId = R.drawable.ic_cc_discover
                    cardColorResourceId = R.color.color_discovery_tint }
                else ->  { cardIconResourceId = R.drawable.ic_card_0
                    cardColorResourceId = R.color.color_debit_tint }
            }
            // The tint is applied only when the card background is a GradientDrawable. Otherwise
            // the as? cast gives null and the call is skipped.
            shapeDrawable?.setColor(ContextCompat.getColor(activity!!, cardColorResourceId))

            cardImageView?.setImageResource(cardIconResourceId)

            // Every '.' becomes '*', so "1234....5678" is shown as "1234****5678".
            txtCardNumber?.text = paymentMethod.maskedNumber?.replace("\\.".toRegex(), "*")
            txtHolder?.text = paymentMethod.holderName
            // Month and year are joined with a slash exactly as stored, with no padding.
            txtExpires?.text = "${paymentMethod.expiryMonth}/${paymentMethod.expiryYear}"

            creditCard?.visibility = View.VISIBLE
            directDebit?.visibility = View.GONE
        }
    }

    private fun onGiveToAnother() {
        // Opens the pledge URL outside the app and leaves this screen unchanged.
        val url = NetworkClient.getPledgeUrl()
        Utils.openExternalBrowser(activity!!, url)
    }

    private fun onRemove() {
        // With no pledges left, removal is confirmed directly. A non-empty or null list instead
        // goes to choosing a replacement method.
        if (mPledges?.isEmpty() == true) {
            val isCreditCard = mPaymentMethod?.type?.equals(PaymentTypes.CreditCard.toString(), true)
            val title: String
            val message: String

            if (isCreditCard == true) {
                // Keeps the last four characters. For a length of 16, maxLength is 12 and
                // substring(12) returns 4 characters. Shorter numbers are shown whole, and a null
                // number gives a null ending.
                val maxLength = (mPaymentMethod?.maskedNumber?.length ?: 0) - 4
                val ending: String?
                if (maxLength >= 0) {
                    ending = mPaymentMethod?.maskedNumber?.substring(maxLength)
                } else {
                    ending = mPaymentMethod?.maskedNumber
                }
                title = getString(R.string.message_remove_credit_card_title)
                message = getString(R.string.message_remove_credit_card_alert, ending)
            } else {
                // Drops the first three characters of the account number, then appends "-" and the
                // suffix. For example, "0123456" with suffix "00" gives "3456-00".
                val accountNumber = mPaymentMethod?.accountNumber?.substring(3)
                val accountId = "$accountNumber-${mPaymentMethod?.accountSuffix}"
                title = getString(R.string.message_remove_direct_debit_title)
                message = getString(R.string.message_remove_direct_debit_alert, accountId)
            }

            Utils.buildAlertDialog(activity!!, title, message)
                    .setNegativeButton(R.string.button_cancel, { dialog, _ ->
                        dialog.dismiss()
                    })
                    .setPositiveButton(R.string.button_ok, { dialog, _ ->
                        dialog.dismiss()
                        // No replacement is passed, so newPaymentMethod takes its null default.
                        onRemovePaymentMethod(mPaymentMethod?.id)
                    })
                    .show()
        } else {
            onChangePaymentMethod()
        }
    }

    private fun onDefaultPaymentMethod() {
        // The stored supporter id is converted to Int, which is the type patchPaymentMethod takes.
        Utils.safeLet(PrefUtils.getSupporterId()?.toInt(), mPaymentMethod?.id) { supporterId, paymentMethodId ->
            patchPaymentMethod(supporterId, paymentMethodId,
                    PatchData.makeSetDefaultPaymentMethod(),
                    object: RunnableAdapter() {
                        override fun run() {
                            // The local default flag and the controls change only after the PATCH
                            // call succeeds, inside the posted action.
                            Database.setDefaultPaymentMethod(mPaymentMethod?.id)
                            mTxtDefault?.visibility = View.VISIBLE
                            mBtnMakeDefault?.visibility = View.GONE
                        }})
        }
    }

    /**
     * A null newPaymentMethod means a plain removal. A non-null one has its id sent in the patch
     * data and receives the scheduled payment locally.
     */
    private fun onRemovePaymentMethod(paymentMethodId: String?, newPaymentMethod: PaymentMethod? = null) {
        Utils.safeLet(PrefUtils.getSupporterId()?.toInt(), paymentMethodId) { supporterId, id ->
            patchPaymentMethod(supporterId, id, PatchData.makeRemovePaymentMethod(newPaymentMethod?.id),
                    object: RunnableAdapter() {
                        override fun run() {
                            val paymentType = mPaymentMethod?.type

                            mPaymentMethod?.apply {
                                scheduledPayment?.let {
                                    // The listener is detached before the transaction writes the
                                    // scheduled payment, so that write does not trigger a reload
                                    // for a method that is about to be deleted.
                                    mPaymentMethod?.scheduledPayments?.removeChangeListener(mOnPledgesChangeListener)
                                    val scheduled = mPaymentMethod?.scheduledPayment
                                    // Here "it" is the Realm passed to the transaction. The
                                    // scheduled payment is re-pointed to newPaymentMethod, or to
                                    // null, and written back with copyToRealmOrUpdate.
                                    Database.executeTransaction(Realm.Transaction {
                                        scheduled?.paymentMethod = newPaymentMethod
                                        scheduled?.let { scheduled -> it.copyToRealmOrUpdate(scheduled) } }) } }

                            Database.removePaymentMethod(mPaymentMethod?.id)
                            // Nulling the method makes onDestroy skip its listener removal, which
                            // has already been done above.
                            mPaymentMethod = null

                            val message =
                                    if (paymentType.equals(PaymentTypes.CreditCard.toString(), true))
                                        R.string.message_success_credit_card_removed
                                    else
                                        R.string.message_success_direct_debit_removed

                            showInfo(message)

                            // The pop waits for Const.Timeouts.LONG_DELAY, so the message above is
                            // displayed before the screen leaves.
                            postAction({
                                popBackStack()
                            }, Const.Timeouts.LONG_DELAY)
                        }
                    })
        }
    }

    private fun onChangePaymentMethod() {
        val labels: MutableList<String> = mutableListOf()
        // The current method is excluded. Labels are added in the same order as this list, so the
        // dialog index "which" selects paymentMethods[which].
        val paymentMethods = Database.getPaymentMethodExcludes(mPaymentMethod?.id)

        paymentMethods?.forEachIndexed { _, paymentMethod ->
            if (paymentMethod?.type?.equals(PaymentTypes.CreditCard.toString(), true) == true) {
                // A card label is the capitalised card name plus the last four masked characters;
                // "visa" with "....1111" gives "Visa 1111". A null name uses the text_credit_card
                // string instead.
                var identifier = paymentMethod.cardName?.capitalize() ?: getString(R.string.text_credit_card)
                val maxLength = (paymentMethod.maskedNumber?.length ?: 0) - 4
                if (maxLength >= 0) {
                    val ending = paymentMethod.maskedNumber?.substring(maxLength)
                    identifier = "$identifier $ending"
                } else {
                    identifier = "$identifier ${paymentMethod.maskedNumber}"
                }
                labels.add(identifier) // Use card name
            } else {
                // A direct-debit label is the text_direct_debit string, then the account number
                // without its first three characters, a dash, and the suffix.
                val accountNumber = paymentMethod.accountNumber?.substring(3)
                val accountId = "${getString(R.string.text_direct_debit)} $accountNumber-${paymentMethod.accountSuffix}"
                labels.add(accountId) // Use account number
            }
        }

        if (labels.size > 0) {
            val title = if (mPaymentMethod?.type?.equals(PaymentTypes.CreditCard.toString(), true) == true)
                            R.string.title_remove_credit_card
                        else
                            R.string.title_remove_direct_debit

            val dialog = UIActionDialog.Builder(activity!!)
                    .setTitle(title)
                    .setItems(labels, { dialog, which ->
                        if (which >= 0) {
                            val paymentMethod = paymentMethods?.get(which)
                            onRemovePaymentMethod(mPaymentMethod?.id, paymentMethod)
                        }
                    }).build()
            // The dialog is shown with an empty tag.
            dialog?.show(activity?.supportFragmentManager, "")
        } else {
            showInfo("No other payment methods")
        }
    }

    private fun onViewDetails(viewId: String, data: Any? = null) {
        // With TAB_NAVIGATION, the pledge details replace this fragment in place. Otherwise,
        // Utils.viewDetails opens them with a slide-left transition.
        if(Const.TAB_NAVIGATION) {
            when (viewId) {
                Const.Views.VIEW_PLEDGE_DETAILS ->
                    replaceFragment(PledgeDetailsFragment.newInstance(data as String?), "", FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
            }
        } else {
            Utils.viewDetails(activity!!, viewId, data as Serializable?)
            activity?.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }
    }

    fun patchPaymentMethod(supporterId: Int, paymentMethodId: String,
                patchData: PatchData, action: RunnableAdapter) {
        // Observable.timer(0) emits one item and completes, so the PATCH request starts after
        // subscription, with the progress indicator shown first. The action is posted from the
        // complete callback only, so it runs only after the server accepted the change; onNext
        // hands it the response first.
        addDisposable(
                Observable.timer(0, TimeUnit.SECONDS)
                    .doOnNext { showProgress(true) }
                    .flatMap {
                        // Each timer item is mapped to one PATCH request for this supporter and
                        // method.
                        NetworkClient.apiService.patchPaymentMethod(supporterId, paymentMethodId,
                                patchData) }
                    .flatMap {
                        // A non-successful Response becomes an HttpException. That sends it to
                        // onError, which shows the parsed error and hides progress, and the action
                        // is never posted.
                        if (it.isSuccessful) Observable.just(it)
                        else Observable.error(HttpException(it))
                    }
                    .compose(NetworkClient.mySchedulers())
                    .subscribeBy(
                            onError = {
                                showError(ErrorResponse.parseError(it))
                                showProgress(false)
                            },
                            onComplete = {
                                showProgress(false)

                                postAction(action)
                            },
                            onNext = {
                                action?.result = it
                            }
                    ))
    }
}
