/*
 * Shows the other giving list: a RecyclerView in a vertical linear layout, backed by an
 * OtherGivingAdapter, with up navigation and a title set once the view exists. The adapter is
 * created in onCreate and attached during the first inflation. Later onCreateView calls return the
 * cached root view.
 */
package nz.org.calmetix.myworldvision.fragment.financial

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.adapter.OtherGivingAdapter
import nz.org.calmetix.myworldvision.fragment.BaseFragment

class OtherGivingFragment : BaseFragment() {

    private var mRecyclerView: RecyclerView? = null
    private var mAdapter: OtherGivingAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Created in onCreate, before any view exists, so the same adapter is kept with the cached
        // view; activity!! requires the fragment to be attached at this point.
        mAdapter = OtherGivingAdapter(activity!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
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
        setTitle(getString(R.string.text_other_giving))
    }

    companion object {
        fun newInstance(): BaseFragment {
            val fragment = OtherGivingFragment()
            val args = Bundle()
            // An empty Bundle is set, because this screen takes no parameters.
            fragment.arguments = args
            return fragment
        }
    }
}
