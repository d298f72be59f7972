/*
 * Lists the supporter's stored payment methods and lets the user open one or start adding a new
 * one. The list reads from a live Realm query, and its change listener refreshes the adapter, so
 * the screen updates when database rows change rather than when a request returns. If no card
 * types came in the arguments, one zipped request fetches credit cards, direct debits and card
 * types together. The first two are written to the database, which fires the listener, and the
 * third is kept for the add screen. Adding goes through a choice dialog whose chosen index, with
 * the card types, is handed to DetailsActivity.
 */
package nz.org.calmetix.myworldvision.fragment.financial

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import io.realm.RealmChangeListener
import io.realm.RealmResults

import java.io.Serializable

import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.activity.DetailsActivity
import nz.org.calmetix.myworldvision.adapter.BaseListAdapter
import nz.org.calmetix.myworldvision.adapter.PaymentMethodsAdapter
import nz.org.calmetix.myworldvision.data.Database
import nz.org.calmetix.myworldvision.dialog.UIActionDialog
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.model.CreditCardType
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.model.PaymentMethod
import nz.org.calmetix.myworldvision.model.PaymentTypes
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.util.PrefUtils
import nz.org.calmetix.myworldvision.util.RunnableAdapter
import nz.org.calmetix.myworldvision.util.Utils

import retrofit2.Response

class PaymentMethodsFragment: BaseFragment(), BaseListAdapter.OnItemClickedListener {

    companion object {
        /**
         * The list is copied into an ArrayList because putSerializable needs a Serializable type.
         * A null list leaves the key absent, which later makes onCreate fetch from the network.
         */
        fun newInstance(data: List<CreditCardType>?): BaseFragment {
            val bundle = Bundle()

            if (data != null) {
                bundle.putSerializable(Const.Keys.KEY_DATA, ArrayList(data))
            }

            val fragment = PaymentMethodsFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    private var mAdapter: PaymentMethodsAdapter? = null
    private var mRecyclerView: RecyclerView? = null

    private var mPaymentMethods: RealmResults<PaymentMethod>? = null
    /**
     * Fires on every change to the query results, including those made by savePaymentMethods
     * during a refresh, so the adapter reloads without being handed data directly.
     */
    private val mOnPaymentMethodsChangeListener = RealmChangeListener<RealmResults<PaymentMethod>> {
        mAdapter?.refreshData()
    }

    private var mCreditCardTypes: ArrayList<CreditCardType>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // The listener added here is removed in onDestroy; the two must stay paired so the results
        // stop calling into a destroyed fragment.
        mPaymentMethods = Database.getPaymentMethods()
        mPaymentMethods?.addChangeListener(mOnPaymentMethodsChangeListener)

        // The as? cast gives null when the key is missing or holds another type, and either case
        // leads to a network fetch.
        mCreditCardTypes = arguments?.getSerializable(Const.Keys.KEY_DATA) as? ArrayList<CreditCardType>
        if (mCreditCardTypes == null) {
            // Refresh data only if it's absent
            refreshData()
        }

        // The adapter is built once per fragment instance, before any view exists, so onCreateView
        // can attach it.
        mAdapter = PaymentMethodsAdapter(activity!!)
        mAdapter?.setOnItemClickedListener(this)
    }

    override fun onDestroy() {
        mPaymentMethods?.removeChangeListener(mOnPaymentMethodsChangeListener)
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The root view is kept across view recreations, so inflation and RecyclerView setup run
        // only the first time, and later calls return the same view.
        if (mRootView == null) {
            // Inflate the layout for this fragment
            mRootView = inflater.inflate(R.layout.fragment_list, container, false)

            mRecyclerView = mRootView?.findViewById(R.id.recycler_view)
            mRecyclerView?.layoutManager = LinearLayoutManager(activity)
            mRecyclerView?.adapter = mAdapter
        }

        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setDisplayHomeAsUpEnabled(true)
        setTitle(getString(R.string.text_payment_methods))
        // The toolbar's right-hand add icon opens the payment type dialog.
        setNavigationRightItem(R.drawable.ic_add_0, View.OnClickListener { onAdd() })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun showProgress(show: Boolean) {
        // Nothing is queued once the host is finishing; otherwise the visibility change is queued
        // through postAction.
        if (isFinishing)
            return

        postAction {
            mRootView?.findViewById<View>(R.id.page_indicator)?.also {
                it.visibility = if (show) View.VISIBLE else View.GONE
            }
        }
    }

    // ========================================================================
    // ~ implementation of OnItemClickedListener

    override fun onItemClicked(position: Int, data: Any?, action: Runnable?) {
        (data as? PaymentMethod)?.also {
            // Only PaymentMethod items react, and the item's id is what gets passed as the detail
            // data; clicks carrying other data are ignored.
            onViewDetails(Const.Views.VIEW_PAYMENT_METHOD_DETAILS, it.id)
        }
    }

    // ========================================================================
    // ~ private utility functions

    private fun onAdd() {
        // The listener's second argument is the index of the chosen entry in the payment_methods
        // array resource, and it is passed on as the payment method type.
        val dialog = UIActionDialog.Builder(activity!!)
                .setTitle(R.string.title_add_payment)
                .setItems(R.array.payment_methods, DialogInterface.OnClickListener { _, paymentMethodType ->
                    onAddPaymentMethod(paymentMethodType)
                })
                .build()

        dialog?.show(activity?.supportFragmentManager, "")
    }

    private fun onAddPaymentMethod(paymentMethodType: Int) {
        val intent = Intent(activity, DetailsActivity::class.java)
        intent.putExtra(Const.Keys.KEY_VIEW_ID, Const.Views.VIEW_ADD_PAYMENT_METHOD)
        // Kotlin's Pair is Serializable, so it can travel as one extra. The card types are null if
        // no list was passed in and the fetch has not yet stored one.
        intent.putExtra(Const.Keys.KEY_DATA, Pair(paymentMethodType, mCreditCardTypes))
        // Started from the activity rather than the fragment, so the result is delivered to the
        // activity.
        activity?.startActivityForResult(intent, Const.Requests.REQ_ADD_PAYMENT_METHOD)
        activity?.overridePendingTransition(R.anim.push_up_in, R.anim.fade_out)
    }

    private fun refreshData() {
        showProgress(true)

        getCardTypesAndPaymentMethods(object : RunnableAdapter() {
            // The action is posted after both success and failure. On failure its result is unset,
            // so mCreditCardTypes keeps whatever it held.
            override fun run() {
                // The fetched card types are kept for the add-card screen.
                (result as? List<CreditCardType>)?.let { mCreditCardTypes = ArrayList(it) }
                showProgress(false)
            }
        })
    }

    private fun getCardTypesAndPaymentMethods(action: RunnableAdapter) {
        PrefUtils.getSupporterId()?.let {
            // Requests run only when a supporter id is stored, and toInt throws if that id is not
            // numeric text.
            val supporterId = it.toInt()

            // zip waits for one emission from each call and delivers them as an array in list
            // order: index 0 credit cards, 1 direct debits, 2 card types. Any single failure
            // errors the whole stream. On error the action is still posted, so progress is hidden
            // before the error shows. addDisposable ties the subscription to the fragment's
            // disposables.
            addDisposable(
                Observable.zip(
                    listOf(
                        NetworkClient.apiService.getCreditCards(supporterId),
                        NetworkClient.apiService.getDirectDebits(supporterId),
                        NetworkClient.apiService.getCreditCardTypes()
                    ),
                    { args -> args }
                )
                .compose(NetworkClient.mySchedulers())
                .subscribeBy(
                    onError = {
                        postAction(action)
                        showError(ErrorResponse.parseError(it))
                    },
                    onNext = {
                        // Save credit cards in db
                        @Suppress("UNCHECKED_CAST")
                        Database.savePaymentMethods((it[0] as Response<List<PaymentMethod>>).body(), PaymentTypes.CreditCard.toString())

                        // Save direct debits in db
                        @Suppress("UNCHECKED_CAST")
                        Database.savePaymentMethods((it[1] as Response<List<PaymentMethod>>).body(), PaymentTypes.DirectDebit.toString())

                        @Suppress("UNCHECKED_CAST")
                        action?.result = (it[2] as Response<List<CreditCardType>>).body()

                        postAction(action)
                    }
                )
            )
        }
    }

    /**
     * With tab navigation, only the payment method detail view is handled, and it replaces this
     * fragment in place; other view ids are ignored. Otherwise the view id and data go to
     * Utils.viewDetails with a slide animation.
     */
    private fun onViewDetails(viewId: String, data: Any? = null) {
        if (Const.TAB_NAVIGATION) {
            if (viewId != Const.Views.VIEW_PAYMENT_METHOD_DETAILS)
                return

            // The data is cast to String because onItemClicked passes the payment method id here.
            replaceFragment(PaymentMethodDetailsFragment.newInstance(data as String?), "", FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
        } else {
            Utils.viewDetails(activity!!, viewId, data as Serializable?)
            activity?.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }
    }

}
