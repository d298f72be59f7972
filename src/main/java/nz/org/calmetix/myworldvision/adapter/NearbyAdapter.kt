/*
 * Lists nearby endpoints by name, each row with an invite button. setData swaps in a copy of the
 * given array's entries and redraws. Each holder binds the name and routes both the button tap and
 * the row tap to the same listener, with the current position and endpoint.
 */
package nz.org.calmetix.myworldvision.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import nz.org.calmetix.myworldvision.Nearby.Endpoint
import nz.org.calmetix.myworldvision.R

class NearbyAdapter(activity: Activity) : BaseListAdapter(activity) {
    private val mData = ArrayList<Endpoint>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        layoutInflater.inflate(R.layout.view_fundraising_list_item, null).apply {
            return ItemViewHolder(this)
        }
    }

    override fun getItem(position: Int): Any? {
        return if (position >= 0 && position < mData.size) {
            mData[position]
        } else null
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    /**
     * Takes an array rather than a list. A null array just empties the rows.
     */
    fun setData(data: Array<Endpoint>?) {
        mData.clear()
        data?.let {
            mData.addAll(it)
        }
        notifyDataSetChanged()
    }

    class ItemViewHolder(itemView: View) : BaseListAdapter.ViewHolder(itemView) {
        private val mTxtName = itemView.findViewById<TextView>(R.id.txt_primary)
        private val mBtnInvite = itemView.findViewById<Button>(R.id.list_item_button)

        override fun onBindViewHolder(data: Any?, clickListener: OnItemClickedListener?) {
            // Anything that is not an Endpoint, null included, returns early and leaves whatever
            // the row showed before.
            val endPoint = data as? Endpoint ?: return

            mTxtName?.text = endPoint?.name

            // One listener serves both button and row, so the receiver gets the same call
            // whichever was tapped.
            val fabOnclick = View.OnClickListener { clickListener?.onItemClicked(adapterPosition, data) }
            mBtnInvite?.setOnClickListener(fabOnclick)
            itemView.setOnClickListener(fabOnclick)
        }

        /**
         * Clears both listeners set in bind, so a recycled row reports nothing until it is bound
         * again.
         */
        override fun onViewRecycled() {
            itemView.setOnClickListener(null)
            mBtnInvite?.setOnClickListener(null)
        }
    }
}
