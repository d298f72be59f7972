/*
 * Shows a list of FAQ entries fetched from the API and offers a chat link that opens in an
 * external browser. onCreate starts the FAQ request and, only while the saved first-time flag is
 * set, opens the chat straight away. onCreateView builds the list and the chat button once and
 * keeps the root view for later calls. The request's results fill the adapter, and tapping a row,
 * like pressing the chat button, hands a URL to the external browser.
 */
package nz.org.calmetix.myworldvision.fragment.main

import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.TimeUnit
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.adapter.BaseListAdapter
import nz.org.calmetix.myworldvision.adapter.FaqsAdapter
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.model.Faq
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.setOnClickAction
import nz.org.calmetix.myworldvision.util.PrefUtils
import nz.org.calmetix.myworldvision.util.Utils

class SupportFragment : BaseFragment(), BaseListAdapter.OnItemClickedListener {

    private var mRecyclerView: RecyclerView? = null
    private var mAdapter: FaqsAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getFaqs()
        // The flag is cleared right after the first launch, so any later creation of this
        // fragment, including recreation by the system, shows only the list.
        if (PrefUtils.isSupportFirstTime) {
            onChat()
            // Set so we dont auto launch the chat on repeat visit
            PrefUtils.setSupportFirstTime()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // mRootView survives from an earlier pass, so inflating and wiring the list and button
        // happen once, and a later call returns the same view with its listeners intact.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_support, container, false)
            // Setup recyclerview
            mRecyclerView = mRootView?.findViewById(R.id.recycler_view)
            mRecyclerView?.let {
                it.layoutManager = LinearLayoutManager(activity)
            }
            // Setup listadapter
            mAdapter = FaqsAdapter(activity!!).apply {
                setOnItemClickedListener(this@SupportFragment)
            }
            mRecyclerView?.let {
                it.adapter = mAdapter
            }

            val btnChat = mRootView?.findViewById<FloatingActionButton>(R.id.btn_chat)
            btnChat?.let {
                it.setOnClickAction {
                    onChat()
                }
            }
        }
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDisplayHomeAsUpEnabled(false)
        setTitle(getString(R.string.text_support))
    }

    override fun onItemClicked(position: Int, data: Any?, action: Runnable?) {
        data?.let {
            // A Faq row gives its url, and a String is taken to be the URL itself; data of any
            // other type gives a null url.
            val url = if (data is Faq) data.url else data as? String
            Utils.openExternalBrowser(activity!!, url)
        }
    }

    private fun onChat() {
        Utils.openExternalBrowser(activity!!, resources.getString(R.string.hubspot_chat_url))
    }

    private fun getFaqs() {
        // A timer with zero delay emits a single value, so showProgress(true) runs inside the
        // subscribed chain just before flatMap makes the FAQ call; the subscription is passed to
        // addDisposable.
        addDisposable(
                Observable.timer(0L, TimeUnit.SECONDS)
                        .doOnNext {
                            showProgress(true)
                        }
                        .flatMap {
                            // Each response body replaces the adapter's data. Progress is hidden
                            // on completion or on error, and on error the parsed message is shown
                            // first.
                            NetworkClient.apiService.getFaqs()
                        }
                        .compose(NetworkClient.mySchedulers())
                        .subscribeBy(
                                onError = {
                                    showError(ErrorResponse.parseError(it))
                                    showProgress(false)
                                },
                                onComplete = {
                                    showProgress(false)
                                },
                                onNext = {
                                    mAdapter?.setData(it.body())
                                }
                        )
        )
    }

    companion object {
        fun newInstance(): BaseFragment = SupportFragment()
    }
}
