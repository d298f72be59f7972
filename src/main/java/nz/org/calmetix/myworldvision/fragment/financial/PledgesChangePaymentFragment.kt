/*
 * Lets the user move one pledge's scheduled payment to a new payment method. newInstance packs a
 * pair of pledge id and new method id into the arguments. onCreate resolves the pledge and fills
 * the list with pledges tied to the pledge's current method. Continue sends a PATCH for the
 * scheduled payment. Only after the server accepts it does onUpdateScheduledPayment write the new
 * method into the local Realm data, after which the fragment pops itself off the back stack.
 */
package nz.org.calmetix.myworldvision.fragment.financial

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import io.realm.Realm
import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.adapter.PledgesAdapter
import nz.org.calmetix.myworldvision.data.Database
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.model.PatchData
import nz.org.calmetix.myworldvision.model.Pledge
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.setOnClickAction
import nz.org.calmetix.myworldvision.util.PrefUtils
import nz.org.calmetix.myworldvision.util.Utils
import nz.org.calmetix.myworldvision.widget.ActivityButton
import retrofit2.HttpException
import java.util.concurrent.TimeUnit

class PledgesChangePaymentFragment: BaseFragment() {
    private var mRecyclerView: RecyclerView? = null
    private var mAdapter: PledgesAdapter? = null
    private var mBtnContinue: ActivityButton? = null

    private var mPledge: Pledge? = null
    private var mNewPaymentMethodId: String? = null

    companion object {
        /**
         * The pair's first value is read back as the pledge id and the second as the new payment
         * method id. With null, no argument is stored, so mPledge and mNewPaymentMethodId stay
         * null.
         */
        fun newInstance(data: Pair<String, String>?): BaseFragment {
            val args = Bundle()
            if (data != null)
                args.putSerializable(Const.Keys.KEY_DATA, data)

            val fragment = PledgesChangePaymentFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        // The safe cast yields null when the argument is absent or not a Pair, which skips the
        // lookups and leaves both fields null.
        val data = arguments?.getSerializable(Const.Keys.KEY_DATA) as? Pair<String, String>
        if (data != null) {
            mPledge = Database.getPledgeById(data.first)
            mNewPaymentMethodId = data.second
        }

        val payment = mPledge?.scheduledPayment
        val paymentMethodId = payment?.paymentMethod?.id

        mAdapter = PledgesAdapter(activity!!).apply {
            // Lists the pledges whose scheduled payment uses the same payment method id as the
            // selected pledge, looked up by that id.
            setData(Database.getPledgesByPaymentId(paymentMethodId))
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // mRootView survives view recreation here, so inflation, adapter binding and the click
        // listener are set up only the first time.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_pledge_change_payment, container, false)

            mRecyclerView = mRootView?.findViewById(R.id.recycler_view)
            mRecyclerView?.layoutManager = LinearLayoutManager(activity)
            mRecyclerView?.adapter = mAdapter

            mBtnContinue = mRootView?.findViewById(R.id.btn_continue)
            mBtnContinue?.setOnClickAction { onContinue() }
        }

        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setDisplayHomeAsUpEnabled(true)
        setTitle(getString(R.string.text_pledges))
    }

    private fun onContinue() {
        val payment = mPledge?.scheduledPayment
        // The stored supporter id is converted with toInt, which throws if the stored text is not
        // a whole number.
        val supId = PrefUtils.getSupporterId()?.toInt()
        val paymentId = payment?.id

        Utils.safeLet(supId, paymentId) { sid, pid ->
            patchScheduledPayment(sid, pid, PatchData.makeChangePaymentMethod(mNewPaymentMethodId))
        }
    }

    // change the payment method of the pledge only
    internal fun onUpdateScheduledPayment() {
        // Reads mPledge once into a local, so the transaction below works on a single value.
        val pledge = mPledge
        val payment = pledge?.scheduledPayment
        val newPaymentMethodItem = Database.getPaymentMethodById(mNewPaymentMethodId)

        Database.executeTransaction(Realm.Transaction { realm ->
            payment?.paymentMethod = newPaymentMethodItem
            realm?.copyToRealmOrUpdate(payment)
        })
    }

    private fun patchScheduledPayment(supportersId: Int,
                               paymentId: String,
                               patchData: PatchData) {

        // A zero-second timer gives one emission on subscribe, so the button animation starts
        // inside the same stream that then makes the request.
        val observable = Observable.timer(0, TimeUnit.SECONDS)
                .doOnNext { mBtnContinue?.startAnimation() }
                .flatMap {
                    NetworkClient.apiService.patchScheduledPayment(supportersId, paymentId, patchData)
                }
                .flatMap {
                    // A Retrofit response with a non-success status is turned into an
                    // HttpException, so it reaches onError and is parsed by ErrorResponse rather
                    // than treated as success.
                    if (it.isSuccessful)
                        Observable.just(it)
                    else
                        Observable.error(HttpException(it))
                }
                .compose(NetworkClient.mySchedulers())

        // The local Realm update, the success message and the delayed pop back all run only in
        // onNext, that is, after the server accepted the change. The animation is stopped in both
        // the error and the completion path.
        addDisposable(observable.subscribeBy(
                onError = {
                    showError(ErrorResponse.parseError(it))
                    mBtnContinue?.stopAnimation()
                },
                onComplete = {
                    mBtnContinue?.stopAnimation()
                },
                onNext = {
                    onUpdateScheduledPayment()
                    showInfo(R.string.message_success_change_payment_method)
                    postAction({ popBackStack() }, Const.Timeouts.LONG_DELAY)
                }
        ))
    }
}
