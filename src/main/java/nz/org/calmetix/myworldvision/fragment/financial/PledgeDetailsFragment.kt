/*
 * Shows one pledge, looked up in the local Realm-backed Database by the id passed in the
 * arguments. It fills a header, a recurring-payment card, a payment-method card and a hidden
 * amount editor. Tapping the recurring card enters edit mode, which adds a named back stack entry,
 * animates both cards away and shows the editor. A back-stack pop or a successful PATCH of the new
 * amount leaves edit mode. Tapping the payment-method card lists the other saved methods in a
 * dialog. A Realm change listener, added in onCreate and removed in onDestroy, redraws the
 * payment-method card.
 */
package nz.org.calmetix.myworldvision.fragment.financial

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.realm.RealmChangeListener
import io.realm.RealmResults

import java.io.Serializable
import java.util.Date
import java.util.concurrent.TimeUnit

import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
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
import nz.org.calmetix.myworldvision.util.Utils

import retrofit2.HttpException

class PledgeDetailsFragment : BaseFragment() {

    /**
     * first holds credit cards and second holds direct debits, both read once in onCreate;
     * onChangePaymentMethod builds its choices only from this snapshot.
     */
    private var mPaymentMethods: Pair<List<PaymentMethod>, List<PaymentMethod>>? = null
    /**
     * Every setup method reaches the pledge through safe calls, so a failed lookup leaves the
     * views mostly empty rather than throwing.
     */
    var mPledge: Pledge? = null
    /**
     * The three card views are found once in onCreateView; setEditMode animates them and switches
     * their visibility between the list and the editor.
     */
    var mPaymentRecur: View? = null
    var mPaymentMethod: View? = null
    var mChangeAmount: View? = null

    // Leaves edit mode when the "edit_mode" back stack entry is popped
    val mOnBackStackChangedListener = object : FragmentManager.OnBackStackChangedListener {
        // setEditMode(false) removes this listener before it pops "edit_mode", so that pop does
        // not call back in here.
        override fun onBackStackChanged() {
            setEditMode(false)
        }
    }

    /**
     * Redraws only the payment-method card, and only when Realm reports a change to the pledge's
     * scheduled payment results.
     */
    private val mOnPledgesChangeListener = object : RealmChangeListener<RealmResults<ScheduledPayment>> {
        override fun onChange(t: RealmResults<ScheduledPayment>) {
            setupPaymentMethod(mPaymentMethod, mPledge)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        mPaymentMethods = Pair(Database.getCreditCards(), Database.getDirectDebits())

        mPledge = Database.getPledgeById(arguments?.getString(Const.Keys.KEY_DATA))

        // Adding happens under the same condition that onDestroy checks before removing, so the
        // add and remove calls stay paired.
        if (mPledge?.scheduledPayment != null) {
            mPledge?.getScheduledPayments()?.addChangeListener(mOnPledgesChangeListener)
        }

    }

    override fun onDestroy() {

        if (mPledge?.scheduledPayment != null) {
            mPledge?.getScheduledPayments()?.removeChangeListener(mOnPledgesChangeListener)
        }

        super.onDestroy()
    }

    companion object {

        /**
         * The id is stored under KEY_DATA, which onCreate reads back; a null id is stored as is.
         */
        fun newInstance(pledgeId: String?): BaseFragment {
            val bundle = Bundle()
            bundle.putString(Const.Keys.KEY_DATA, pledgeId)
            return PledgeDetailsFragment().apply { arguments = bundle }
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // When the base class still holds a root view, it is returned unchanged and none of the
        // setup below runs again.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_pledge_details, container, false)

            mPaymentRecur = mRootView?.findViewById(R.id.payment_recur)
            mPaymentMethod = mRootView?.findViewById(R.id.payment_method)
            mChangeAmount = mRootView?.findViewById(R.id.change_amount)

            setupHeader(mRootView?.findViewById(R.id.header), mPledge)

            setupPaymentRecurs(mPaymentRecur, mPledge)
            setupPaymentMethod(mPaymentMethod, mPledge)
            setupChangeAmount(mChangeAmount, mPledge)
        }

        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setDisplayHomeAsUpEnabled(true)
        setTitle(getString(R.string.text_pledges))
    }

    override fun onResume() {
        super.onResume()
    }

    override fun showProgress(show: Boolean) {

        // While the fragment is finishing, the progress indicator is not touched.
        if (isFinishing) {
            return
        }

        postAction {
            val indicator = mRootView?.findViewById<View>(R.id.page_indicator)
            indicator?.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    private fun setupHeader(itemView: View?, pledge: Pledge?) {

        val imageHero = itemView?.findViewById<ImageView>(R.id.img_hero)

        if (!TextUtils.isEmpty(pledge?.getHeroImageUrl())) {
            val imageUrl = pledge?.getHeroImageUrl()?.run {
                if (!this.contains("http"))
                    "https://" + this
                else
                    this
            }
            Picasso.with(itemView?.context)
                    .load(imageUrl)
                    .into(imageHero)
        }

        val title: String?
        val description: String?

        if (pledge?.isChildSponsorshipPledge == true) {
            // The age is the whole-year difference between the stored birth date and now; the last
            // name is lowercased and then capitalized, so "SMITH" shows as "Smith".
            val dob = Utils.getLocalDateTime(pledge.getDateOfBirth(), Const.DateFormat.DATE_FORMAT_SIMPLE)
            val age = Utils.getDiffYears(Date(dob), Date())


            title = getString(R.string.text_child_sponsorship)
            description = getString(R.string.format_pledge_description,
                    pledge.getFirstName(),
                    pledge.getLastName()?.toLowerCase()?.capitalize(),
                    age,
                    pledge.getCountry())

        } else {
            title = pledge?.getName()
            description = pledge?.getDescription()
        }

        val txtTitle = itemView?.findViewById<TextView>(R.id.txt_title)
        txtTitle?.text = title

        val txtDescription = itemView?.findViewById<TextView>(R.id.txt_description)
        txtDescription?.text = description

        val txtOption = itemView?.findViewById<TextView>(R.id.txt_option)
        // INVISIBLE rather than GONE keeps the option's space in the header layout.
        txtOption?.visibility = View.INVISIBLE

    }

    fun setupPaymentRecurs(itemView: View?, pledge: Pledge?) {

        val scheduledPayment = pledge?.scheduledPayment

        val txtAmountLabel = itemView?.findViewById<TextView>(R.id.txt_amount_label)
        txtAmountLabel?.text = scheduledPayment?.frequency

        val txtAmount = itemView?.findViewById<TextView>(R.id.txt_amount)
        // A null amount is shown as 0.
        txtAmount?.text = Utils.getCurrencyFormat(pledge?.getAmount() ?: 0, 0)

        val txtDue = itemView?.findViewById<TextView>(R.id.txt_name)
        txtDue?.text = Utils.getLocalDateString(scheduledPayment?.nextPaymentDue, Const.DateFormat.DATE_FORMAT_SIMPLE)

        // Tapping the recurring card opens the amount editor through setEditMode(true).
        itemView?.setOnClickAction {
            onChangeAmount()
        }
    }

    private fun setupPaymentMethod(itemView: View?, pledge: Pledge?) {
        val scheduledPayment = pledge?.scheduledPayment

        val iconId: Int
        val cardNumber: String?
        val paymentMethod = scheduledPayment?.paymentMethod
        // Only a CreditCard type gets the card icon and masked number. Any other type, including a
        // null method, gets the debit icon and "prefix-number-suffix" with missing parts left
        // empty, so all-null parts give "--".
        if (paymentMethod?.getPaymentType() == PaymentTypes.CreditCard) {
            iconId = R.drawable.ic_card_0
            cardNumber = paymentMethod?.maskedNumber
        } else {
            iconId = R.drawable.ic_debit_0
            cardNumber = ((if (paymentMethod?.accountPrefix != null) paymentMethod?.accountPrefix else "")
                    + "-" + (if (paymentMethod?.accountNumber != null) paymentMethod?.accountNumber else "")
                    + "-" + if (paymentMethod?.accountSuffix != null) paymentMethod?.accountSuffix else "")
        }


        val imgCardIndicator = itemView?.findViewById<ImageView>(R.id.img_icon)
        // activity!! requires the fragment to be attached, which holds for calls from onCreateView
        // and from the Realm listener while the fragment lives.
        imgCardIndicator?.setColorFilter(ContextCompat.getColor(activity!!, R.color.color_debit_tint), PorterDuff.Mode.MULTIPLY)
        imgCardIndicator?.setImageResource(iconId)

        val txtCardNo = itemView?.findViewById<TextView>(R.id.txt_card_no)
        txtCardNo?.text = cardNumber

        itemView?.setOnClickAction {
            onChangePaymentMethod()
        }
    }

    private fun setupChangeAmount(itemView: View?, pledge: Pledge?) {

        val amountLayout = itemView?.findViewById<TextInputLayout>(R.id.amount_layout)
        val txtAmount = itemView?.findViewById<AutoCompleteTextView>(R.id.txt_amount)

        // toInt drops the fractional part, so an amount of 25.75 is prefilled as "25".
        txtAmount?.setText(pledge?.getAmount()?.toInt().toString())

        txtAmount?.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                setNavigationRightItemEnabled(!TextUtils.isEmpty(s))
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })
    }

    private fun onChangeAmount() {
        setEditMode(true)
    }

    private fun onChangePaymentMethod() {

        if (mPaymentMethods == null) {
            return
        }

        // options and models are filled in step, so the dialog's item index picks the matching
        // PaymentMethod.
        val options = ArrayList<String>()
        val models = ArrayList<PaymentMethod>()
        val scheduledPayment = mPledge?.scheduledPayment

        val paymentMethod = scheduledPayment?.paymentMethod
        mPaymentMethods?.first?.forEach {
            // The current method is left out. When the pledge has no current method, nothing is
            // added and the "No other payment methods" message appears.
            if (paymentMethod != null && paymentMethod != it) {
                val cardName = it.cardName?.capitalize() ?: getString(R.string.text_credit_card)
                // Shows the last four characters of the masked number, so a masked number ending
                // in "1234" becomes "<card name> 1234". Numbers shorter than four characters are
                // shown whole.
                val start = (it.maskedNumber?.length ?: 0) - 4

                options.add(
                        if (start >= 0)
                            cardName + " " + it.maskedNumber?.substring(start)
                        else
                            cardName + " " + it.maskedNumber)
                models.add(it)
            }
        }

        mPaymentMethods?.second?.forEach {
            if (paymentMethod != null && paymentMethod != it) {
                // The label skips the first three characters of the account number and adds the
                // suffix, so account "1234567" with suffix "00" gives "4567-00".
                options.add(getString(R.string.text_direct_debit) + " " + it.accountNumber?.substring(3)
                        + "-" + it.accountSuffix
                )
                models.add(it)
            }
        }

        if (options.size > 0) {
            val dialog = UIActionDialog.Builder(activity!!)
                    .setTitle(R.string.title_change_payment)
                    .setItems(options, DialogInterface.OnClickListener() { _, which ->
                        if (which >= 0) {
                            onSaveChangePaymentMethod(models[which])
                        }
                    }).build()
            dialog?.show(activity?.supportFragmentManager, "")
        } else {
            showInfo("No other payment methods")
        }
    }

    fun onSaveChangeAmount() {
        val txtAmount = mChangeAmount?.findViewById<AutoCompleteTextView>(R.id.txt_amount)
        // Parses the field text as a Double.
        val amount = txtAmount?.text.toString().toDouble()

        // Utils.safeLet receives the supporter id from preferences and the pledge id, and its
        // block calls patchPledge; the keyboard is hidden in every case.
        Utils.safeLet(PrefUtils.getSupporterId()?.toInt(), mPledge?.getId()) { supporterId, pledgeId ->
            patchPledge(supporterId, pledgeId, amount)
        }

        Utils.hideKeyboard(txtAmount)
    }

    private fun onSaveChangePaymentMethod(paymentMethod: PaymentMethod) {
        val scheduledPayment = mPledge?.scheduledPayment

        // The change screen opens only when at least one pledge uses the current payment method
        // id. It receives Pair(this pledge's id, chosen method id); otherwise the choice does
        // nothing.
        val linkedPledge = Database.getPledgesByPaymentId(scheduledPayment?.paymentMethod?.id)
        if ((linkedPledge?.size ?: 0) > 0) {
            onViewDetails(Const.Views.VIEW_CHANGE_PAYMENT_METHOD, Pair(mPledge?.getId(), paymentMethod.id))
        }
    }

    fun setEditMode(editMode: Boolean) {
        if (editMode) {
            // The empty transaction exists only to put "edit_mode" on the back stack, so Back pops
            // it and the back stack listener leaves edit mode.
            activity?.supportFragmentManager?.beginTransaction()?.addToBackStack("edit_mode")?.commit()
            setHomeAsUpIndicator(R.drawable.ic_close)
            setNavigationRightItem(R.drawable.btn_confirm_item, View.OnClickListener { onSaveChangeAmount() })

            // With the recurring card 200 px tall and the method card 150 px tall, the recurring
            // card moves up 350 px and the method card moves up 200 px. Both are hidden when their
            // animations end.
            val dy = (mPaymentRecur?.height ?: 0) + (mPaymentMethod?.height ?: 0)
            transitionY(mPaymentRecur, false, Const.Timeouts.MIDDLE_DELAY, dy, object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    mPaymentRecur?.visibility = View.GONE
                }
            })

            transitionY(mPaymentMethod, false, Const.Timeouts.MIDDLE_DELAY, mPaymentRecur?.height ?: dy, object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    mPaymentMethod?.visibility = View.GONE
                    mChangeAmount?.visibility = View.VISIBLE
                    // The listener is registered only after the animation ends, so the back stack
                    // change from the commit above does not immediately call setEditMode(false).
                    activity?.supportFragmentManager?.addOnBackStackChangedListener(mOnBackStackChangedListener)
                }
            })
        } else {
            setHomeAsUpIndicator(R.drawable.ic_back)
            setNavigationRightItem(null, null)
            mPaymentRecur?.visibility = View.VISIBLE
            mPaymentMethod?.visibility = View.VISIBLE
            mChangeAmount?.visibility = View.GONE
            activity?.supportFragmentManager?.removeOnBackStackChangedListener(mOnBackStackChangedListener)
            // POP_BACK_STACK_INCLUSIVE also removes the "edit_mode" entry itself; when that entry
            // is already gone, nothing is popped.
            activity?.supportFragmentManager?.popBackStack("edit_mode", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    /**
     * When visible is true the view slides from -dy to 0; otherwise it slides from 0 to -dy. Both
     * directions move it upward by dy pixels.
     */
    private fun transitionY(view: View?, visible: Boolean, duration: Long, dy: Int, listener: Animator.AnimatorListener? = null) {
        val animator: ObjectAnimator
        if (visible)
            animator = ObjectAnimator.ofInt(view, "translationY", dy * -1, 0)
        else
            animator = ObjectAnimator.ofInt(view, "translationY", 0, dy * -1)

        animator.addListener(listener)
        animator.duration = duration
        animator.start()
    }

    private fun onViewDetails(viewId: String, data: Any? = null) {
        // In tab navigation, only VIEW_CHANGE_PAYMENT_METHOD is handled, by swapping in
        // PledgesChangePaymentFragment. Otherwise the data is cast to Serializable, which
        // kotlin.Pair satisfies.
        if (Const.TAB_NAVIGATION) {
            when (viewId) {
                Const.Views.VIEW_CHANGE_PAYMENT_METHOD -> {
                    replaceFragment(PledgesChangePaymentFragment.newInstance(data as Pair<String, String>?),
                            "", FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
                }
            }
        } else {
            Utils.viewDetails(activity!!, viewId, data as Serializable?)
            activity?.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }
    }

    fun onViewSupport() {
        // Sends a local broadcast asking the host to select the support tab.
        val intent = Intent(Const.Actions.ACTION_SELECT_TAB)
        intent.putExtra(Const.Keys.KEY_TAB_ID, Const.Tabs.TAB_SUPPORT)
        LocalBroadcastManager.getInstance(activity!!).sendBroadcast(intent)
    }

    private fun patchPledge(supporterId: Int, pledgeId: String, newAmount: Double?) {
        // timer(0) emits once so that showing progress happens inside the chain. A non-successful
        // response is turned into an HttpException, which routes it to onError.
        val subscriptionDisposable: Disposable = Observable
                .timer(0, TimeUnit.SECONDS)
                .doOnNext {
                    // Show progress here
                    showProgress(true)
                }
                .flatMap { NetworkClient.apiService.patchPledge(supporterId, pledgeId, PatchData.makeChangePledgeAmount(newAmount)) }
                .flatMap { response -> if (response.isSuccessful) Observable.just(response) else Observable.error(HttpException(response)) }
                .compose(NetworkClient.mySchedulers())
                .subscribeBy(onComplete = {
                    // Hide progress here
                    showProgress(false)
                },
                        onNext = {
                            mPaymentRecur?.findViewById<TextView>(R.id.txt_amount)?.text =
                                    Utils.getCurrencyFormat(newAmount ?: 0, 0)
                            setEditMode(false)
                        },
                        onError = {
                            showError(ErrorResponse.parseError(it))
                            showProgress(false)
                        })

        // The base class keeps the disposable through addDisposable.
        addDisposable(subscriptionDisposable)
    }

}
