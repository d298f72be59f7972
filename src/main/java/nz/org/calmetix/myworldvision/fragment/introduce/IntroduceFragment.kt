/*
 * Shows the interest items passed in through the fragment's arguments as a grid, lets the user
 * select among them, and hands off to the host activity. newInstance packs the tag and the list
 * into a Bundle, and onCreate unpacks them and builds the adapter. onCreateView inflates the
 * layout once and wires up the three-column grid and the continue button. Item clicks keep the
 * button enabled only while the adapter reports a selection. Pressing continue starts the button
 * animation and calls the host's onNext with a callback that stops it.
 */
package nz.org.calmetix.myworldvision.fragment.introduce

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.adapter.BaseListAdapter
import nz.org.calmetix.myworldvision.adapter.IntroduceAdapter
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.model.InterestItem
import nz.org.calmetix.myworldvision.setOnClickAction
import nz.org.calmetix.myworldvision.widget.ActivityButton

class IntroduceFragment : BaseFragment(), BaseListAdapter.OnItemClickedListener {

    companion object {
        fun newInstance(tag: String?, interests: List<InterestItem>?): BaseFragment {
            val bundle = Bundle()
            bundle.putString(Const.Keys.KEY_TAG, tag)
            if (interests != null)
                // Bundle needs a Serializable, so the list is copied into an ArrayList; a null
                // list stores no key, and onCreate then reads null.
                bundle.putSerializable(Const.Keys.KEY_INTERESTS, arrayListOf(*interests.toTypedArray()))
            val frmIntroduce = IntroduceFragment()
            frmIntroduce.arguments = bundle
            return frmIntroduce
        }
    }

    private var mRecyclerView: RecyclerView? = null
    private var mBtnContinue: ActivityButton? = null

    private var mTag: String? = null
    private var mInterests: List<InterestItem>? = null
    private var mAdapter: IntroduceAdapter? = null

    private var mOnAction: OnActiontInterface? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mTag = arguments?.getString(Const.Keys.KEY_TAG)
        // The safe cast gives null when the key is absent or holds another type, so the adapter
        // may receive null data.
        mInterests = arguments?.getSerializable(Const.Keys.KEY_INTERESTS) as? List<InterestItem>
        // Relies on onAttach having already run, because setupAdapter dereferences activity with
        // !!.
        setupAdapter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated view is kept in mRootView and returned as-is on later calls, so this wiring
        // runs only once.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_introduce, container, false)
            // Any tag other than "causes", including null, selects the region description.
            val tagId = if (mTag == "causes")
                R.string.title_introduce_desc
            else
                R.string.title_introduce_region_desc
            mRootView?.findViewById<TextView>(R.id.text_introduce_desc)?.setText(tagId)
            mRecyclerView = mRootView?.findViewById(R.id.recycler_view)
            mRecyclerView?.layoutManager = GridLayoutManager(activity, 3)
            mRecyclerView?.adapter = mAdapter
            mBtnContinue = mRootView?.findViewById(R.id.btn_continue)
            mBtnContinue?.setOnClickAction { onContinue() }
        }
        return mRootView
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        try {
            // Fails at attach time if the host does not implement the interface, so later calls
            // can rely on mOnAction being set until onDetach.
            mOnAction = context as OnActiontInterface
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString() + " must implement OnActiontInterface")
        }
    }

    override fun onDetach() {
        if (mOnAction != null)
            mOnAction = null
        super.onDetach()
    }

    override fun onItemClicked(position: Int, data: Any?, action: Runnable?) {
        // With no adapter, the button falls back to disabled.
        mBtnContinue?.isEnabled = mAdapter?.hasSelection() ?: false
    }

    private fun onContinue() {
        // The Runnable lets the host stop the button animation once it has finished handling the
        // step.
        mOnAction?.onNext(mTag, mInterests, object : Runnable {
            override fun run() {
                mBtnContinue?.stopAnimation()
            }
        })
        mBtnContinue?.startAnimation()
    }

    private fun setupAdapter() {
        mAdapter = IntroduceAdapter(activity!!)
        mAdapter?.setData(mInterests)
        mAdapter?.setOnItemClickedListener(this)
    }

    interface OnActiontInterface {
        fun onNext(tag: String?, interests: List<InterestItem>?, action: Runnable? = null)
    }
}
