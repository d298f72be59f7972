/*
 * Shows a PDF from a local file path in a PDFView and lets the user share it. newInstance puts the
 * path in the arguments, and onCreate reads it back. On first inflation, onCreateView starts
 * loading the file and shows the indicator. The viewer calls loadComplete when it is done, which
 * hides the indicator. The share button set in onViewCreated hands the same file to other apps
 * through a content URI.
 */
package nz.org.calmetix.myworldvision.fragment.financial

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.FileProvider
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener

import java.io.File

import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.fragment.BaseFragment

class InvoiceDetailsFragment : BaseFragment(), OnLoadCompleteListener {

    private var mPdfViewer: PDFView? = null
    /**
     * Read from the arguments in onCreate; it is null when newInstance got a null path, because no
     * key is stored then.
     */
    private var mFilePath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        mFilePath = arguments?.getString(Const.Keys.KEY_DATA)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The root view is built only once and later calls return the cached view, so the PDF load
        // below also runs only once per instance.
        if(mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_invoice_details, container, false)

            mPdfViewer = mRootView?.findViewById(R.id.pdfView)
            // onLoad(this) makes the viewer call loadComplete when the document is ready; the
            // document opens at page 0, with annotations drawn and 10 units between pages.
            mPdfViewer?.fromFile(File(mFilePath))
                    ?.defaultPage(0)
                    ?.enableAnnotationRendering(true)
                    ?.onLoad(this)
                    ?.spacing(10)
                    ?.load()

            // Shown here and hidden in loadComplete, so it stays visible for the whole load.
            showProgress(true)
        }

        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDisplayHomeAsUpEnabled(true)
        setTitle(getString(R.string.text_tax_certificate))
        setNavigationRightItem(R.drawable.btn_share_item, object : View.OnClickListener {
            override fun onClick(v: View) {
                onShare()
            }
        })
    }

    override fun loadComplete(nbPages: Int) {
        showProgress(false)
    }

    override fun showProgress(show: Boolean) {
        // No UI work is queued once isFinishing is set.
        if(isFinishing) {
            return
        }

        postAction {
            val pageIndicator = mRootView?.findViewById<View>(R.id.page_indicator)
            pageIndicator?.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    private fun onShare() {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.setType("application/pdf")
        // Other apps read the file through the FileProvider the manifest declares.
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity!!, activity!!.packageName + ".fileprovider", File(mFilePath)))
        // Without this grant, the receiving app could not open the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The chooser starts only when some installed app handles the intent, because
        // startActivity throws when nothing matches.
        if (shareIntent.resolveActivity(activity?.packageManager) != null) {
            startActivity(Intent.createChooser(shareIntent, getString(R.string.text_share)));
        }
    }

    companion object {
        fun newInstance(filePath: String?): BaseFragment {
            val fragment = InvoiceDetailsFragment()
            val args = Bundle()
            if (filePath != null) {
                args.putString(Const.Keys.KEY_DATA, filePath)
            }
            fragment.arguments = args
            return fragment
        }
    }
}
