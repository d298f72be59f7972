/*
 * Lets the user search addresses as they type and pick one, then returns the chosen Address to the
 * calling activity. Each text change of three or more characters sends a lookup for the default
 * country and fills the list with the results, while shorter text empties it. Tapping a result
 * resolves its id to a full Address through a second call, puts that Address in the result intent
 * and finishes the activity. Both network calls store the response body on a RunnableAdapter and
 * pass that action to postAction when the request ends, and the action's run method then reads the
 * stored result.
 */
package nz.org.calmetix.myworldvision.fragment.profile

import android.app.Activity
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.adapter.AddressesAdapter
import nz.org.calmetix.myworldvision.adapter.BaseListAdapter
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.model.Address
import nz.org.calmetix.myworldvision.model.AddressLookup
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.util.RunnableAdapter
import nz.org.calmetix.myworldvision.util.Utils
import retrofit2.HttpException

/**
 * Fragment where user can search for valid address from the address lookup API
 */

class AddressLookupFragment : BaseFragment(), TextWatcher, BaseListAdapter.OnItemClickedListener {
    private var mTxtAddress: AutoCompleteTextView? = null
    private var mRecyclerView: RecyclerView? = null

    private var mAdapter: AddressesAdapter? = null
    private var mAddressLayout: TextInputLayout? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapter is built in onCreate, before any view exists, so onCreateView only attaches
        // it; activity must already be non-null at this point.
        setupAdapter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout is inflated and wired only while mRootView is null, so a later call reuses
        // the same view without adding a second text watcher.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_address_lookup, container, false)
            // Address input
            mAddressLayout = mRootView?.findViewById(R.id.address_layout)
            mTxtAddress = mRootView?.findViewById(R.id.txt_address)
            // The fragment is its own text watcher, so every edit reaches onTextChanged.
            mTxtAddress?.addTextChangedListener(this)
            // Setup recyclerview
            mRecyclerView = mRootView?.findViewById(R.id.recycler_view)
            mRecyclerView?.let {
                it.layoutManager = LinearLayoutManager(activity)
            }
            mRecyclerView?.let {
                it.adapter = mAdapter
            }
        }
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDisplayHomeAsUpEnabled(true)
        setHomeAsUpIndicator(R.drawable.ic_close)
        setTitle(getString(R.string.text_address))
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
        // Null text counts as length zero. Text "ab" (length 2) empties the list and sends no
        // request, while "abc" (length 3) starts a search.
        if ((text?.length ?: 0) < 3) {
            mAdapter?.setData(ArrayList())
            return
        }
        // Every qualifying keystroke starts its own request; when that request ends, run casts the
        // stored result to a list of AddressLookup, and a result that is not a List reaches
        // setData as null.
        onSearchAddress(object : RunnableAdapter() {
            override fun run() {
                mAdapter?.setData(result as? List<AddressLookup>)
            }
        })
    }

    override fun afterTextChanged(s: Editable?) {}

    override fun onItemClicked(position: Int, data: Any?, action: Runnable?) {
        Utils.hideKeyboard(mTxtAddress)
        // The footer row passes null data: the lookup closes with no address, and the address is
        // typed into the form instead.
        if (data == null) return finishActivity(Activity.RESULT_CANCELED)
        showProgress(true)
        (data as? AddressLookup)?.let {
            // Only an AddressLookup with a non-null id starts the lookup by id.
            it.id?.let {
                getAddressById(it, object : RunnableAdapter() {
                    override fun run() {
                        // The resolved Address goes back to the calling activity under KEY_DATA,
                        // and the activity then closes. After a failed lookup there is no address:
                        // the screen stays open with the error shown.
                        val address = result as? Address ?: return showProgress(false)
                        // intentData comes from the base fragment, and the Address is added to it
                        // as an extra before setResult.
                        val intentData = this@AddressLookupFragment.intentData
                        intentData.putExtra(Const.Keys.KEY_DATA, address)
                        activity?.let {
                            it.setResult(Activity.RESULT_OK, intentData)
                            it.finish()
                        }
                        showProgress(false)
                    }
                })
            }
        }
    }

    private fun setupAdapter() {
        mAdapter = AddressesAdapter(activity!!).apply {
            setOnItemClickedListener(this@AddressLookupFragment)
        }
    }

    private fun onSearchAddress(action: RunnableAdapter) {
        // The query is read from the field when the call is made, not taken from the text passed
        // to onTextChanged.
        val input = mTxtAddress?.text.toString()
        // The country is always Const.DEFAULT_COUNTRY; the user does not choose it here.
        val country = Const.DEFAULT_COUNTRY
        // onNext stores the body on the action. An error shows the parsed message and then posts
        // the action, and completion posts it too; because a stream ends with either onError or
        // onComplete, the action is posted once per request.
        addDisposable(
                NetworkClient.apiService.addressLookups(input, country)
                        .compose(NetworkClient.mySchedulers())
                        .subscribeBy(
                                onError = {
                                    showError(ErrorResponse.parseError(it))
                                    postAction(action)
                                },
                                onComplete = {
                                    postAction(action)
                                },
                                onNext = { it ->
                                    action.result = it.body()
                                }
                        )
        )
    }

    /**
     * Resolves a lookup id to a full Address. It uses the same run-on-error-or-complete pattern as
     * onSearchAddress; a non-2xx response counts as an error.
     */
    private fun getAddressById(id: String, action: RunnableAdapter) {
        // The flatMap turns an unsuccessful Response into an HttpException, so onNext never stores
        // its body and the callback finds no Address; a successful Response passes through
        // unchanged.
        addDisposable(
                NetworkClient.apiService.getAddressById(id)
                        .flatMap { if (it.isSuccessful) Observable.just(it) else Observable.error(HttpException(it)) }
                        .compose(NetworkClient.mySchedulers())
                        .subscribeBy(
                                onError = {
                                    showError(ErrorResponse.parseError(it))
                                    postAction(action)
                                },
                                onComplete = {
                                    postAction(action)
                                },
                                onNext = {
                                    action.result = it.body()
                                }
                        )
        )
    }

    companion object {
        fun newInstance(): BaseFragment = AddressLookupFragment()
    }
}
