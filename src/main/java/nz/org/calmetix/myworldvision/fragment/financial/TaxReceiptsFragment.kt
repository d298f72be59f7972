/*
 * Shows a list of tax statements passed in through the fragment arguments and, when a row is
 * clicked, downloads that statement's PDF to a file and opens it. onCreate builds the adapter from
 * the serialized list, and onCreateView attaches that adapter to a recycler view that is created
 * only once. onViewCreated shows the empty-state view when the adapter has no rows. A click runs
 * getInvoice, which copies the response to disk through writeResponseBodyToDisk and returns the
 * file path in RunnableAdapter.result for onViewInvoice. refreshRemoteData reloads the list from
 * the network and toggles the empty-state view in the same way.
 */
package nz.org.calmetix.myworldvision.fragment.financial

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.FragmentTransaction
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.ArrayList
import java.util.concurrent.TimeUnit

import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.adapter.BaseListAdapter
import nz.org.calmetix.myworldvision.adapter.TaxReceiptsAdapter
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.model.TaxStatement
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.util.PrefUtils
import nz.org.calmetix.myworldvision.util.RunnableAdapter
import nz.org.calmetix.myworldvision.util.Utils

import okhttp3.ResponseBody

class TaxReceiptsFragment : BaseFragment(), BaseListAdapter.OnItemClickedListener {
    private val TAG = "TaxReceiptsFragment"

    private var mRecyclerView: RecyclerView? = null
    /**
     * Created in onCreate, so it exists before any view; both the click path and refreshRemoteData
     * update this same instance.
     */
    private var mAdapter: TaxReceiptsAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        // The safe cast gives null when newInstance was called without statements, because the key
        // is then never put in the arguments.
        val dataList = arguments?.getSerializable(Const.Keys.KEY_DATA) as? List<TaxStatement>
        // The !! throws if the fragment is not attached to an activity.
        mAdapter = TaxReceiptsAdapter(activity!!)
        mAdapter?.setOnItemClickedListener(this)
        mAdapter?.setData(dataList)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The root view is kept across view recreation, so the recycler view's layout manager and
        // adapter are set only on the first inflation.
        if (mRootView == null) {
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
        setTitle(getString(R.string.text_tax_receipts))
        requireView().findViewById<ConstraintLayout>(R.id.noDataView).findViewById<TextView>(R.id.txtLabel).setText(R.string.error_no_tax_receipts)
        // An adapter with 0 items makes the empty-state view VISIBLE, and one with 3 items hides
        // it. A null adapter compares null with 0, which is false, so the view is hidden.
        requireView().findViewById<ConstraintLayout>(R.id.noDataView)
                .visibility = if (mAdapter?.getItemCount() == 0) View.VISIBLE else View.GONE
    }

    override fun onItemClicked(position: Int, data: Any?, action: Runnable?) {
        val statement = data as? TaxStatement
        getInvoice(statement?.pdfUrl, object : RunnableAdapter() {
            override fun run() {
                // result is set only when the file was written, so a failed download opens
                // nothing.
                val filePath = result as? String
                if (filePath != null) {
                    onViewInvoice(filePath)
                }
                // The click's action is still passed to postAction whether or not a file was
                // opened.
                postAction(action)
            }
        })
    }

    private fun refreshRemoteData() {
        val supporterId = PrefUtils.getSupporterId()
        if (supporterId != null) {
            // toInt throws NumberFormatException if the stored id is not numeric. Without a
            // supporter id, nothing is requested.
            val supporterIdValue = supporterId.toInt()
            // A zero-delay timer so the progress indicator is shown before the request starts
            val observable = Observable.timer(0, TimeUnit.SECONDS)
                    .doOnNext({ showProgress(true) })
                    .flatMap({ NetworkClient.apiService.getTaxStatements(supporterIdValue) })
                    .compose(NetworkClient.mySchedulers())

            // onComplete and onError both hide the progress indicator, so it is cleared whichever
            // way the request ends. onNext also refreshes the empty-state view for the new data.
            addDisposable(observable.subscribeBy(
                    onNext = {
                        mAdapter?.setData(it.body())
                        requireView().findViewById<ConstraintLayout>(R.id.noDataView)
                                .visibility = if (mAdapter?.getItemCount() == 0) View.VISIBLE else View.GONE
                    },
                    onComplete = {
                        showProgress(false)
                    },
                    onError = {
                        showError(ErrorResponse.parseError(it))
                        showProgress(false)
                    }))
        }
    }

    /**
     * Saves the response to a new file under the app's external files directory and puts its
     * absolute path in action.result before the action is posted. On error, or when the file could
     * not be written, result is not set by this method and the action is still posted, so the
     * caller always gets a callback.
     */
    private fun getInvoice(pdfUrl: String?, action: RunnableAdapter) {
        val observable = NetworkClient.apiService.getInvoice(pdfUrl)
                .compose(NetworkClient.mySchedulers())

        addDisposable(observable.subscribeBy(
                onNext = {
                    val body = it.body()
                    val pdfFile = Utils.createPdfFile(activity!!.getExternalFilesDir(null)!!)
                    if (writeResponseBodyToDisk(pdfFile, body)) action.result = pdfFile.absolutePath
                },
                onComplete = {
                    postAction(action)
                },
                onError = {
                    showError(ErrorResponse.parseError(it))
                    postAction(action)
                }))
    }

    /**
     * Copies the body to pdfFile in 4096-byte chunks and returns true only after the whole stream
     * has been read and flushed. An IOException during the copy makes it return false.
     */
    private fun writeResponseBodyToDisk(pdfFile: File, body: ResponseBody?): Boolean {
        try {
            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null

            try {
                val fileReader = ByteArray(4096)

                // Used only for the log line. OkHttp reports -1 when the length is unknown. For a
                // 10000-byte body the log shows 4096, 8192 and then 10000 downloaded.
                val pdfFileSize: Long? = body?.contentLength()
                var fileSizeDownloaded: Long = 0

                inputStream = body?.byteStream()
                outputStream = FileOutputStream(pdfFile)

                while (true) {
                    val read = inputStream!!.read(fileReader)

                    if (read == -1) {
                        break
                    }

                    outputStream.write(fileReader, 0, read)

                    fileSizeDownloaded += read.toLong()

                    Log.d(TAG, "file download: " + fileSizeDownloaded + " of " + pdfFileSize)
                }

                outputStream.flush()

                return true
            } catch (e: IOException) {
                return false
            } finally {
                // Both streams are closed on success and on failure. An IOException thrown while
                // closing reaches the outer catch and becomes false.
                inputStream?.close()
                outputStream?.close()
            }
        } catch (e: IOException) {
            return false
        }
    }

    private fun onViewInvoice(fileUrl: String) {
        // With tab navigation the invoice replaces this fragment in place with a fade. Otherwise
        // it opens in a separate details view with a slide animation.
        if (Const.TAB_NAVIGATION) {
            replaceFragment(InvoiceDetailsFragment.newInstance(fileUrl),
                    "", FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
        } else {
            Utils.viewDetails(activity!!, Const.Views.VIEW_TAX_RECEIPT_DETAILS, fileUrl)
            activity?.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }
    }

    companion object {
        fun newInstance(statements: List<TaxStatement>?): BaseFragment {
            val args = Bundle()
            if (statements != null) {
                // The list is copied into an ArrayList because putSerializable needs a
                // Serializable value. A null list leaves the key out, so onCreate reads null.
                args.putSerializable(Const.Keys.KEY_DATA, ArrayList(statements))
            }

            val fragment = TaxReceiptsFragment()
            fragment.setArguments(args)
            return fragment
        }
    }
}
