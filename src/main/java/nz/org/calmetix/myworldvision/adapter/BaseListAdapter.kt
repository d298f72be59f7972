/*
 * Gives RecyclerView adapters a shared base: it keeps the activity for resources and inflation,
 * tracks the RecyclerView it is attached to, and holds a single item click listener.
 * RecyclerView's bind, recycle and attach or detach callbacks are forwarded to the nested
 * ViewHolder type, so a subclass supplies getItem, holder creation and the count, and every holder
 * it creates must extend that ViewHolder. Each bind pairs getItem(position) with the current
 * listener.
 */
package nz.org.calmetix.myworldvision.adapter

import android.app.Activity
import android.content.res.Resources
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View

abstract class BaseListAdapter(activity: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val mActivity: Activity

    val activity: Activity
        get() {
            return mActivity
        }

    val resources: Resources
        get() {
            return mActivity.resources
        }

    val layoutInflater: LayoutInflater
        get() {
            // A new inflater is looked up from the activity on each read.
            return LayoutInflater.from(mActivity)
        }

    val recyclerView: RecyclerView?
        get() {
            return mRecyclerView
        }

    init {
        mActivity = activity
    }

    /**
     * Non-null only between attach and detach; before the first attach and after a detach it reads
     * null.
     */
    private var mRecyclerView: RecyclerView? = null

    abstract fun getItem(position: Int): Any?

    interface OnItemClickedListener {
        // The action defaults to null; AddressesAdapter passes an empty Runnable and
        // CountryAdapter omits it.
        fun onItemClicked(position: Int, data: Any?, action: Runnable? = null)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Writes to the attached view are made under the adapter's own lock.
        synchronized(this) {
            mRecyclerView = recyclerView;
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        synchronized(this) {
            mRecyclerView = null;
        }
    }

    // Set item click callback listener
    private var mListener: OnItemClickedListener? = null

    fun setOnItemClickedListener(listener: OnItemClickedListener?) {
        // Takes effect from the next bind only, since holders capture the listener handed to them
        // in onBindViewHolder; rows already bound keep the old one.
        mListener = listener
    }

    /**
     * The cast throws ClassCastException for any holder not derived from the nested ViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).onBindViewHolder(getItem(position), mListener)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        (holder as ViewHolder).onViewRecycled()
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        (holder as ViewHolder).onViewAttachedToWindow()
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        (holder as ViewHolder).onViewDetachedFromWindow()
    }

    /**
     * Empty default hooks let a holder override only what it needs; HeaderViewHolder overrides
     * none of them.
     */
    abstract class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        open fun onBindViewHolder(data: Any?, listener: OnItemClickedListener?): Unit {}

        open fun onViewRecycled(): Unit {}

        open fun onViewAttachedToWindow(): Unit {}

        open fun onViewDetachedFromWindow(): Unit {}

    }
}
